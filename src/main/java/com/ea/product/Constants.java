/*
 * Holds the char separators, data file names and short string tags that the rest of the program
 * shares. These cover user-setting and config keys, XML element and attribute names, and item,
 * skill, effect, task and channel codes. A few display strings for menus and alerts are included
 * too. The interface has no methods, and the only changeable data are the elements of the two
 * arrays near the end, so there is no call order to keep; code reads a value by qualified name or
 * by implementing the interface. Most tags are short abbreviations, and several distinct constants
 * hold identical text, so a value alone does not always show which constant produced it.
 */
package com.ea.product;

/**
 * Fields of an interface are implicitly public, static and final, so a class that implements this
 * interface can use the names unqualified. The char and String fields are compile-time constants,
 * which Java copies into each class that reads them; a changed value reaches those classes only
 * when they are rebuilt. The three separators below are chars, not Strings, so they suit
 * String.indexOf(int) and charAt comparisons: in "a,b" the PARAM_SEPARATOR sits at index 1, and in
 * "a|b&c" the OR and AND separators sit at indexes 1 and 3.
 */
public interface Constants {
	//OR连续符
	public static final char OR_SEPARATOR = '|';
	//AND连续符
	public static final char AND_SEPARATOR = '&';
	//ParamSeparator
	public static final char PARAM_SEPARATOR = ',';
	/**
	 * All six data file names share the .bprp suffix and differ only in their prefix: vers, user,
	 * server, mobile, pay or mapv. A new file under the same scheme needs a prefix distinct from
	 * these six, or two constants would name one file.
	 */
	public static final String VERSION_FILE = "vers.bprp";
	public static final String USER_FILE = "user.bprp";
	public static final String SERVER_FILE = "server.bprp";
	public static final String MOBILE_FILE = "mobile.bprp";
	public static final String PAY_FILE = "pay.bprp";
	public static final String MAPVERSION_FILE = "mapv.bprp";

	//properties type
	//====================================from userinfoDao
	public static final String USER_PHONENUM = "pnum";
	/**
	 * USER_PHONENUM above holds "pnum", the same text as PAY_NUMBER_ATTRIBUTE further down. A
	 * single map keyed by both user and pay keys would therefore treat them as one entry.
	 */
	public static final String NETSETTING_PROPERTY = "netset";
	public static final String FLUSSETTING_PROPERTY = "fluxset";
	public static final String RESVERSION_PROPERTY = "rver";
	public static final String VERSION_PROPERTY = "cver";
	public static final String OLDVERSION_PROPERTY = "ocver";
	public static final String USERID_PROPERTY = "uid";
	public static final String USERNAME_PROPERTY = "uname";
	public static final String USERPASSWORD_PROPERTY = "upass";
	public static final String CACHE_PROPERTY = "cache";
	public static final String DEFINITION_PROPERTY = "deft";
	public static final String MAPSEE_PROPERTY = "mapsee";
	public static final String RESUA_PROPERTY = "rua";
	/**
	 * Of the five display-setting keys, three start with u, like "uid", "uname" and "upass" above,
	 * but USER_SET_NAME ("oname") and USER_SET_ROCKER ("rocke") do not. A startsWith("u") test
	 * therefore misses those two.
	 */
	public static final String USER_SET_OHPMP = "uhmp";//是否显示hp,mp
	public static final String USER_SET_OMAP = "umap";//是否显示小地图
	public static final String USER_SET_ANMT = "uanmt";//是否开启技能特效
	public static final String USER_SET_NAME = "oname";//是否显示角色名字
	public static final String USER_SET_ROCKER = "rocke";//摇杆敏感度

	//====================================from configDao
	public static final String GLOBAL_CONFIG = "cglb";
	/**
	 * All config section tags except TBAO_CONFIE ("tbao") begin with c. Code that picks out config
	 * sections by that first letter would skip it.
	 */
	public static final String EQUIP_CONFIG = "ceqp";
	public static final String ITEM_CONFIG = "citm";
	public static final String MOBILE_CONFIG = "cmbl";
	public static final String SKILL_CONFIG = "cskl";
	public static final String TASK_CONFIF = "ctsk";
	public static final String PROP_CONFIF = "cpop";
	public static final String BATTLE_CONFIE = "cbat";
	public static final String FACTION_CONFIE = "cfat";
	public static final String CMST_CONFIE = "cmst";
	public static final String TBAO_CONFIE = "tbao";

	//====================================from configDao
	//门派
	public static final String GATE_TAG_TY = "ty";
	public static final String GATE_TAG_SN = "sn";
	public static final String GATE_TAG_WJ = "wj";
	public static final String GATE_TAG_YM = "ym";
	//性别
	public static final String SEX_F = "f";
	public static final String SEX_M = "m";
	//====================================from mobileDao
	//mobile config
	public static final String MOBILE_NET_HTTPD = "httpd";
	public static final String MOBILE_NET_HTTPA = "httpa";
	public static final String MOBILE_NET_SOCKET = "scket";
	public static final String MOBILE_FLUX_HIGH = "high";
	public static final String MOBILE_FLUX_LOW = "low";
	public static final String MOBILE_DEFINITION_ST = "st";
	/**
	 * "sd" here is the same text as SPEED_ATTRIBUTE and EFFECT_TYPE_SD, and "st" equals
	 * TASK_TYPE_ST. What such a value means depends on the key or field it is read from, not on
	 * the text alone.
	 */
	public static final String MOBILE_DEFINITION_SD = "sd";

	//====================================from entity all MOBILE info
	//other
	public static final String ITEM_COLOR_WHITE = "white";
	/**
	 * The colour names are cut to at most five letters, as "purpl" and "orage" show. Comparisons
	 * must use these exact spellings, not full English colour words.
	 */
	public static final String ITEM_COLOR_GREEN = "green";
	public static final String ITEM_COLOR_BLUE = "blue";
	public static final String ITEM_COLOR_PURPL = "purpl";
	public static final String ITEM_COLOR_ORAGE = "orage";
	
	//physical type
	public static final String ITEM_EQUP = "equp";
	/**
	 * ITEM_PLAYER_EQUP is ITEM_EQUP's "equp" with a p in front, so endsWith("equp") or
	 * contains("equp") matches both; only equals separates them.
	 */
	public static final String ITEM_PLAYER_EQUP = "pequp";
	public static final String ITEM_PROP = "prop";
	public static final String ITEM_FMLA = "fmla";
	public static final String ITEM_NSKLV = "nsklv";
	/**
	 * "fb" is also the value of FABO_XML and SKILL_TYPE_FB. In the same way, ITEM_PROP and
	 * ITEM_FMLA just above equal PROP_XML and FMLA_XML.
	 */
	public static final String ITEM_FABAO = "fb";
	public static final String ITEM_BFB = "bfb";
	
	/**
	 * "frown" ends in "own", so endsWith(ITEM_USEOB_OWN) is true for both ITEM_USEOB_OWN and
	 * ITEM_USEOB_FROWN. Telling "own" from "frown" takes an exact equals.
	 */
	public static final String ITEM_USEOB_ENE = "enemy";
	public static final String ITEM_USEOB_FRIE = "frien";
	public static final String ITEM_USEOB_OWN = "own";
	public static final String ITEM_USEOB_FROWN = "frown";//给队员用

	//properties type
	//====================================form user
	/*
	 * sex
	 * property
	 * pic
	 * fk,mz,sb,sd,fs,fy,fsfy,fsgj
	 * hp,mp,exp,maxhp,max_mp,max_exp,money,agile,skill,
	 * phy,nijin,mind,have,intelli,mat,map4
	 */
	//====================================from property
	//type
	public static final String PROP_TYPE_RW = "rw";
	/**
	 * PROP_TYPE_CS shares "cs" with EFFECT_TYPE_CS, and PROP_TYPE_FLY's "fly" is the start of
	 * ROLE_FLY_XX's "flyf". These property types stay unambiguous only when read together with the
	 * key they were stored under.
	 */
	public static final String PROP_TYPE_CL = "cl";
	public static final String PROP_TYPE_RECOV = "hf";
	public static final String PROP_TYPE_OTHER = "oter";
	public static final String PROP_TYPE_CS = "cs";
	public static final String PROP_TYPE_TS = "ts";
	public static final String PROP_TYPE_QH = "qh";
	public static final String PROP_TYPE_FLY = "fly";
	//传送符类别
	public static final String PROP_TYPE_QLZ = "qlz";
	public static final String PROP_TYPE_XYS = "xys";
	public static final String PROP_TYPE_ZLS = "zls";
	public static final String PROP_TYPE_XHZ = "xhz";
	public static final String PROP_TYPE_DHZ = "dhz";
	public static final String PROP_TYPE_ZHS = "zhs";
	public static final String PROP_TYPE_FHZ = "fhz";
	public static final String PROP_TYPE_XYF = "xyf";
	//抓捕宠物类别
	public static final String PROP_TYPE_QTK = "qtk";
	/**
	 * PROP_TYPE_HETK ("hetk") is not an extension of PROP_TYPE_HTK ("htk"), since the e sits in
	 * the middle. A startsWith("htk") test matches only the shorter tag.
	 */
	public static final String PROP_TYPE_HTK = "htk";
	public static final String PROP_TYPE_HETK = "hetk";
	public static final String PROP_TYPE_CTK = "ctk";
	public static final String PROP_TYPE_BJK = "bjk";
	public static final String PROP_TYPE_WJK = "wjk";
	//地图
	public static final String PROP_TYPE_CMP = "cmp";
	/**
	 * PROP_TYPE_ZZMP ("zzmp") ends with PROP_TYPE_ZMP ("zmp"), and every map tag here ends in
	 * "mp". Suffix checks therefore group them all, and only equals picks out one.
	 */
	public static final String PROP_TYPE_BMP = "bmp";
	public static final String PROP_TYPE_QMP = "qmp";
	public static final String PROP_TYPE_ZMP = "zmp";
	public static final String PROP_TYPE_ZZMP = "zzmp";
	public static final String PROP_TYPE_HMP = "hmp";
	//帮会推广道具
	public static final String PROP_TYPE_DJD = "djd";
	//药品使用的门派
	public static final String PROP_TYPE_XCLD = "xcld";
	public static final String PROP_TYPE_WMFSD = "wmfsd";
	public static final String PROP_TYPE_CWLZ = "cwlz";
	//门派赠送
	public static final String FACTION_PS = "ps";
	//七龙宝储符
	public static final String PROP_TYPE_QLBCF = "qlbcf";
	
	public static final String PROP_TYPE_YHS = "yhs";
	
	//====================================from animation
	//置空animation 文件名
	public static final String GHOSTANIMATION_DEFAULT = "mt_jz_00.anmt";
	/**
	 * Both default names already carry the .anmt extension, whose letters equal ANMT_ATTRIBUTE.
	 * Appending an extension again would give a name ending in .anmt.anmt.
	 */
	public static final String NPCANIMATION_DEFAULT = "npc_de.anmt";

	//====================================from gameEntity
	public static final String ROLE_XML = "role";
	/**
	 * Several tags in this group hold the same text as other constants: PROP_XML and ITEM_PROP,
	 * FMLA_XML and ITEM_FMLA, FABO_XML and ITEM_FABAO, TASK_XML and NPC_MENU_TASK, MAP_XML and
	 * CHANNEL_MAP. A Java switch that lists both constants of such a pair as case labels will not
	 * compile, because the labels would be duplicates.
	 */
	public static final String SIMPLEROLE_XML = "srle";
	public static final String NPC_XML = "npc";
	public static final String MAPMONSTER_XML = "mmnt";
	public static final String COLLECT_XML = "mskl";
	public static final String MONSTER_XML = "mnst";
	public static final String PET_XML = "pet";
	public static final String SIMPLEPET_XML = "spet";
	public static final String EFFECT_XML = "efct";
	public static final String WEAREQUIP_XML = "weqp";
	public static final String PROP_XML = "prop";
	public static final String SKILL_XML = "skil";
	public static final String FMLA_XML = "fmla";
	public static final String PSKILL_XML = "pskil";
	public static final String MAIL_XML = "mail";
	public static final String ROLE_PACKAGE_XML = "rpck";
	public static final String SIMPLE_PACKAGE_XML = "spck";
	public static final String TASK_XML = "task";
	/**
	 * "awd" and "dst" are one letter shorter than TASK_FIXED_REWARD "awds", TASK_OPTIONAL_REWARD
	 * "awdc" and TASK_TARGET "dsts". A startsWith("awd") test therefore matches three different
	 * constants.
	 */
	public static final String TASK_AWARD_XML = "awd";
	public static final String TASK_DST_XML = "dst";
	public static final String GROUP_XML = "grup";
	public static final String ITEMZ_XML = "itmz";
	public static final String CHAT_XML = "chat";
	public static final String AREA_XML = "area";
	public static final String LINE_XML = "line";
	public static final String LKRL_XML = "lkrl";
	public static final String MAP_XML = "map";
	//小地图
	public static final String MMAP_XML = "mmap";
	/**
	 * endsWith("pet") is true for BATTLE_PET_XML, PET_XML, SIMPLEPET_XML and SKILL_TYPE_PET alike.
	 * Only exact comparison separates the battle, full and simple pet tags.
	 */
	public static final String BATTLE_PET_XML = "bpet";
	public static final String BATTLE_ROLE_XML = "brle";
	public static final String SIMPEQUIPMENT_XML = "sequ";
	//法宝包里
	public static final String FABO_XML = "fb";
	//小道具册
	public static final String SITM_XML = "sitm";
	//装备魂属性
	public static final String EQUIPMENT_HUN = "eqhs";
	//套装
	public static final String SUIT_XML = "suit";
	/**
	 * "pmmd" begins with "pm", the value of NPC_MENU_AUCTION, so a prefix test for the auction
	 * menu tag would also accept this list tag.
	 */
	public static final String PM_LISTXML = "pmmd";
	
	//活动
	public static final String ACTIV_XML = "acti";
	//帮派
	public static final String GANG_XML = "gang";
	//=======================Attribute
	//XmlAttribute
	public static final String BYTE_XMLATTRIBUTETYPE = "byte";
	/**
	 * Four of these six type names spell Java primitive types, while ubyte and string do not.
	 * Java's byte is signed, ranging from -128 to 127, so an unsigned byte value such as 200 fits
	 * only in a wider type such as short or int, where (byte)200 & 0xFF gives back 200.
	 */
	public static final String UBYTE_XMLATTRIBUTETYPE = "ubyte";
	public static final String SHORT_XMLATTRIBUTETYPE = "short";
	public static final String INT_XMLATTRIBUTETYPE = "int";
	public static final String LONG_XMLATTRIBUTETYPE = "long";
	public static final String STRING_XMLATTRIBUTETYPE = "string";

	public static final String INDEX_ATTRIBUTE = "index";
	public static final String STATE_XMLATTRIBUTE = "state";
	public static final String PARAMETER_XMLATTRIBUTE = "parm";
	public static final String COUNT_ATTRIBUTE = "count";
	public static final String NUMBER_ATTRIBUTE = "num";
	public static final String ID_ATTRIBUTE = "id";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String GRADE_ATTRIBUTE = "grade";
	/**
	 * TYPE_ATTRIBUTE and EFFECT_TYPE_ATTRIBUTE are both "type". Likewise NUMBER_ATTRIBUTE and
	 * TASK_TARGET_NUM are both "num", and VALUE_ATTRIBUTE and EFFECT_VALUE_ATTRIBUTE are both
	 * "value", so either constant of each pair reads the same attribute.
	 */
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String DES_ATTRIBUTE = "desc";
	public static final String GROUP_INNERID_ATTRIBUTE = "gid";
	public static final String ANMT_ATTRIBUTE = "anmt";
	public static final String ICON_ATTRIBUTE = "icon";
	public static final String SEX_ATTRIBUTE = "sex";
	public static final String JOB_ATTRIBUTE = "job";
	//门派属性
	public static final String FAOF_ATTRIBUTE = "faof";
	
	public static final String POST_ATTRIBUTE = "post";
	public static final String PAST_ATTRIBUTE = "pash";

	//装备部位
	public static final String HEAD_INDEX = "head";
	public static final String CLOT_INDEX = "clot";
	public static final String WEA_INDEX = "wea";

	//==========================script action
	public static final String GOMAP_SCRIPT_ACTION = "gomap";
	public static final String SAY_SCRIPT_ACTION = "say";
	public static final String GETTASK_SCRIPT_ACTION = "gettask";
	public static final String PAYTASK_SCRIPT_ACTION = "paytask";
	public static final String REPLYTASK_SCRIPT_ACTION = "replytask";
	/**
	 * "go" is the first two letters of GOMAP_SCRIPT_ACTION ("gomap") and the start of each entry
	 * in NPC_PM_ACTION, such as "go(llpm)". Matching this action by startsWith also catches gomap,
	 * so an exact or delimiter-aware test is needed to tell them apart.
	 */
	public static final String GOSCREEN_SCRIPT_ACTION = "go";
	public static final String SENDPT_SCRIPT_ACTION = "sendpt";
	public static final String SELNMENU_SCRIPT_ACTION = "selnmenu";
	public static final String GUIDE_SCRIPT_ACTION = "guide";
	/**
	 * GUIDE_SCRIPT_ACTION ("guide") is a prefix of this value, and ANMT_PLAY_SCRIPT_ACTION
	 * ("anmtplay") is a prefix of ANMT_PLAY_SCRIPT_ACTIONS ("anmtplays"). The checks for the
	 * longer action in each pair must use equals, or run before any prefix check for the shorter
	 * one.
	 */
	public static final String GUIDE_NEXTTASK_SCRIPT_ACTION = "guidentask";
	public static final String EXECUTE_ONMESSAGE_SCRIPT_ACTION = "onmess";

	public static final String ANMT_PLAY_SCRIPT_ACTION = "anmtplay";
	/**
	 * Both placeholders include their braces, so String.replace on them matches literally. Used as
	 * a regular expression with replaceAll, the leading brace makes Pattern reject the text as an
	 * illegal repetition, and the dot would match any character; Pattern.quote avoids both.
	 */
	public static final String PLAYNAME_SCRIPT_FIELD = "{rl.name}";
	public static final String PLAYCHT_SCRIPT_FIELD = "{rl.cht}";
	public static final String ANMT_PLAY_SCRIPT_ACTIONS = "anmtplays";
	
	
	//==========================attribute
	//random attribute
	public static final String BJSH_ATTRIBUTE = "bjsh";
	/**
	 * Many keys from here down hold the same text as an EFFECT_TYPE constant: wlgj, fsgj, wlfy,
	 * fsfy, wlbj, fsbj, sd, mz, sb, fk, hp, mp, strth, sprit, habit, endur, agil and bjsh. A
	 * lookup keyed by the string finds the same entry from either constant.
	 */
	public static final String XIUW_ATTRIBUTE = "xiuw";
	public static final String STRENGTH_ATTRIBUTE = "strth";
	public static final String QIANE_ATTRIBUTE = "qiane";
	public static final String SPRIT_ATTRIBUTE = "sprit";
	public static final String HABIT_ATTRIBUTE = "habit";
	public static final String ENDUR_ATTRIBUTE = "endur";
	public static final String AGIL_ATTRIBUTE = "agil";
	public static final String HP_ATTRIBUTE = "hp";
	public static final String MP_ATTRIBUTE = "mp";
	public static final String EXP_ATTRIBUTE = "exp";
	public static final String MAXHP_ATTRIBUTE = "maxhp";
	public static final String MAXMP_ATTRIBUTE = "maxmp";
	public static final String MXEXP_ATTRIBUTE = "mxexp";
	public static final String SPEED_ATTRIBUTE = "sd";
	public static final String HIT_ATTRIBUTE = "mz";
	public static final String DODGE_ATTRIBUTE = "sb";
	public static final String FIGHT_ATTRIBUTE = "fk";
	public static final String WLGJ_ATTRIBUTE = "wlgj";
	public static final String FSGJ_ATTRIBUTE = "fsgj";
	public static final String WLFY_ATTRIBUTE = "wlfy";
	public static final String FSFY_ATTRIBUTE = "fsfy";
	public static final String WLBJ_ATTRIBUTE = "wlbj";
	public static final String FSBJ_ATTRIBUTE = "fsbj";
	public static final String CHENGHAO_ATTRIBUTE = "usetl";
	//XML attibute zsx base 0
	public static final String COMBIBHP_ATTRIBUTE = "cbhp";
	/**
	 * Most combined keys add a cb prefix, but COMBIBHUOL_ATTRIBUTE is "chlv". It shares neither
	 * the prefix nor the letters of COMBIBHUOLI_ATTRIBUTE's "cbhuol".
	 */
	public static final String COMBIBMP_ATTRIBUTE = "cbmp";
	public static final String COMBIBEXP_ATTRIBUTE = "cbexp";
	public static final String COMBIBHUOLI_ATTRIBUTE = "cbhuol";
	public static final String ANGER_ATTRIBUTE = "anger";
	public static final String HUOL_ATTRIBUTE = "huol";
	public static final String HUOLM_ATTRIBUTE = "huolm";
	public static final String TANWEI_ATTRIBUTE = "stanm";
	public static final String REDNM_ATTRIBUTE = "rednm";
	public static final String SHIN_ATTRIBUTE = "shin";
	public static final String COMBIBHUOL_ATTRIBUTE = "chlv";
	public static final String HIVE_ATTRIBUTE = "hive";
	public static final String SLVER_ATTRIBUTE = "slver";
	public static final String JY_ATTRIBUTE = "jyb";
	public static final String ROLE_CURRENT_MAPID = "cmpid";
	public static final String ROLE_OPENPET = "peba";
	public static final String ROLE_FLY_XX = "flyf";
	//法宝属性
	public static final String ROLE_FABOMT_ATTRIBUTE = "fbxx";

	//帮派成员排序标签
	public static final String FACTION_BOSS = "boss";
	/**
	 * The comment above calls these sorting tags, but the strings carry no rank themselves. Sorted
	 * alphabetically with boss above, they run bh, boss, bz, hs, ql, tz, vboss, xw, zq, which is
	 * not the declaration order, so sorting by value does not give a ranking.
	 */
	public static final String FACTION_VBOSS = "vboss";
	public static final String FACTION_TZ = "tz";
	public static final String FACTION_BZ = "bz";
	public static final String FACTION_BH = "bh";
	public static final String FACTION_QL = "ql";
	public static final String FACTION_ZQ = "zq";
	public static final String FACTION_XW = "xw";
	public static final String FACTION_HS = "hs";


	//pet attribute
	public static final String PET_TAOL_ATTRIBUTE = "yaol";
	//宠物状态
	public static final String PET_BATTLE = "batt";//出战
	//宠物忠诚
	public static final String PET_ZHONGC = "zc";
	public static final String PET_ZHONGCM = "zcm";

	public static final String PET_CARRY_GRADE = "cary";
	public static final String PET_RACE = "race";
	//宠物属性资质
	public static final String PET_SDZZ = "sdzz";
	/**
	 * Each aptitude key has a partner that adds a trailing m, as sdzz and sdzzm show, six pairs in
	 * all. PET_ZHONGC/PET_ZHONGCM, HUOL_ATTRIBUTE/HUOLM_ATTRIBUTE and PET_GRATE/PET_GRATE_MAX
	 * repeat that kind of pairing. A startsWith on a base key also matches its partner.
	 */
	public static final String PET_SDZZM = "sdzzm";
	public static final String PET_WGZZ = "wgzz";
	public static final String PET_WGZZM = "wgzzm";
	public static final String PET_WFZZ = "wfzz";
	public static final String PET_WFZZM = "wfzzm";
	public static final String PET_HPZZ = "hpzz";
	public static final String PET_HPZZM = "hpzzm";
	public static final String PET_FGZZ = "fgzz";
	public static final String PET_FGZZM = "fgzzm";
	public static final String PET_FFZZ = "ffzz";
	public static final String PET_FFZZM = "ffzzm";
	//宠物技能
	public static final String PET_SKILLS = "skils";
	//宠物成长
	public static final String PET_GRATE = "grate";
	public static final String PET_GRATE_MAX = "gratm";


	//xml attibute 
	public static final String COMBIBHPZZ_ATTRIBUTE = "cbhpzz";
	/**
	 * The first six keys here are the pet aptitude base keys with cb in front, so "cb" + PET_HPZZ
	 * gives exactly "cbhpzz". COMBIBCZLZZ_ATTRIBUTE ("cbczl") and COMBIBZCD_ATTRIBUTE ("cbzcd") do
	 * not follow that pattern.
	 */
	public static final String COMBIBSDZZ_ATTRIBUTE = "cbsdzz";
	public static final String COMBIBWGZZ_ATTRIBUTE = "cbwgzz";
	public static final String COMBIBWFZZ_ATTRIBUTE = "cbwfzz";
	public static final String COMBIBFGZZ_ATTRIBUTE = "cbfgzz";
	public static final String COMBIBFFZZ_ATTRIBUTE = "cbffzz";
	public static final String COMBIBCZLZZ_ATTRIBUTE = "cbczl";
	public static final String COMBIBZCD_ATTRIBUTE = "cbzcd";
	//pet host
	public static final String PET_NORMAL_OPTION = "normal";
	public static final String PET_SAVE_OPTION = "savepet";
	public static final String PET_PICKUP_OPTION = "pickpet";
	public static final String PET_BATTLE_OPTION = "battlepet";
	/**
	 * "lock" is also the value of EQUP_LOCK, and PS_ATTRIBUTE below shares "ps" with FACTION_PS.
	 */
	public static final String PET_LOCK_OPTION = "lock";
	public static final String PET_BINDS_SKILL = "binds";
	public static final String PET_LIFE = "life";
	//physical attribute
	public static final String PRICE_ATTRIBUTE = "price";
	public static final String CNUSE_ATTRIBUTE = "cnuse";
	public static final String CNUBT_ATTRIBUTE = "cnubt";
	public static final String USEOB_ATTRIBUTE = "useob";
	public static final String PS_ATTRIBUTE = "ps";
	public static final String NUMAX_ATTRIBUTE = "numax";
	public static final String HLZ_ATTRIBUTE = "hlz";
	//equp attribute
	public static final String EQUP_LOCK = "lock";
	public static final String SUITID_ATTRIBUTE = "suid";
	public static final String SRCID_ATTRIBUTE = "srcid";
	//绑定
	public static final String BIND_ATTRIBUTE = "bind";
	//配对
	public static final String PETR_ATTRIBUTE = "petr";
	//魂属性
	public static final String HUNSX_ATTRIBUTE = "hsx";
	/**
	 * Both keys extend the "hsx" of HUNSX_ATTRIBUTE by one letter, c or m. Any prefix match on
	 * "hsx" returns all three.
	 */
	public static final String HUNSX_CURN_ATTRIBUTE = "hsxc";
	public static final String HUNSX_MAX_ATTRIBUTE = "hsxm";
	public static final String COLOR_ATTRIBUTE = "color";
	public static final String WEARCUR_ATTRIBUTE = "wearcur";
	public static final String WEARMAX_ATTRIBUTE = "wearmax";
	public static final String TAG_ATTRIBUTE = "tag";
	public static final String LSXNUM_ATTRIBUTE = "lsxn";
	public static final String LSX_ATTRIBUTE = "lsx";
	public static final String GOD_ATTRIBUTE = "god";
	//装备魂使用次数
	public static final String EQUPHS_CANM_ATTRIBUTE = "canm";
	/**
	 * "efcts" is EFFECT_XML's "efct" plus s, so a startsWith(EFFECT_XML) test is true for this key
	 * as well.
	 */
	public static final String EFCTS_ATTRIBUTE = "efcts";
	//装备可用属性
	public static final String CANUSE_ATTRIBUTE = "caus";
	//kongyongxing
	public static final String KYX_ATTRIBUTE = "kyx";
	//技能属性
	public static final String JNSX_ATTRIBUTE = "jnsx";
	//职业类型  zslx
	public static final String ZYLX_ATTRIBUTE = "zylx";
	public static final String JXSX_ATTRIBUTE = "jxsx";
	/**
	 * MPUSE_ATTRIBUTE and EFFECT_TYPE_MPUSE are both "mpuse".
	 */
	public static final String MPUSE_ATTRIBUTE = "mpuse";
	public static final String LQUSE_ATTRIBUTE = "lquse";
	public static final String HUOLUSE_ATTRIBUTE = "hluse";
	public static final String BOUND_ATTRIBUTE = "bound";
	//相辅相成
	public static final String XFID_ATTRIBUTE = "xfid";
	public static final String XFXS_ATTRIBUTE = "xfxs";
	public static final String WGXS_ATTRIBUTE = "wgxs";
	public static final String FGXS_ATTRIBUTE = "fgxs";
	//valueattribute
	public static final String VALUE_ATTRIBUTE = "value";
	public static final String CNTRA_ATTRIBUTE = "cntra";
	//锻造等级
	public static final String SLD_ATTRIBUTE = "sld";
	/**
	 * Here the m is a leading letter, giving "msld" beside "sld", unlike the trailing m used by
	 * the pet aptitude pairs.
	 */
	public static final String MSLD_ATTRIBUTE = "msld";


	//无
	public static final String KYX_NONE_ATTRIBUTE = "none";
	//战斗时
	public static final String KYX_BAT_ATTRIBUTE = "bat";
	//非战斗时
	public static final String KYX_NBAT_ATTRIBUTE = "nbat";
	//都可以
	public static final String KYX_BOTH_ATTRIBUTE = "both";
	//==================skill====================
	public static final String SKILL_WULI = "wuli";
	/**
	 * SKILL_CURE shares "cure" with EFFECT_EVENT_CURE.
	 */
	public static final String SKILL_BDJN = "bdjn";
	public static final String SKILL_MAGIC = "magic";
	public static final String SKILL_FSFZ = "fsfz";
	public static final String SKILL_HUIC = "huic";
	public static final String SKILL_CURE = "cure";
	public static final String SKILL_RELIV = "reliv";
	//生活技能
	public static final String SKILL_LIFE_SL = "sl";
	public static final String SKILL_LIFE_FM = "fm";
	public static final String SKILL_LIFE_CK = "ck";
	public static final String SKILL_LIFE_PR = "pr";
	public static final String SKILL_LIFE_SPJG = "spjg";
	public static final String SKILL_LIFE_FJZZ = "fjzz";
	public static final String SKILL_LIFE_WQDZ = "wqdz";
	public static final String SKILL_LIFE_ZY = "zy";
	public static final String SKILL_LIFE_VITY = "vity";

	
	//技能类型byte
	public static final String SKILL_TYPE_FQ = "fq";
	/**
	 * Several skill type codes equal other constants: "mp" equals MP_ATTRIBUTE and EFFECT_TYPE_MP,
	 * "bp" equals TASK_TYPE_BP, "qt" equals TASK_TYPE_QT, "pet" equals PET_XML and "fb" equals
	 * FABO_XML. They are distinct only together with the field they appear in.
	 */
	public static final String SKILL_TYPE_MP = "mp";
	public static final String SKILL_TYPE_BP = "bp";
	public static final String SKILL_TYPE_GW = "gw";
	public static final String SKILL_TYPE_PET = "pet";
	public static final String SKILL_TYPE_QT = "qt";
	public static final String SKILL_TYPE_FB = "fb";
	//=============================npc========================
	public static final String NPC_ICON_QUES = "ques";
	public static final String NPC_ICON_SIGH = "sigh";
	//menu action
	//cscpt
	public static final String NPC_MENU_CSCRPT = "cscpt";
	//talk
	public static final String NPC_MENU_TALK = "talk";
	//fun plot
	public static final String NPC_MENU_SCRPT = "scpt";
	//buy plot
	public static final String NPC_MENU_BUY = "buy";
	//task plot
	public static final String NPC_MENU_TASK = "task";
	//配戴菜单
	public static final String NPC_MENU_FLAG = "flag";
	//寄卖场菜单
	public static final String NPC_MENU_AUCTION = "pm";
	//display att
	public static final String NPA_DISPLAY_ATTRIBUTE = "idis";
	//=============================package==========================
	public final static String CATE_ATTRIBUTE = "cate";
	public final static String ITEM_ATTRIBUTE = "item";
	public final static String ITEM_LEVEL_ATTRIBUTE = "level";

	//==============================pay==============================
	public static final String PAY_NUMBER_ATTRIBUTE = "pnum";
	public static final String PAY_NAME_ATTRIBUTE = "pnam";

	//==============================task==============================
	public static final String TASK_STATE_NONE = "none";
	/**
	 * TASK_STATE_NONE's "none" is also KYX_NONE_ATTRIBUTE and EFFECT_AIM_NONE, and
	 * TASK_STATE_OVER's "over" equals EFFECT_EVENT_OVER.
	 */
	public static final String TASK_STATE_GET = "get";
	public static final String TASK_STATE_NFIN = "nfin";
	public static final String TASK_STATE_FIN = "fin";
	public static final String TASK_STATE_OVER = "over";
	public static final String TASK_STATE_FAIL = "fail";
	public static final String TASK_TARGET = "dsts";
	public static final String TASK_FIXED_REWARD = "awds";
	public static final String TASK_OPTIONAL_REWARD = "awdc";
	public static final String TASK_TARGET_NUM = "num";
	public static final String TASK_FTARGET_NUM = "fnum";
	public static final String TASK_REWARD_ID = "awid";
	public static final String TASK_PACK_ID = "pkid";
	public static final String TASK_ITEM_POS = "pos";
	public static final String TASK_LIST_BUF = "tbuf";
	public static final String TASK_FINDWAY = "tkpt";
	/**
	 * "jpos" and the next key "fpos" both end with TASK_ITEM_POS's "pos", so endsWith("pos") does
	 * not single out any one of them.
	 */
	public static final String TASK_FINDWAYJIE = "jpos";
	public static final String TASK_FINDWAYFIN = "fpos";
	public static final String TASK_DAOBIAO = "beac";
	//zhuanzhi task", show grade
	public static final String TASK_ZZTYPE = "zzty";
	/**
	 * TASK_TYPE_ZX equals EFFECT_TYPE_ZX, and TASK_TYPE_ST equals MOBILE_DEFINITION_ST.
	 */
	public static final String TASK_TYPE_ZX = "zx";
	public static final String TASK_TYPE_ZHIX = "zhix";
	public static final String TASK_TYPE_BP = "bp";
	public static final String TASK_TYPE_SM = "sm";
	public static final String TASK_TYPE_ST = "st";
	public static final String TASK_TYPE_QT = "qt";


	//==============================sellitem==========================
	public static final String ITEMZS_ATTRIBUTE = "itmzs";
	public static final String CAPACITY_ATTRIBUTE = "capc";

	//===========channel
	public static final String CHANNEL_ALL = "chall";
	public static final String CHANNEL_PRIVATE = "prvte";
	/**
	 * "group" here differs from GROUP_XML's "grup", so the two constants are not interchangeable
	 * even though both name groups.
	 */
	public static final String CHANNEL_GROUP = "group";
	public static final String CHANNEL_FACTION = "factn";
	public static final String CHANNEL_MAP = "map";
	public static final String CHANNEL_WORLD = "world";
	public static final String CHANNEL_SYSTEM = "systm";
	public static final String CHANNEL_TOP = "top";
	public static final String CHANNEL_CTASK = "ctask";//组队时队长进度任务的广播消息
	public static final String CHANNEL_CAST = "cast";//推广栏显示的信息

	//=====================effect
	//types
	public static final String EFFECT_RAND_ATTRIBUTE = "rand";
	/**
	 * The effect type and value keys hold the same text as TYPE_ATTRIBUTE and VALUE_ATTRIBUTE. An
	 * element read under one name answers to the other as well.
	 */
	public static final String EFFECT_CD_ATTRIBUTE = "cd";
	public static final String EFFECT_AIM_ATTRIBUTE = "aim";
	public static final String EFFECT_EVENT_ATTRIBUTE = "event";
	public static final String EFFECT_TYPEV_ATTRIBUTE = "typev";
	public static final String EFFECT_TYPE_ATTRIBUTE = "type";
	public static final String EFFECT_ADDT_ATTRIBUTE = "addt";
	public static final String EFFECT_VALUE_ATTRIBUTE = "value";
	//addtype
	public static final String EFFECT_ADDT_ADD = "add";
	public static final String EFFECT_ADDT_SUB = "sub";
	public static final String EFFECT_ADDT_SET = "set";
	public static final String EFFECT_ADDT_MUL = "mul";
	//efect aim
	public static final String EFFECT_AIM_SELF = "self";
	public static final String EFFECT_AIM_OTHER = "other";
	public static final String EFFECT_AIM_NONE = "none";
	//event
	public static final String EFFECT_EVENT_ATK = "atk";
	/**
	 * Five events come in plain and b-prefixed pairs: atk and batk, kill and bkill, cure and
	 * bcure, start and bstart, over and bover. EFFECT_EVENT_EOVER adds a third form, so
	 * endsWith("over") matches over, bover and eover.
	 */
	public static final String EFFECT_EVENT_BATK = "batk";//攻击后
	public static final String EFFECT_EVENT_SKIL = "skil";
	public static final String EFFECT_EVENT_DEAD = "dead";
	public static final String EFFECT_EVENT_BKILL = "bkill";
	public static final String EFFECT_EVENT_CURE = "cure";
	public static final String EFFECT_EVENT_BCURE = "bcure";
	public static final String EFFECT_EVENT_KILL = "kill";
	public static final String EFFECT_EVENT_BSTART = "bstart";
	public static final String EFFECT_EVENT_BOVER = "bover";
	public static final String EFFECT_EVENT_START = "start";
	public static final String EFFECT_EVENT_OVER = "over";
	//效果结束后
	public static final String EFFECT_EVENT_EOVER = "eover";
	//有效果开始
	public static final String EFFECT_EVENT_EON = "eon";
	
	//efect type
	public static final String EFFECT_TYPE_ZC = "zc";
	public static final String EFFECT_TYPE_WLBJ = "wlbj";
	public static final String EFFECT_TYPE_FSBJ = "fsbj";
	public static final String EFFECT_TYPE_WLGJ = "wlgj";
	public static final String EFFECT_TYPE_WLFY = "wlfy";
	public static final String EFFECT_TYPE_SD = "sd";
	public static final String EFFECT_TYPE_SB = "sb";
	public static final String EFFECT_TYPE_HP = "hp";

	public static final String EFFECT_TYPE_MZ = "mz";
	public static final String EFFECT_TYPE_MP = "mp";
	public static final String EFFECT_TYPE_FSGJ = "fsgj";
	public static final String EFFECT_TYPE_FK = "fk";
	public static final String EFFECT_TYPE_FSFY = "fsfy";
	public static final String EFFECT_TYPE_STRTH = "strth";
	public static final String EFFECT_TYPE_SPRIT = "sprit";
	public static final String EFFECT_TYPE_HABIT = "habit";
	public static final String EFFECT_TYPE_ENDUR = "endur";
	public static final String EFFECT_TYPE_AGIL = "agil";
	//暴击率
	public static final String EFFECT_TYPE_BJ = "bj";
	//mp
	public static final String EFFECT_TYPE_MPUSE = "mpuse";
	//免疫法攻
	public static final String EFFECT_TYPE_MYFJ = "myfj";
	//免疫暴击
	public static final String EFFECT_TYPE_MYBJ = "mybj";
	//本场战斗内眩晕任何敌人
	public static final String EFFECT_TYPE_STOP = "stop";
	public static final String EFFECT_TYPE_QP = "qp";
	
	/**************new********************/
	public static final String EFFECT_TYPE_XX = "xx";
	public static final String EFFECT_TYPE_LJ = "lj";
	public static final String EFFECT_TYPE_ZJ = "zj";
	//for fj
	public static final String EFFECT_TYPE_FJ = "fj";
	public static final String EFFECT_TYPE_YS = "ys";
	public static final String EFFECT_TYPE_FT = "ft";
	//dps
	public static final String EFFECT_TYPE_DPS = "dps";
	public static final String EFFECT_TYPE_CS = "cs";
	public static final String EFFECT_TYPE_JSH = "jsh";
	public static final String EFFECT_TYPE_SH = "sh";
	public static final String EFFECT_TYPE_ZDGJ = "zdgj";
	public static final String EFFECT_TYPE_NY = "ny";
	public static final String EFFECT_TYPE_HLGJ = "hlgj";
	//剧毒
	public static final String EFFECT_TYPE_DU = "du";
	/**
	 * Both values end with EFFECT_TYPE_DU's "du", so a suffix test on "du" matches all three
	 * poison types.
	 */
	public static final String EFFECT_TYPE_GJDU = "gjdu";
	public static final String EFFECT_TYPE_CJDU = "cjdu";
	public static final String EFFECT_TYPE_BFBHP = "bfbhp";
	
	public static final String EFFECT_TYPE_JL = "jl";
	
	public static final String EFFECT_TYPE_CJ = "cj";
	public static final String EFFECT_TYPE_JUL = "jul";
	public static final String EFFECT_TYPE_ZX = "zx";
	/**
	 * "cjzx" is exactly EFFECT_TYPE_CJ + EFFECT_TYPE_ZX ("cj" + "zx"). A check that tests
	 * contains("zx") or startsWith("cj") also matches this combined type.
	 */
	public static final String EFFECT_TYPE_CJZX = "cjzx";
	//暴击伤害
	public static final String EFFECT_TYPE_BJSH = "bjsh";
	public static final String EFFECT_TYPE_DEF = "def";
	
	//复活
	public static final String EFFECT_TYPE_FH = "fh";
	
	//技能name
	public static final String SKILL_SPECIAL_NAME_1 = "Linh âm chú";
	/**
	 * These names are display text with Vietnamese diacritics. If the source is built with a
	 * charset other than the one it was saved in, the literals become different strings and exact
	 * comparisons fail. SKILL_SPECIAL_NAME_4 ends with a space, so equals against a trimmed name
	 * never matches it.
	 */
	public static final String SKILL_SPECIAL_NAME_2 = "Tiên phát trị nhân";
	public static final String SKILL_SPECIAL_NAME_3 = "Chu thần trảm";
	public static final String SKILL_SPECIAL_NAME_4 = "U minh lệ quỷ ";
	public static final String SKILL_SPECIAL_NAME_5 = "Quỷ đạo vô thường";
	public static final String SKILL_SPECIAL_NAME_6 = "Ẩn thân";
	public static final String SKILL_SPECIAL_NAME_7 = "Song nhẫn kích";
	public static final String SKILL_SPECIAL_NAME_8 = "Ngọc thạch câu phần";
	public static final String SKILL_SPECIAL_NAME_9 = "Huyết tính cuồng bạo";
	public static final String SKILL_SPECIAL_NAME_10 = "Quỷ mị triền thân";
	public static final String SKILL_SPECIAL_NAME_11 = "Đoạt mệnh";
	
	//==============================npc
	//npcmenu
	//拍卖场菜单
	public final static String[] NPC_PM_MENU = {
		"Xem đấu giá",
		"Đấu giá của tôi",
		"Đồ đấu giá của tôi"
		};
	/**
	 * NPC_PM_MENU and this array both hold three entries. Each action string begins with
	 * GOSCREEN_SCRIPT_ACTION's "go" followed by a parenthesised argument. The final modifier fixes
	 * only the array reference; any class can still overwrite an element, since Java arrays are
	 * mutable.
	 */
	public final static String[] NPC_PM_ACTION = {"go(llpm)","go(wypm)","go(wdpm)"};
	//==============================Warmlog warm
	public static final String ALERT_COMEBACK = "Quay lại";//Quay lại
	public static final String ALERT_COMEBACK_ACTION = "close";//Quay lại

	/**
	 * "Bỏ " ends with a space, unlike ALERT_OK and ALERT_COMEBACK, so a comparison with a trimmed
	 * label does not match.
	 */
	public static final String ALERT_DISCARD = "Bỏ ";
	public static final String ALERT_OK = "Xác nhận";//Xác nhận

	//=============================SPACE
	public static final String SPACE_ANGLE = "  ";//小空格
	//==============================game relationDB
	public static final String RELATION_WYBS = "wybs";
	public static final String RELATION_WYST = "wyst";
	//组队联系人
	public static final String RELATION_TDLT = "tdlt";
	
	//=============================商城
	public static final String MALL_EQUIP_STREN = "meqst";	//装备强化
	/**
	 * All six mall category tags begin with m. MALL_OTHER's "mother" is m plus "other", which is
	 * not any other constant's value here.
	 */
	public static final String MALL_PET_STREN = "mptst";		//幻灵强化
	public static final String MALL_DAILY = "mdaily";		//日常消耗
	public static final String MALL_POWERFUL_DRUGS = "mpwdrug";	//强力药品
	public static final String MALL_VIP_AREA = "mvip";	//vip
	public static final String MALL_OTHER = "mother"; //其他
}
