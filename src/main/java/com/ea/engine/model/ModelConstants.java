package com.ea.engine.model;

/**
 * 模型常量
 */
public interface ModelConstants {

	/** 缓存尺寸所对应的xml标识 */
	String CACHE_MAXSIZE = "csize";

	/** 缓存空闲时间所对应的xml标识 */
	String CACHE_IDLETIME = "cidle";

	/** 缓存位置 */
	String LOCATION_CACHE = "cache";

	/** jar包位置 */
	String LOCATION_JAR = "jar";

	/** rms位置 */
	String LOCATION_RMS = "rms";

	/** 网络位置 */
	String LOCATION_NET = "net";

	/** 文件位置 */
	String LOCATION_FILE = "file";

	/** 压缩包后缀 */
	String PACKAGE_SUFFIX = ".pack";

	/** Animation所对应的图案集 */
	String PATTERN_SUFFIX = ".patn";

	/** 非压缩的PNG */
	String STANDARDPNG_SUFFIX = ".png";

	/** 压缩PNG的后缀 */
	String CUTEPNG_SUFFIX = ".cpng";

	/** 调色板压缩PNG的后缀 */
	String CUTEPNG_PALETTE_SUFFIX = ".tpng";

	/** 动画的后缀 */
	String ANIMATION_SUFFIX = ".anmt";

	/** 场景的后缀 */
	String SCENE_SUFFIX = ".scne";

	/** 公告板的后缀 */
	String BOARD_SUFFIX = ".bord";

	/** UI屏幕的后缀 */
	String UI_SCREEN_SUFFIX = ".scrn";

	/** UI弹窗的后缀 */
	String UI_POPBOX_SUFFIX = ".scrn";

	/** UI窗口的后缀 */
	String UI_WINDOW_SUFFIX = ".scrn";

	/** UI控件的后缀 */
	String UI_CONTROLS_SUFFIX = ".cntl";

	/** 非压缩的xml */
	String STANDARDXML_SUFFIX = ".xml";

	/** 压缩格式的XML的后缀 */
	String CUTEXML_SUFFIX = ".cxml";

	/** 二进制格式的XML的后缀 */
	String BINARYXML_SUFFIX = ".bxml";

	/** 字符串本地化所对应的格式 */
	String STRING_PROPERTY_SUFFIX = ".sprp";

	/** 压缩格式的字符串本地化所对应的格式 */
	String BINARYSTRING_PROPERTY_SUFFIX = ".bprp";

	/** 压缩的CSS格式 */
	String CUTECSS_SUFFIX = ".ccss";

	/** GZIP压缩的CSS格式 */
	String GZIPCSS_SUFFIX = ".gcss";
}
