package com.ea.util;

/**
 * Where content sits inside its container. Resource files store it as one byte, the sum of the
 * Graphics anchor bits that GraphicsUtil uses (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
 * BOTTOM 32) plus FILL 64, which makes a Chip tile its image over the whole widget. 0 is read as
 * TOP_LEFT. A single bit also names a direction, as focus moves use it: LEFT alone is not isTop.
 */
public class Alignment {
	private static final int HCENTER = 1;
	private static final int VCENTER = 2;
	private static final int LEFT = 4;
	private static final int RIGHT = 8;
	private static final int TOP = 16;
	private static final int BOTTOM = 32;
	private static final int FILL = 64;

	public static final Alignment TOP_LEFT = new Alignment(TOP | LEFT);

	private final int value;

	private Alignment(int value) {
		this.value = value;
	}

	public static Alignment convertAlignment(int value) {
		return value == 0 ? TOP_LEFT : new Alignment(value);
	}

	/**
	 * Offset of content of the given size inside the container along x. Left wins over centre,
	 * which wins over right, as in List; no horizontal bit gives 0 as well.
	 */
	public int alignX(int containerSize, int contentSize) {
		return offset(value & (LEFT | HCENTER | RIGHT), LEFT, HCENTER, containerSize - contentSize);
	}

	public int alignY(int containerSize, int contentSize) {
		return offset(value & (TOP | VCENTER | BOTTOM), TOP, VCENTER, containerSize - contentSize);
	}

	private static int offset(int bits, int near, int center, int space) {
		if (bits == 0 || (bits & near) != 0) {
			return 0;
		}
		return (bits & center) != 0 ? space / 2 : space;
	}

	public boolean isTop() {
		return (value & TOP) != 0;
	}

	public boolean isBottom() {
		return (value & BOTTOM) != 0;
	}

	public boolean isLeft() {
		return (value & LEFT) != 0;
	}

	public boolean isRight() {
		return (value & RIGHT) != 0;
	}

	public boolean isHorizontalCenter() {
		return (value & HCENTER) != 0;
	}

	public boolean isVerticalCenter() {
		return (value & VCENTER) != 0;
	}

	public boolean isFill() {
		return (value & FILL) != 0;
	}
}
