package com.ea.engine.ui.widget;

import com.ea.engine.ui.UI;
import com.ea.util.MathFP;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * 进度条或滑动条
 *
 */
public class Gauge extends ActionWidget {
	/**
	 * 进度条
	 */
	private Widget bar;
	
	/**
	 * 百分比
	 */
	private int value;
	
	/**
	 * (按键)增幅
	 */
	private int increment = 0;
	
	/**
	 * 滑动后的动作
	 */
	private String onChange;
	
	/**
	 * 分子
	 */
	private int numerator;
	
	/**
	 * 分母
	 */
	private int denominator;
	
	/**
	 * 填充
	 */
	private int barPadding;

	/**
	 * 创建一个默认的进度条
	 */
	public Gauge() {
		this(GAUGE_WIDGET_TAG_INDEX);
	}

	/**
	 * 创建一个进度条
	 * 
	 * @param type 进度条类型
	 */
	public Gauge(int type) {
		super(type);
		// Gauges start non-focusable, so key and pointer input and the onChange action are ignored
		// until focus is enabled.
		setFocusable(false);
	}

	/**
	 * A String holding exactly one slash (ASCII, or full-width when no ASCII one exists), not
	 * first and not last, is read as "n/d" and sets the fraction; one with non-digit parts is not
	 * a fraction and leaves it. The attribute is always passed on to super as well.
	 */
	public boolean setAttribute(String attr, Object val) {
		if (val == null) return false;
		
		if (val instanceof String) {
			// 求斜杠位置
			int idx1 = ((String) val).indexOf('/');
			if (idx1 == -1)
				idx1 = ((String) val).indexOf('\uff0f');
			
			int idx2 = ((String) val).lastIndexOf('/');
			if (idx2 == -1)
				idx2 = ((String) val).lastIndexOf('\uff0f');
			
			// 解析分子分母
			if (idx1 != -1 && idx1 == idx2 && idx1 != 0 && idx2 != ((String) val).length() - 1)
				try {
					setValue(Integer.parseInt(((String) val).substring(0, idx1)),
							Integer.parseInt(((String) val).substring(idx1 + 1)));
				} catch (NumberFormatException e) {
				}
		}
		
		return super.setAttribute(attr, val);
	}

	public Object getAttribute(String attr) {
		if (WidgetConstants.WIDGET_ATTRIBUTES[WidgetConstants.VALUE_ATTRIBUTE_INDEX].equals(attr)) // value
			return MathFP.toString(value);
		
		return super.getAttribute(attr);
	}

	/**
	 * @return 进度条
	 */
	public Widget getBar() {
		return bar;
	}
	
	/**
	 * 按分子分母设置百分比
	 * 
	 * @param n 分子
	 * @param d 分母
	 * @return 是否设置成功
	 */
	public boolean setValue(int n, int d) {
		// Only 0 <= n <= d with d > 0 is accepted, so the fraction stays in [0, 1]. For example,
		// 3/4 gives 0.75 in fixed point. If the change is rejected, the numerator and denominator
		// are rolled back.
		if (n < 0 || d <= 0 || n > d) return false;
		
		int oldNumerator = numerator;
		int oldDenominator = denominator;
		
		numerator = n;
		denominator = d;
		
		if (MathFP.div(n, d) == value)
			return true;
		
		if (!setValue(MathFP.div(n, d))) {
			numerator = oldNumerator;
			denominator = oldDenominator;
			return false;
		}
		
		return true;
	}
	
	/**
	 * 获取百分比
	 * 
	 * @return 百分比
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * 获取原始数值
	 * 
	 * @return 原始数值
	 */
	public int getRawValue() {
		// A numerator of -1 means the value came from a key or pointer, so the raw value is
		// derived from it. For example, denominator 200 and value 0.25 give 50.
		return numerator == -1 ?
				MathFP.toInt(MathFP.mul(MathFP.toFP(denominator), value)) :
					numerator;
	}
	
	/**
	 * 按百分比设置百分比
	 * 
	 * @param val 百分比
	 * @return 是否设置成功
	 */
	public boolean setValue(int val) {
		// value is a fixed-point fraction from 0 to MathFP.ONE. A nonzero increment rounds up to
		// its next multiple, so with an increment of 0.1, 0.23 becomes 0.3. The second equality
		// check is needed because rounding and clamping can land back on the current value.
		int newVal = val;
		if (newVal == value)
			return false;
		
		if (increment != 0)
			newVal = MathFP.mul(MathFP.ceil(MathFP.div(newVal, increment)), increment);
		
		newVal = Math.min(MathFP.ONE, Math.max(0, newVal));
		if (newVal == value)
			return false;
		
		if (!isFocusable() || onChange == null) {
			value = newVal;
			invalidate();
			return true;
		}
		
		// The new value is stored before the action runs, so the action sees it. If the action
		// returns false, the old value is restored.
		int oldVal = value;
		value = newVal;
		if (UI.callActionMethod(UI.parseMethod(onChange, this))) {
			invalidate();
			return true;
		}
		
		value = oldVal;
		return false;
	}
	
	/**
	 * @return 滑动增量
	 */
	public int getIncrement() {
		return increment;
	}

	/**
	 * 设置滑动增量
	 * 
	 * @param increment 滑动增量
	 */
	public void setIncrement(int increment) {
		this.increment = increment;
	}

	/**
	 * @return 当滚动条滚动时执行的动作
	 */
	public String getOnChange() {
		return onChange;
	}

	/**
	 * 设置当滚动条滚动时执行的动作
	 * 
	 * @param onChange
	 */
	public void setOnChange(String onChange) {
		this.onChange = onChange;
	}

	public void doLayout() {
		// 计算容器大小
		super.doLayout();

		// 计算进度条
		bar.measure(this);
		// Any nonzero progress below one pixel is raised to 1.1 so that toInt yields 1. Half the
		// padding is then added, and the result is clamped to [barPadding, bar width]. For
		// example, width 100, value 0.5 and padding 4 give 52.
		int fpval = MathFP.mul(MathFP.toFP(bar.getWidth()), value);
		if (fpval != 0 && fpval < MathFP.ONE)
			fpval = MathFP.toFP("1.1");
		
		int val = MathFP.toInt(fpval) + (barPadding/2);
		if (val < barPadding)
			val = barPadding;
		if (val > bar.getWidth())
			val = bar.getWidth();
		
		bar.setSize(val, bar.height);
	}

	protected void paintChildrenImpl(Graphics g) {
		super.paintChildrenImpl(g);
		bar.paintImpl(g);
	}

	public boolean processKeyEvent(byte keyEventType, int keyCode) {
		if (!isFocusable() ||
				(keyEventType != 10 &&
				keyEventType != 12)) {
			return super.processKeyEvent(keyEventType, keyCode);
		}
		
		// Codes 4 and 8 step down and up by increment. Setting numerator to -1 makes getRawValue
		// derive from value.
		switch (keyCode) {
		case 4:
			numerator = -1;
			setValue(value - increment);
			return true;

		case 8:
			numerator = -1;
			setValue(value + increment);
			return true;
		}
		
		return super.processKeyEvent(keyEventType, keyCode);
	}

	public boolean processPointerEvent(byte type, int x, int y) {
		if (!isFocusable() || !isEnabled() ||
				(type != 20 &&
				type != 22)) {
			return super.processPointerEvent(type, x, y);
		}
		
		// Subtracting the origins of this widget and every ancestor turns x into a local offset.
		// The ratio x/width is clamped by setValue.
		for (Widget wgt = this; wgt != null; wgt = wgt.parent) {
			x -= wgt.getX();
			y -= wgt.getY();
		}
		
		numerator = -1;
		setValue(MathFP.div(MathFP.toFP(x), MathFP.toFP(getWidth())));
		return true;
	}

	/**
	 * The read order must match the stream: flags, home plus optional focus id, super's data,
	 * padding, then the bar only when flags != -1.
	 */
	public void init(DataInputStream dis) throws Exception {
		// 读取可选属性标志位
		byte attributeFlags = dis.readByte();

		home = dis.readBoolean();
		if (home)
			responseFocusId = dis.readShort();
		
		// 初始化容器属性
		super.init(dis);
		
		// 读取内边距
		barPadding = dis.readShort();

		// 创建进度条
		if (attributeFlags != -1) {
			int wtag = dis.readUnsignedByte();
			Widget wgt = UI.convertWidgetTag(wtag);
			wgt.initializeControl(dis);
			bar = wgt;
		}
	}

	public void initialize(DataInputStream dis) throws Exception {
		// 继承模板控件
		short templateId = dis.readShort();
		Widget template = UI.getControl(templateId);
		if (template != null)
			template.clone(this);

		// 读取文本
		boolean hasText = dis.readBoolean();
		if (hasText)
			setText(dis.readUTF());

		// 读取获得焦点动作
		boolean hasOnFocus = dis.readBoolean();
		if (hasOnFocus)
			setOnFocus(dis.readUTF());
		
		// 读取失去焦点动作
		boolean hasOnLostFocus = dis.readBoolean();
		if (hasOnLostFocus)
			setOnLostFocus(dis.readUTF());

		// 读取滑动动作
		boolean hasOnChange = dis.readBoolean();
		if (hasOnChange)
			setOnChange(dis.readUTF());
		
		super.initialize(dis);
	}

	public void initializeControl(DataInputStream dis) throws Exception {
		// 继承模板控件
		short templateId = dis.readShort();
		Widget template = UI.getControl(templateId);
		if (template != null)
			template.clone(this);
		
		super.initializeControl(dis);
	}

	public Widget clone(Widget obj) {
		Gauge wgt = (Gauge) obj;
		if (wgt == null)
			wgt = new Gauge(tag);

		super.clone(wgt);
		
		// bar must be set before cloning. The clone gets its own bar.
		wgt.bar = bar.clone(null);
		wgt.value = value;
		wgt.numerator = numerator;
		wgt.denominator = denominator;
		wgt.increment = increment;
		wgt.onChange = onChange;
		wgt.barPadding = barPadding;

		return wgt;
	}
}
