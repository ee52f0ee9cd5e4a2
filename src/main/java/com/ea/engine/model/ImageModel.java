/*
 * Holds an original image and an optional processed copy, and applies pixel effects to them.
 * getImage, getWidth and getHeight prefer the processed image when one exists. Each effect reads
 * ARGB pixels with getRGB, rewrites them and builds a new image with createRGBImage. For the gray,
 * flat-gray and RGB effects, keepOriginal decides whether the result replaces image or goes to
 * processedImage; scale and setTransparence instead replace whichever image getImage shows.
 * Transparency keeps the first captured per-pixel alpha in alphas, so repeated changes scale from
 * it, and recover drops the processing. A gray request made while isNull reports true waits in
 * grayPending until onInited.
 */
package com.ea.engine.model;

import com.ea.util.graphics.GraphicsUtil;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 图像模型
 */
public abstract class ImageModel extends AModel {

	/** 原始图 */
	protected Image image;

	/** 处理后的图 */
	protected Image processedImage;

	/** 处理结果是否直接写入原始图 */
	private boolean keepOriginal = true;

	/** 透明度后新图像每个像素点所对应的透明度值 */
	private byte[] alphas;

	/**
	 * Current transparency level, 0 to 255; at 255 each pixel gets back its captured alpha, since
	 * (255 * a) / 255 = a.
	 */
	private int transparence = 255;

	/**
	 * ARGB cache filled by getPixels and reused until scale clears it; clones share the same
	 * array.
	 */
	private int[] pixels;

	/**
	 * Set when setGray is called while isNull reports true; onInited then applies the gray effect
	 * once.
	 */
	private boolean grayPending;

	public ImageModel() {}

	public ImageModel(String location) throws Exception {
		super(location);
	}

	public ImageModel(byte[] bytes) throws Exception {
		super(bytes);
	}

	public ImageModel(InputStream in) throws Exception {
		super(in);
	}

	public ImageModel(InputStream in, boolean localised) throws Exception {
		super(in, localised);
	}

	/**
	 * 获得图像
	 * @return Image
	 */
	public Image getImage() {
		if (processedImage != null) {
			return processedImage;
		}
		else {
			return image;
		}
	}

	public void setImage(Image image) {
		this.image = image;
	}

	/**
	 * Reads the image that getImage returns, using a scan length equal to the width, and caches
	 * the result. Returns null when there is no image.
	 */
	public int[] getPixels() {
		if (pixels != null) {
			return pixels;
		}
		Image image = getImage();
		if (image != null) {
			int width = image.getWidth();
			int height = image.getHeight();
			pixels = new int[width * height];
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			return pixels;
		}
		return null;
	}

	/**
	 * 缩放图像
	 * @param newWidth 目标宽度
	 * @param newHeight 目标高度
	 */
	public void scale(int newWidth, int newHeight) {
		// Cleared first so that getPixels below reads the current image instead of returning a
		// cached array.
		pixels = null;
		int[] argb = GraphicsUtil.scale(newWidth, newHeight, this.getWidth(), this.getWidth(), this.getHeight(), this.getPixels());
		// The scaled result replaces the processed image if one exists, otherwise the original.
		if (processedImage != null) {
			processedImage = Image.createRGBImage(argb, newWidth, newHeight, true);
		}
		else {
			this.image = Image.createRGBImage(argb, newWidth, newHeight, true);
		}
	}

	/**
	 * 返回被处理图像的宽
	 */
	public int getWidth() {
		if (processedImage != null) {
			return processedImage.getWidth();
		}
		else {
			return image.getWidth();
		}
	}

	/**
	 * 返回被处理图像的高
	 */
	public int getHeight() {
		if (processedImage != null) {
			return processedImage.getHeight();
		}
		else {
			return image.getHeight();
		}
	}

	/**
	 * 设置图像处理结果是否直接写入原始图像
	 * @param keepOriginal true写入原始图像，false写入处理后的图像
	 */
	public void useOriginal(boolean keepOriginal) {
		// With true, the gray, flat-gray and RGB effects overwrite image; with false, they write
		// processedImage and leave image unchanged.
		this.keepOriginal = keepOriginal;
	}

	/**
	 * 恢复原始图像。
	 */
	public void recover() {
		// Nulling the processed image first makes setTransparence(255) below work on the original.
		// Clearing alphas afterwards makes the next call capture alpha again.
		processedImage = null;
		if (alphas != null) {
			setTransparence(255);
			alphas = null;
		}
	}

	/**
	 * 重设透明度
	 * @param transparence 透明度 0~255
	 */
	public void setTransparence(int transparence) {
		// When transparency is disabled globally the call does nothing, not even the range check.
		if (!GraphicsUtil.transparenceEnable) {
			return;
		}
		if (transparence < 0 || transparence > 255) {
			throw new IllegalArgumentException("透明度超出范围" + transparence);
		}
		// Setting the same level again does nothing.
		if (this.transparence == transparence) {
			return;
		}
		this.transparence = transparence;

		// Like scale, this works on the image that getImage shows: the processed one when present.
		Image source = getImage();
		int w = source.getWidth();
		int h = source.getHeight();
		int[] argb = new int[w * h];
		boolean isInit = false;
		// Only on the first call is the current alpha of each pixel captured. Later calls scale
		// from these values rather than from the already faded image.
		if (alphas == null) {
			alphas = new byte[argb.length];
			isInit = true;
		}
		source.getRGB(argb, 0, w, 0, 0, w, h);
		for (int i = 0; i < argb.length; i++) {
			// Pixels that were fully transparent when the alphas were captured stay fully transparent.
			if (isInit || alphas[i] != -0x80) { // 图像不完全透明
				if (isInit) {
					// Alpha 0..255 is stored shifted by 0x80 to fit a signed byte, then shifted
					// back below. For example, alpha 255 is stored as 127; with transparence 128
					// the new alpha is (128*255)/255 = 128.
					alphas[i] = (byte) ((argb[i] >>> 24) - 0x80);
				}
				argb[i] = (((transparence * (alphas[i] + 0x80)) / 255) << 24) | (argb[i] & 0x00ffffff);
			}
		}
		if (processedImage != null) {
			processedImage = Image.createRGBImage(argb, w, h, true);
		}
		else {
			image = Image.createRGBImage(argb, w, h, true);
		}
	}

	/**
	 * 图像灰度化
	 */
	public void setGray() {
		// If isNull reports true, the work is deferred: grayPending is set and onInited applies
		// it.
		if (isNull()) {
			this.grayPending = true;
			return;
		}
		// 得到原始图像数据
		int width = image.getWidth();
		int height = image.getHeight();
		int[] argb = new int[width * height];
		// Reads from image, not from processedImage, so the effect starts from the original pixels
		// even when a processed image exists.
		image.getRGB(argb, 0, width, 0, 0, width, height);
		int r, g, b;
		for (int i = 0; i < argb.length; i++) {
			// 得到每个像素的RGB（RGB的加权平均值作为灰度值）
			r = (argb[i] >> 16) & 0xFF;
			g = (argb[i] >> 8) & 0xFF;
			b = argb[i] & 0xFF;
			// The weights total 255 and the sum is shifted right by 8, so white (255,255,255)
			// gives 65025 >> 8 = 254, and black gives 0.
			int gray = (r * 76 + g * 150 + b * 29) >> 8;
			// 为图像每个像素设置灰度值，保持透明度
			argb[i] = (argb[i] & 0xFF000000) | (gray << 16) | (gray << 8) | gray;
		}
		if (keepOriginal) {
			image = Image.createRGBImage(argb, width, height, true);
		}
		else {
			processedImage = Image.createRGBImage(argb, width, height, true);
		}
	}

	/**
	 * 设置灰度。此方法没有使用灰度值算法。
	 * @param value 灰度值，0~255
	 */
	public void setGrayScale(int value) {
		// Every pixel gets the same gray level while keeping its alpha; for example, value 128
		// turns 0xAA123456 into 0xAA808080.
		if (value < 0 || value > 255) {
			throw new IllegalArgumentException("灰度值超出范围");
		}
		// 得到原始图像数据
		int width = image.getWidth();
		int height = image.getHeight();
		int[] argb = new int[width * height];
		image.getRGB(argb, 0, width, 0, 0, width, height);
		for (int i = 0; i < argb.length; i++) {
			// 为图像每个像素设置灰度值，保持透明度
			argb[i] = (argb[i] & 0xFF000000) | (value << 16) | (value << 8) | value;
		}
		if (keepOriginal) {
			image = Image.createRGBImage(argb, width, height, true);
		}
		else {
			processedImage = Image.createRGBImage(argb, width, height, true);
		}
	}

	/**
	 * 设置各颜色分量
	 * @param r 红色分量 0~255，-1为对应颜色不变
	 * @param g 绿色分量 0~255，-1为对应颜色不变
	 * @param b 蓝色分量 0~255，-1为对应颜色不变
	 */
	public void setRGBValue(int r, int g, int b) {
		// A value of -1 leaves that channel alone; for example, r=255, g=-1, b=0 turns 0xFF336699
		// into 0xFFFF6600.
		if (r < -1 || r > 255 || g < -1 || g > 255 || b < -1 || b > 255) {
			throw new IllegalArgumentException("数值超出范围");
		}
		int width = image.getWidth();
		int height = image.getHeight();
		int[] argb = new int[width * height];
		image.getRGB(argb, 0, width, 0, 0, width, height);
		for (int i = 0; i < argb.length; i++) {
			if (r != -1) {
				argb[i] = (argb[i] & 0xFF00FFFF) | (r << 16);
			}
			if (g != -1) {
				argb[i] = (argb[i] & 0xFFFF00FF) | (g << 8);
			}
			if (b != -1) {
				argb[i] = (argb[i] & 0xFFFFFF00) | b;
			}
		}
		if (keepOriginal) {
			image = Image.createRGBImage(argb, width, height, true);
		}
		else {
			processedImage = Image.createRGBImage(argb, width, height, true);
		}
	}

	public void onInited() {
		super.onInited();
		// Runs the deferred gray effect after the base class has done its own work, then clears
		// the flag so it runs only once.
		if (grayPending) {
			setGray();
			grayPending = false;
		}
	}

	public AModel clone(AModel model, boolean reinit) {
		// model must not be null here, since its fields are written below; CutePngModel.clone
		// creates the instance when needed.
		ImageModel imageModel = (ImageModel) model;
		super.clone(imageModel, reinit);
		if (reinit) {
			// With reinit, a new Image is made from image; otherwise both models share one Image.
			imageModel.image = Image.createImage(image);
		}
		else {
			imageModel.image = image;
		}
		// processedImage, alphas and pixels are shared by reference, not copied.
		imageModel.processedImage = processedImage;
		imageModel.keepOriginal = keepOriginal;
		imageModel.alphas = alphas;
		imageModel.transparence = transparence;
		imageModel.pixels = pixels;
		return imageModel;
	}
}
