package com.ea.engine.model;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 类名: PatternModel
 * 描述: 字符串数据模型 
 */
public class PatternModel extends AModel {
	
	public static final int HEADER = 0x5041544E;		// "PATN"
	public static final int END = 0x50454E44;			// "PEND"

	/** 字体 */
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** 坐标 */
	private int positionX;
	private int positionY;
	/** 要显示的字符串 */
	private String text;
	/** 参考点 */
	private int anchor;
	/** 模板表 */
	protected Hashtable patterns;
	
	private PatternModel() {
	}

	public PatternModel(String path) throws Exception {
		super(path);
	}

	public PatternModel(byte[] b) throws Exception {
		super(b);
	}

	public PatternModel(InputStream is) throws Exception {
		super(is);
	}
	
	public PatternModel(DataInputStream dis, boolean onlyHeader)throws Exception{
	    super(dis,onlyHeader);
	}
	
	/**
	 * 得到一个空的PatternModel 
	 * @param id 资源id
	 * @return 返回空的字符串模型 
	 */
	public static PatternModel createBlankModel(String id) {
		// A blank model has no glyph table, so its draw falls back to plain drawString with the
		// font.
		PatternModel m = new PatternModel();
		m.id = id;
		return m;
	}
	
	public int getHeader() {
		return PatternModel.HEADER;
	}
	
	public int getEnd() {
		return PatternModel.END;
	}
	
	protected void inflate(DataInputStream dis) throws Exception {
		// 用于存放模板串
		short len = dis.readShort();
		// 先分配保存内容的空间
		patterns = new Hashtable(len);
		// Each entry is a char followed by its image resource, read from the same stream. A
		// repeated char replaces the earlier entry. A negative count makes the Hashtable
		// constructor throw.
		for (int i = 0; i < len; i++) {
			Character chs = new Character(dis.readChar());
			AModel patternModel = M.instance.getResource(dis);
			// 加入模板串
			patterns.put(chs, patternModel);
		}
	}

	/**
	 * 设置要显示的字符串
	 * @param s 字符串
	 */
	public void setText(String s) {
		text = s;
	}
	
	/**
	 * 设置字体 
	 * @param font 字体 
	 */
	public void setFont(Font font){
		this.font = font;
	}
	
	/**
	 * 设置显示参考点 
	 * @param x 横坐标
	 * @param y 纵坐标 
	 */
	public void setPosition(int x, int y) {
		positionX = x;
		positionY = y;
	}
	
	/**
	 * 设置显示参考点 
	 * @param b 字符串显示参照点 
	 */
	public void setAnchor(int b) {
		anchor = b;
	}
	
	/**
	 * 获得要显示的串的宽度 
	 * @param string 要显示的串 
	 * @return 返回串的宽度 
	 */
	public int stringWidth(String string) {
		// Needs patterns to be non-null. Mapped chars count their image width and other chars the
		// font's width. For example, an 'A' image 12 wide plus a '1' of font width 6 gives 18.
		int result = 0;
		int len = string.length();
		for (int i = 0; i < len; i++) {
			char ch = string.charAt(i);
			AModel patternModel = (AModel)patterns.get(new Character(ch));
			if (patternModel != null) {
				// 使用模板串
				result += patternModel.getImage().getWidth();
			} else {
				// 由字体来决定字符串的宽度
				result += font.charWidth(ch);
			}
		}
		return result;
	}
	
	/**
	 * 获得要显示的字符串的高度 
	 * @param string 要显示的字符串 
	 * @return 返回字符串的高度 
	 */
	public int stringHeight(String string) {
		// The result is the tallest glyph, not a sum, and an empty string gives 0.
		int result = 0;
		int len = string.length();
		for (int i = 0; i < len; i++) {
			char ch = string.charAt(i);
			AModel patternModel = (AModel)patterns.get(new Character(ch));
			if (patternModel != null) {
				// 使用模板串
				result = result < patternModel.getImage().getHeight()?
						patternModel.getImage().getHeight() : result;
			} else {
				// 由字体来决定字符串的高度
				result = result < font.getHeight()?font.getHeight() : result;
			}
		}
		return result;
	}
	
	/**
	 * 使用G完成字符串显示 
	 * @param g 显示工具 
	 */
	public void draw(Graphics g) {
		draw(g, text, positionX, positionY, anchor);
	}
	
	/**
	 * 绘制数据 
	 * @param g 制图工具
	 * @param x 横坐标 
	 * @param y 纵坐标 
	 */
	public void draw(Graphics g, int x, int y) {
		draw(g, text, x, y, anchor);
	}
	
	/**
	 * 显示字符串 
	 * @param g 显示工具 
	 * @param string 要显示的字符串 
	 */
	public void draw(Graphics g, String string) {
		draw(g, string, positionX, positionY, anchor);
	}
	
	/**
	 * 绘制指定文本 
	 * @param g 制图工具
	 * @param string 要绘制的文本 
	 * @param x 横坐标 
	 * @param y 纵坐标 
	 * @param anchor 参考点 
	 */
	public void draw(Graphics g, String string, int x, int y, int anchor) {
		if (string == null) {
			return;
		}
		// The font is set before the fallback, so both drawString and drawChar below use it.
		g.setFont(font);
		
		if (patterns == null) {
			g.drawString(string, x, y, anchor);
			return;
		}
		
		// Only HCENTER/RIGHT and VCENTER/BOTTOM move the start point; other anchor bits leave it
		// as the top-left corner. The halving rounds down, so a width of 15 shifts by 7.
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			x -= (stringWidth(string) >> 1);
		} else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			x -= stringWidth(string);
		}
		
		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			y -= (stringHeight(string) >> 1);
		} else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			y -= stringHeight(string);
		}
		
		int len = string.length();
		for (int i = 0; i < len; i++) {
			char ch = string.charAt(i);
			AModel patternModel = (AModel)patterns.get(new Character(ch));
			if (patternModel != null) {
				// 使用模板串
				Image image = patternModel.getImage();
				// In MIDP, anchor 0 means TOP|LEFT, which matches the top-left point computed
				// above. Every glyph shares the same top edge.
				g.drawImage(image, x, y, 0);
				x += image.getWidth();
			} else {
				// 由字体来决定字符串的宽度
				g.drawChar(ch, x, y, 0);
				x += font.charWidth(ch);
			}
		}
	}
	
	public AModel clone(AModel newModel, boolean deepClone) {
		PatternModel model = (PatternModel)newModel;
		if (model == null) {
			model = new PatternModel();
		}
		super.clone(model, deepClone);
		// The clone shares this glyph table and font rather than copying them.
		model.patterns = this.patterns;
		model.font = this.font;
		return model;
	}
}
