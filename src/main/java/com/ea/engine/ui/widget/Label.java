/*
 * Draws one line of text with either an LCDUI font or a pattern model looked up by name, in one of
 * several outline styles. Font, alignment, text, colors and pattern name come from a stream.
 * doLayout measures and aligns the text and, when it is wider than the widget, builds a worker
 * task that moves textX back and forth one pixel per tick. Focus changes start and stop that task,
 * and painting uses whatever textX and textY hold.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.core.EaConstants;
import com.ea.engine.model.M;
import com.ea.engine.model.PatternModel;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.util.Alignment;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * A label is the basic UI component for displaying String.
 * </p>
 *
 */
public class Label extends Widget {
	/**
	 * Codes for the style byte in the stream: initialize maps 1, 2 and 3 to bold, italic and both,
	 * and any other value keeps the font plain.
	 */
	public static final byte FONT_STYLE_BOLD = 1;

	public static final byte FONT_STYLE_TILT = 2;

	public static final byte FONT_STYLE_BOLD_TILT = 3;
	/**
	 * LCDUI FONT SIZE
	 */
	public static final byte FONT_SIZE_SMALL = 0;
	public static final byte FONT_SIZE_MID = 1;
	public static final byte FONT_SIZE_BIG = 2;
	/**
	 * 自定FONT
	 */
	public static final byte FONT_SIZE_CUSTOM = 3;
	/**
	 * Custom Font Size
	 */
	public static final int FACE_SIZE_CUSTOM = 128;
	
	/**
	 * 字体风格
	 */
	protected byte fontShadowStyle = FONT_STYLE_NORMAL;
	/**
	 * 无风格
	 */
	public static final byte FONT_STYLE_NORMAL = 0x00;
	/**
	 * 阴影风格
	 */
	public static final byte FONT_STYLE_SHADOW = 0x01;
	/**
	 * 厚边风格
	 */
	public static final byte FONT_STYLE_CROSS = 0x02;
	/**
	 * 边框风格
	 */
	public static final byte FONT_STYLE_AROUND = 0x03;
	/**
	 * 外框风格
	 */
	public static final byte FONT_STYLE_RIM = 0x04;

	/**
	 * 控件内容
	 */
	protected String defaultText = "";
	/**
	 * 标签内容
	 */
	protected String text = null;
	/**
	 * 显示的文字
	 */
	private String displayedText = null;
	
	/**
	 * 文本字体
	 */
	protected Font font = EaConstants.DEFAULT_FONT;

	/**
	 * 前景色
	 */
	protected int foreColor;

	/**
	 * 标签背景色
	 */
	protected int bgColor;

	/**
	 * 字体对齐方式
	 */
	protected Alignment fontAlig = Alignment.TOP_LEFT;

	/**
	 * 标签模板引用
	 */
	private PatternModel pattern;

	/**
	 * 标签模板名称
	 */
	private String sourceName;

	/**
	 * 文本显示位置
	 */
	protected int textX, textY;

	/**
	 * When true, doLayout queues the scroll task only if the label lies within the focused widget,
	 * leaving onFocus to start it; when false the task is queued at once.
	 */
	private boolean autoScroll = true;

	/**
	 * Aligned x from the last layout, restored when focus is lost.
	 */
	private int savedTextX;

	/**
	 * Pixels moved per tick, +1 or -1, flipped at each end of the scroll range.
	 */
	private int scrollDirection = 1;

	/**
	 * Task built by the latest doLayout that found the text too wide; null after a layout where it
	 * fits.
	 */
	private WorkerTask scrollTask;

	/**
	 * 创建一个默认的Label
	 */
	public Label() {
		this(LABEL_WIDGET_TAG_INDEX);
	}

	/**
	 * 创建一个指定的Label
	 * 
	 * @param type 标签类型
	 */
	public Label(int type) {
		super(type);
	}

	/**
	 * Stream order: shadow style, font style, size code, custom size, alignment, text, foreground,
	 * background, pattern name, then superclass data. Size code 3 takes the custom byte as the
	 * size and the custom face instead of the system face. For other codes the custom byte is read
	 * but unused.
	 */
	public void initialize(DataInputStream dis) throws Exception {
		// 字体风格
		fontShadowStyle = dis.readByte();

		// 字体样式
		byte font_style = dis.readByte();
		
		byte font_size = dis.readByte();
		byte custom_size = dis.readByte();
		
		int face = Font.FACE_SYSTEM;
		int style = Font.STYLE_PLAIN;
		
		switch (font_style) {
		case FONT_STYLE_BOLD:
			style = Font.STYLE_BOLD;
			break;
		case FONT_STYLE_TILT:
			style = Font.STYLE_ITALIC;
			break;
		case FONT_STYLE_BOLD_TILT:
			style = Font.STYLE_BOLD | Font.STYLE_ITALIC;
			break;
		}
		
		int size = Font.SIZE_SMALL;
		switch (font_size) {
		case FONT_SIZE_SMALL:
			size = Font.SIZE_SMALL;
			break;
		case FONT_SIZE_MID:
			size = Font.SIZE_MEDIUM;
			break;
		case FONT_SIZE_BIG:
			size = Font.SIZE_LARGE;
			break;
		case FONT_SIZE_CUSTOM:
			size = custom_size;
			break;
		}
		
		if (font_size == FONT_SIZE_CUSTOM) {
			face = Label.FACE_SIZE_CUSTOM;
		}
		
		this.font = Font.getFont(face, style, size);
		
		// 获得文本对齐样式
		byte txtAlig = dis.readByte();
		fontAlig = Alignment.convertAlignment(txtAlig);

		// 获取标签文本
		String txt_text = dis.readUTF();
		this.defaultText = txt_text;
		// An empty string sets only defaultText, so text keeps its current value (null for a new
		// label) and nothing is invalidated.
		if (!"".equals(txt_text)) {
			setText(txt_text);
		}

		// 读取文本前景色
		foreColor = dis.readInt();

		// 读取背景色
		bgColor = dis.readInt();

		// 读取字体模板名称
		String txt_bgImg = dis.readUTF();
		setSourceName(txt_bgImg);

		super.initialize(dis);
	}

	/**
	 * Same stream layout as initialize, except that size code 3 falls back to the small system
	 * font. Text is also assigned directly, even when empty, without setText's override reset and
	 * invalidate.
	 */
	public void initializeControl(DataInputStream dis) throws Exception {
		fontShadowStyle = dis.readByte();

		// 字体样式
		byte font_style = dis.readByte();
		byte font_size = dis.readByte();
		// 自定义字号在此不使用
		dis.readByte();
		
		int face = Font.FACE_SYSTEM;
		int style = Font.STYLE_PLAIN;
		
		switch (font_style) {
		case FONT_STYLE_BOLD:
			style = Font.STYLE_BOLD;
			break;
		case FONT_STYLE_TILT:
			style = Font.STYLE_ITALIC;
			break;
		case FONT_STYLE_BOLD_TILT:
			style = Font.STYLE_BOLD | Font.STYLE_ITALIC;
			break;
		}
		
		int size = Font.SIZE_SMALL;
		switch (font_size) {
		case FONT_SIZE_SMALL:
			size = Font.SIZE_SMALL;
			break;
		case FONT_SIZE_MID:
			size = Font.SIZE_MEDIUM;
			break;
		case FONT_SIZE_BIG:
			size = Font.SIZE_LARGE;
			break;
		}
		
		this.font = Font.getFont(face, style, size);
		
		// 获得文本对齐样式
		byte txtAlig = dis.readByte();
		fontAlig = Alignment.convertAlignment(txtAlig);

		// 读取文本
		text = dis.readUTF();
		defaultText = text;

		// 读取文本前景色
		foreColor = dis.readInt();

		// 读取背景色
		bgColor = dis.readInt();

		// 读取字体模板名称
		String txt_bgImg = dis.readUTF();
		setSourceName(txt_bgImg);

		super.initializeControl(dis);
	}

	public Object getAttribute(String attr) {
		if (WidgetConstants.WIDGET_ATTRIBUTES[WidgetConstants.TEXT_ATTRIBUTE_INDEX].equals(attr)) // TEXT
			return this.getText();
		
		return super.getAttribute(attr);
	}

	/**
	 * 获取字体模板
	 * 
	 * @return
	 */
	public PatternModel getPattern() {
		// The pattern is resolved lazily from general resources and then cached; setSource
		// resolves through client resources instead.
		if (pattern == null && !("".equals(sourceName))) {
			PatternModel _pattern = (PatternModel) M.instance.getResource(sourceName);
			setPattern(_pattern);
		}

		return pattern;
	}

	/**
	 * null, String and number (Integer, Long, Short) values all set the text whatever attr is, and report success.
	 */
	public boolean setAttribute(String attr, Object val) {
		if (null == val) {
			setText(null);
			
			return true;
		}
		
		if (val instanceof String) {
			setText((String) val);
			return true;
		}
		
		if (val instanceof Integer || val instanceof Long || val instanceof Short) { // int, long and short record values
			setText(val.toString());
			return true;
		}
		
		return super.setAttribute(attr, val);
	}

	/**
	 * 设置标签模板
	 * 
	 * @param source 标签模板名称
	 * @return 标签模板
	 */
	public Label setSource(String source) {
		// A null or empty name detaches the pattern, so text is drawn with the font again.
		if (source != null && (source.length() != 0)) {
			PatternModel _pattern = (PatternModel) M.instance.getClientResource(source);
			setPattern(_pattern);
		} else {
			setPattern(null);
		}
		
		return this;
	}

	/**
	 * 设置模板名称
	 * 
	 * @param pattern 模板名称
	 */
	public void setSourceName(String pattern) {
		sourceName = pattern;
	}

	/**
	 * 获取标签文本内容
	 * 
	 * @return 标签文本内容
	 */
	public String getText() {
		return text;
	}

	/**
	 * 设置标签文本内容
	 * 
	 * @param text
	 */
	public void setText(String text) {
		// Clearing the displayed-text override makes the new text the one measured and shown.
		this.text = text;
		setDisplayedText(null);
		invalidate();
	}

	/**
	 * 获取字体
	 * 
	 * @return
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * 设置字体
	 * 
	 * @param face
	 */
	public void setFontFace(int face) {
		// Each font setter rebuilds the font from the other two current properties; an attached
		// pattern keeps the font it received in setPattern.
		font = Font.getFont(face, font.getStyle(), font.getSize());
	}

	/**
	 * 设置字体样式
	 * 
	 * @param style
	 */
	public void setFontStyle(int style) {
		font = Font.getFont(font.getFace(), style, font.getSize());
	}

	/**
	 * 设置字体大小
	 * 
	 * @param size
	 */
	public void setFontSize(int size) {
		font = Font.getFont(font.getFace(), font.getStyle(), size);
	}

	/**
	 * 设置标签模板
	 * 
	 * @param pattern
	 */
	public void setPattern(PatternModel pattern) {
		this.pattern = pattern;
		if (pattern != null)
			pattern.setFont(font);
	}

	/**
	 * 设置前景色
	 * 
	 * @param foreColor
	 */
	public void setForeColor(int foreColor) {
		this.foreColor = foreColor;
	}

	/**
	 * 设置背景色
	 * 
	 * @param bgColor
	 */
	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	/**
	 * 设置字体风格
	 * 
	 * @param fontShadowStyle 字体风格
	 */
	public void setFontShadowStyle(byte fontShadowStyle) {
		this.fontShadowStyle = fontShadowStyle;
	}

	/**
	 * @return 展示文本
	 */
	protected String getDisplayedText() {
		// A displayed-text override wins over text; setText clears it.
		if (displayedText != null) {
			return displayedText;
		}
		
		return getText();
	}
	
	/**
	 * 设置展示文本
	 * 
	 * @param txt
	 */
	protected void setDisplayedText(String txt) {
		this.displayedText = txt;
	}

	public void doLayout() {
		int numHeight = getHeight();
		// Position restarts at 0 on each layout so alignment offsets don't accumulate. A null text
		// leaves it there and skips the scroll setup.
		textX = 0;
		textY = 0;
		String s = getDisplayedText();
		if (s == null) {
			markAsValidate();
			return;
		}
		
		Font fnt = getFont();
		Alignment algin = fontAlig;
		
		PatternModel pnt = getPattern();

		int numWidth;
		if (pnt != null) {
			numWidth = pnt.stringWidth(s);
		} else 
			numWidth = fnt.stringWidth(s);

		int numStrHeight;
		if (pnt != null) {
			numStrHeight = pnt.stringHeight(s);
		} else {
			numStrHeight = fnt.getHeight();
		}
		
		int width = getWidth();
		if (algin != null) {
			textX += algin.alignX(width, numWidth);
			textY += algin.alignY(numHeight, numStrHeight);
		}
		
		savedTextX = textX;
		// The task from the previous layout is dropped before a new one may be built.
		if (scrollTask != null) {
			Worker.mainWorker.removeTask(scrollTask);
			scrollTask = null;
		}
		if (numWidth > width) {
			// 文本超出宽度时来回滚动
			final int negativeOverflow = -(numWidth - width);
			// The range is as wide as the overflow. Example: width 100, text 150, textX 0 after
			// alignment. The overflow is -50, minScrollX is -50 and maxScrollX is 0. Starting at
			// +1, textX goes 0, 1, then flips and walks down to -51, flips again, and so bounces
			// between -51 and 1.
			final int minScrollX = Math.min(textX, negativeOverflow);
			final int maxScrollX = minScrollX - negativeOverflow;
			scrollDirection = 1;
			scrollTask = new WorkerTask() {
				private final int minX;
				private final int maxX;
				private final Label label;

				{
					label = (Label.this);
					minX = (minScrollX);
					maxX = (maxScrollX);
				}

				// Moves only while the label is visible, checking bounds before stepping, so the
				// text overshoots each end by one pixel. Returns true once the label is out of the
				// widget tree and false otherwise.
				public final boolean run(int dt) {
					if (label.isVisible()) {
						if (label.textX < minX || label.textX > maxX)
							flipScrollDirection(label, -1);
						
						label.textX += getScrollDirection(label);
						label.invalidateAppearance();
					}
					
					byte byte0 = 0;
					if (!label.isInWidgetTree()) {
						byte0 = 1;
					}
					return byte0 != 0;
				}

				public final void onRemove(int i) {
				}

				public final String getTaskName() {
					return (new StringBuffer()).append("LabelTask ").append(label.name).toString();
				}
			};
			if (!autoScroll || isFocusWidgetChild()) {
				Worker.mainWorker.pushTask(scrollTask, 0);
			}
		}
		
		markAsValidate();
	}
	
	/**
	 * 焦点到来时执行
	 * 
	 * @param lastFocusWidget
	 */
	protected void onFocus(Widget lastFocusWidget) {
		if (scrollTask != null) {
			// Removing before pushing re-queues a task that doLayout may already have queued.
			Worker.mainWorker.removeTask(scrollTask, 0);
			Worker.mainWorker.pushTask(scrollTask, 0);
		}
	}

	/**
	 * 失去焦点时执行
	 * 
	 * @param focusWidget
	 */
	protected void onLostFocus(Widget focusWidget) {
		if (scrollTask != null) {
			Worker.mainWorker.removeTask(scrollTask, 0);
			// Text goes back to its aligned position with the forward direction, so the next focus
			// scrolls from the same start.
			textX = savedTextX;
			scrollDirection = 1;
		}
	}

	/**
	 * Sizes to the text using the font alone, ignoring any pattern, plus 2 pixels of height; null
	 * text keeps the current size. x and y are returned unchanged.
	 */
	public int[] pack() {
		markAsPack();
		int bounds[] = { x, y, width, height };
		if (text != null) {
			bounds[2] = font.stringWidth(text);
			bounds[3] = font.getHeight() + 2;
		}
		
		setSize(bounds[2], bounds[3]);
		return bounds;
	}

	public void paintChildrenImpl(Graphics g) {
		String s = getDisplayedText();
		if (s == null)
			return;
		
		g.setFont(font);
		PatternModel pnt = getPattern();
		if (pnt != null) {
			g.setColor(foreColor);
			pnt.draw(g, s, textX, textY, 0);
			return;
		}
		switch (fontShadowStyle) {
		case FONT_STYLE_NORMAL:
			g.setColor(foreColor);
			g.drawString(s, textX, textY, 0);
			break;

		case FONT_STYLE_SHADOW:
			// Outline styles draw bgColor copies first and the foreColor text last, on top. Shadow
			// draws one copy at (+1,+1), cross draws four at the side neighbours, and around draws
			// all eight neighbours. A pattern, when present, skips these styles entirely.
			g.setColor(bgColor);
			g.drawString(s, textX + 1, textY + 1, 0);
			g.setColor(foreColor);
			g.drawString(s, textX, textY, 0);
			break;

		case FONT_STYLE_CROSS:
			g.setColor(bgColor);
			g.drawString(s, textX - 1, textY, 0);
			g.drawString(s, textX + 1, textY, 0);
			g.drawString(s, textX, textY - 1, 0);
			g.drawString(s, textX, textY + 1, 0);
			g.setColor(foreColor);
			g.drawString(s, textX, textY, 0);
			break;

		case FONT_STYLE_AROUND:
			g.setColor(bgColor);
			g.drawString(s, textX - 1, textY - 1, 0);
			g.drawString(s, textX - 1, textY, 0);
			g.drawString(s, textX - 1, textY + 1, 0);
			g.drawString(s, textX, textY - 1, 0);
			g.drawString(s, textX, textY + 1, 0);
			g.drawString(s, textX + 1, textY - 1, 0);
			g.drawString(s, textX + 1, textY, 0);
			g.drawString(s, textX + 1, textY + 1, 0);
			g.setColor(foreColor);
			g.drawString(s, textX, textY, 0);
			break;

		case FONT_STYLE_RIM:
				// The box is the text size plus 4 pixels, a 2-pixel margin on each side. It is
				// filled with bgColor, then outlined in foreColor after the text.
				int numWidth = font.stringWidth(s);
				int numHeight = font.getHeight();
				g.setColor(bgColor);
				g.fillRect(textX - 2, textY - 2, numWidth + 4, numHeight + 4);
				g.setColor(foreColor);
				g.drawString(s, textX, textY, 0);
				g.drawRect(textX - 2, textY - 2, numWidth + 4, numHeight + 4);
			break;
		default:
			break;
		}
	}

	/**
	 * Appends text after the superclass's entries. setRawData reads it back at index 0 once the
	 * superclass has removed its own, so the two orders must match.
	 */
	public Vector getRawData(Vector v) {
		v = super.getRawData(v);

		v.addElement(text);

		return v;
	}

	public void setRawData(Vector v) {
		super.setRawData(v);

		String newText = (String) v.elementAt(0);
		v.removeElementAt(0);
		setText(newText);
	}

	public Widget clone(Widget rawObj) {
		// Copies style, text and pattern name and shares the same pattern object. displayedText,
		// positions, autoScroll and the scroll task are not copied.
		Label newObj = (Label) rawObj;
		if (newObj == null) {
			newObj = new Label(tag);
		}

		super.clone(newObj);

		newObj.fontShadowStyle = fontShadowStyle;
		newObj.font = font;
		newObj.foreColor = foreColor;
		newObj.text = text;
		newObj.defaultText = defaultText;
		newObj.bgColor = bgColor;
		newObj.fontAlig = fontAlig;
		newObj.sourceName = sourceName;
		newObj.pattern = pattern;
		return newObj;
	}

	/**
	 * @return 文本
	 */
	public String toString() {
		return (new StringBuffer()).append(super.toString()).append("^txt=").append(text).toString();
	}
	
	/**
	 * dt is ignored; the label's direction is negated and the new value returned.
	 */
	static int flipScrollDirection(Label label, int dt) {
		return label.scrollDirection = -label.scrollDirection;
	}
	
	static int getScrollDirection(Label label) {
		return label.scrollDirection;
	}
}
