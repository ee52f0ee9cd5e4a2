/*
 * Gathers the string ids of the client's screens, pop-up dialogs and frames as interface
 * constants, so they are implicitly public static final and any implementing class can use them
 * without qualification. Each value is a short lowercase id, mostly four characters, with some
 * longer ones such as "salert", "crarena" or "sdepot". The only array, NOCACHE_BEFORE_SCREENS,
 * lists ten of these ids by reference to the constants, so changing one of those constants' values
 * carries through to the array.
 */
package com.ea.product.frame;

/**
 * 页面id常量类
 */
public interface FrameConstants {
	
	/**
	 * 弹框相关id
	 */
	/**带回调的选择列表框*/
	public static final String POP_LIST="pplt";
	/**充值包包弹出款*/
	public static final String POP_PACK = "ppbp";
	/**带回调的选择大列表框*/
	public static final String POP_DXLIST="dxlt";
	/**弹出评分款*/
	public static final String POP_SCFULL_INFO = "qpif";
	/**简单选择列表框*/
	public static final String POP_SINGLE_LIST="splt";
	/**系统弹窗(顶层)*/
	public static final String POP_SYSTEM_ALERT = "salert";
	/**数字输入弹窗*/
	public static final String INPUT_NUM_FRAME= "inpt";
	
	/**
	 * 本地缓存RMS页面proxy实体类名
	 */
	public static final String RMS_PROXY = "proxy";
	
	/**本地缓存逻辑图片资源加载页面*/
	public static final String ROOT_RES_LOAD = "rsld";
	/**sp提供的logo帧*/
	public static final String ROOT_SPLOGO="splg";
	/**cmcc提供的logo帧*/
	public static final String ROOT_CMCC_LOGO="cmcc1";
	/**cmcc提供的logo帧*/
	public static final String ROOT_CMCC2_LOGO="cmcc2";
	/**ct(电信)提供的logo帧*/
	public static final String ROOT_CTLOGO="spct";
	/**
	 * 主界面
	 */
	public static final String ROOT_MAIN = "main";
	/**
	 * 主界面UC版
	 */
	public static final String ROOT_MAIN_UC = "mainuc";
	/**
	 * 主界面91版
	 */
	public static final String ROOT_MAIN_91 = "main91";
	/**
	 * 主界面移动版
	 */
	public static final String ROOT_MAIN_CMCC = "maincmcc";
	/**
	 * 主界面DJ版
	 */
	public static final String ROOT_MAIN_DJ = "maindj";
	/**
	 * 设置界面
	 */
	public static final String ROOT_SETTING = "setg";
	/**
	 * 关于界面
	 */
	public static final String ROOT_ABOUT = "abut";
	/**
	 * 退出界面
	 */
	public static final String ROOT_EXIT = "exit";
	/**
	 * 帮助界面
	 */
	public static final String ROOT_HELP = "help";
	/**
	 * 帮助副本层
	 */
	public static final String FRAME_HELPS = "helps";
	/**
	 * 注册登录ID
	 */
	public static final String OUTER_REGISTER="regt";
	/**
	 * 登录帧
	 */
	public static final String OUTER_LOGON="lgon";
	/**
	 * 登录帧uc版
	 */
	public static final String OUTER_LOGON_UC="lgonuc";
	/**
	 * 登录帧91版
	 */
	public static final String OUTER_LOGON_91="lgon91";
	/**
	 * 登录帧DJ版
	 */
	public static final String OUTER_LOGON_DJ="lgondj";
	/**
	 * 游戏主登录帧的修改密码
	 */
	public static final String OUTER_EDIT_PASSWORD = "xgmm";
	/**区服列表*/
	public static final String OUTER_AREALIST="arlt";
	/**未注册提示页*/
	public static final String OUTER_REGFAL="reer";
	/**
	 * 自动收取
	 */
	public static final String RES_ATUO_UP = "auup";		
	/**
	 * 大地图
	 */
	public static final String SCENE_RISK = "risk";
	/**
	 * 战斗页面
	 */
	public static final String SCENE_BATTLE = "batl";

	/**
	 * 加载页面
	 */
	public static final String SCENE_LOAD = "load";
	/**
	 * 角色列表
	 */
	public static final String ROLE_ROLELIST="rllt";
	/**
	 * 管理
	 */
	public static final String ROLE_ROLEINFO="rlif";
	/**
	 *加点
	 */
	public static final String ROLE_ROLEADPOINT="rlpt";//三级界面
	/**
	 * 自由属性分配
	 */
	public static final String ROLE_FREELIST="frlt";
	/**
	 * 自由属性分配提交
	 */
	public static final String ROLE_FREE_CREAT="frcp";
	/**
	 * 使用称号
	 */
	public static final String ROLE_USEOFTITLE = "usch";
	/**
	 * 查看师门
	 */
	public static final String ROLE_VIEWSWANG = "cksw";
	/**
	 * 查看帮派
	 */
	public static final String ROLE_VIEWXGUO = "ckxg";
	/**
	 * 查看装备
	 */
	public static final String ROLE_VIEWROLEEQUP = "ckzb";
	
	/**
	 * 我的宠物（跟随宠物 闪光宠物 观赏宠物 骑乘宠物）
	 */
	public static final String ROLE_WDZP="wdzp";
	
	/**
	 * 查看宠物（查看宠物 骑乘宠物）
	 */
	public static final String ROLE_CKZP="ckzp";
	
	/**
	 * 已菜单的形式来展现玩家系统菜单，比如装备，角色，车位……逐步将其他地方原有的菜单也加入到这个模块。
	 */
	public static final String ROLE_CHECK_MENU = "imenu";
	/**
	 * 技能
	 */
	public static final String ROLE_SKILLS="skll";
	//帮派
	/**创建帮派*/
	public static final String FACTION_GANGCREATE = "crga";
	/**申请帮派*/
	public static final String FACTION_GANGLIST = "sqga";
	
	//首先进入帮派界面
	/**帮派大界面*/
	public static final String FACTION_GANG = "gang";
	/**搜索帮派*/
	public static final String FACTION_SRBP = "srbp";
	/**加入帮派*/
	public static final String FACTION_JYIF ="jyif";
	/**无帮帖框*/
	public static final String FACTION_WPTK ="wptk";
	/**无帮关闭*/
	public static final String FACTION_WPFN ="wpfn";
	
	//帮派二级
	/**帮派任命管理*/
	public static final String FACTION_CHANGEPOST = "cgpt";
	/**帮派任命管理*/
	public static final String FACTION_CHANGEAIM = "cgam";
	/**帮派建设*/
	public static final String FACTION_GANGBUILD = "bpjs";
	/**帮派招收*/
	public static final String FACTION_BANGZBM = "bjbm";
	
	
	/**
	 * 宠物列表
	 */
	public static final String PET_PETLIST="plst";
	/**
	 * 宠物信息
	 */
	public static final String PET_PETINFO="ptif";
	/**
	 * 宠物放生，炼妖，融合
	 */
	public static final String PET_PETZZ="ptzz";
	/**
	 * 宠物分配
	 */
	public static final String PET_PETADDPT="ptadt";
	/**
	 * 宠物融骨
	 */
	public static final String PET_PETREFBONE="ptlg";
	/**
	 * 宠物易容
	 */
	public static final String PET_PETMETAPLASIA="pths";	
	
	/**
	 * 选择宠物
	 */
	public static final String PET_PETSELECTLIST="ptst";
	/**
	 * 观赏宠物
	 */
	public static final String PET_LOOK_INFO_ANDROID = "pcinf";	
	/**
	 * 上缴（DJ版本）
	 */
	public static final String PET_SHANGJIAO = "sjbb";
	/**
	 * 上缴
	 */
	public static final String PET_SHANGJIAO_1 = "sjbb1";
	/**
	 * 妖兽合成
	 */
	public static final String PET_YAOSOUHEC = "yshc";
	/**
	 * 元素催化
	 */
	public static final String PET_YUANXCK = "yxck";
	
	
	/**
	 * 背包
	 */
	public static final String ROLE_PACKAGE = "rlpg";

	/**
	 * 生活技能列表
	 */
	public static final String SKILL_LIFE_LIST="scst";
	/**
	 *生产技能配方列表
	 */
	public static final String SKILL_PRODUCE_LIST="sclt";
	/**
	 *生产配方物品
	 */
	public static final String SKILL_PRODUCE_GOODS="prgd";
	/**
	 *生产技能
	 */
	public static final String SKILL_PRODUCEING="stpr";
	
	/**
	 * 地图采集界面
	 */
	public static final String MAP_PRODUCEING_GATHER="gath";
	/**
	 * 邮件查看页
	 */
	public static final String MAIL_READ_FRAME = "mred";

	/**
	 * gm接收邮件页面
	 */
	public static final String MAIL_GM_SEND = "magm";	
	
	/**浏览好友**/
	public static final String PM_BROWSE="llpm";
	/**我邀请的好友列表**/
	public static final String PM_MAINE="wypm";
	/**我的好友**/
	public static final String PM_WODE="wdpm";

	/**
	 * 好友，仇家，路人
	 */
	public static final String PMH_FRAME = "pmh";

	/**即时聊天*/
	public static final String CHAT_SEND="talk";
	
	/**公共聊天*/
	public static final String CHAT_LOG="clog";
	/** 聊天 私聊 */
	public static final String CHAT_ROLEPRV = "rpri";
	/** 世界 聊天 */
	public static final String CHAT_RADIO_TALK = "rata";
	
	/**npc文字框*/
	public static final String NPC_TASK_SAY="nsay";
	
	/**npc购买装备或道具*/
	public static final String NPC_BUY_NBUY = "nbuy";
	
	/**npc出售装备或道具*/
	public static final String NPC_BUY_NSELL = "nsell";	
	
	/**npc装备打造*/
	public static final String NPC_EQU_QL = "zbql";
	/**npc装备打造*/
	public static final String NPC_EQU_LJ = "zblj";
	/**npc装备打造*/
	public static final String NPC_EQU_XH = "zbxh";
	/**npc装备打造*/
	public static final String NPC_EQU_REP = "zbxl";
	/**npc装备打造*/
	public static final String NPC_EQU_FH = "zbfh";
	
	/**发送邮件*/
	public static final String NPC_SEND_MAIL = "msed";
	/**邮件列表页*/
	public static final String NPC_MAIL_LIST = "mlst";
	/**npc技能学习*/
	public static final String NPC_SKILL_STUDY = "xfxx";
	/**npc活动答题页*/
	public static final String NPC_ACTIVI_ANSWER = "anst";
	/**npc阵法技能学习*/
	public static final String NPC_SKILL_FACT_STUDY = "fcsk";
	/**npc法宝淬炼*/
	public static final String NPC_FABAO_TL = "fbtl";
	/**npc法宝融合*/
	public static final String NPC_FABAO_NH = "fblh";
	
	/**
	 * 任务列表
	 */
	public static final String TASK_TASKLIST = "tklt";
	
	/**
	 * 任务信息
	 */
	public static final String TASK_TASKINFO = "tkif";
	
	/**
	 * 任务交宠/交物品
	 */
	public static final String TASK_PAYPET = "pypt";
	/**
	 * Shares the javadoc above TASK_PAYPET, and its value differs from that one only in the last
	 * letter; both are plain Strings, so the compiler cannot catch a mix-up between them.
	 */
	public static final String TASK_PAYPROP = "pypp";
	
	/**
	 * 任务 领奖
	 */
	public static final String TASK_REWARD = "tkrw";
	
	
	/**任务指引*/
	public static final String TASK_NEXT_ZHIY = "ntif";
	
	/**
	 * 队伍
	 */
	public static final String TEAM_TEAMLIST = "team";
	
	/**
	 *招收弟子
	 */
	public static final String TEAM_ZFXZ = "zfxz";
	
	
	/**
	 * Like every constant here, it is a compile-time String, so Java inlines "frdy" into each
	 * class that reads it; changing the value means recompiling those classes as well.
	 */
	public static final String FRI_FRIENDY = "frdy";
	
	/**摆摊交易**/
	public static final String RELATION_ST = "bsst";
	
	/** 添加店面列表 **/
	public static final String RELATION_TDLB = "tdlb";
	
	/**摊位装束*/
	public static final String RELATION_STALL = "stal";
	/**
	 * @see FrameConstants#RELATION_STALL
	 */
	public static final String RELATION_VIEW_STALL = "vwbt";
	
	/**
	 * 排行榜
	 */
	public static final String PERSONAL_TOP_LIST = "pslt";
	
	/**
	 * 帮派排行榜
	 */
	public static final String GANG_TOP_LIST = "gglt";
	
	/**
	 * 宠物排行榜
	 */
	public static final String PET_TOP_LIST = "petlt";
	/**
	 * 角色保存仓库
	 */
	public static final String DEPOT_SAVE = "sdepot";
	
	/**
	 * 角色取出仓库
	 */
	public static final String DEPOT_OUT = "rdepot";
	
	/**
	 * 其他:宠物
	 */
	public static final String DEPOT_PET = "pdepot";
	
	/**
	 * 商场购买
	 */
	public static final String MALL_BUY = "mbuy";
	
	/**
	 * 金币寄卖
	 */
	public static final String MALL_GOLD_BUSINESS = "jyjy";
	
	/**
	 * 出售金币
	 */
	public static final String MALL_SALE_GOLD = "sgol";
	
	/**
	 * 出售银币
	 */
	public static final String MALL_SALE_SLIVER = "silv";
	
	/**
	 * 购买金币
	 */
	public static final String MALL_BUY_GOLD = "bgol";
	
	/**
	 * 购买银币
	 */
	public static final String MALL_BUY_SLIVER = "bilv";
	
	/**
	 * 我的交易
	 */
	public static final String MALL_MY_BUSINESS = "mbsy";	
	
	/**
	 * 配饰商场购买
	 */
	public static final String MALL_BUY_PSITEM = "psgm";
	
	/**
	 * 配饰商场出售
	 */
	public static final String MALL_SALE_PSITEM = "psmc";
	
	/**
	 * 充值方式
	 */
	public static final String RECHARGE_CZFS="payfs";
	
	/**
	 * 充值列表
	 */
	public static final String RECHARGE_LIST = "paylt";
	
	/**
	 * 充值记录
	 */
	public static final String RECHARGE_RECORD = "payrd";	
	
	/**
	 * 充值输入密码页
	 */
	public static final String RECHARGE_INPUT_PSD = "rech";	
	
	/**
	 *普通活动
	 */
	public static final String ACTIV_ACTILIST = "acti";
	
	/**
	 *活动信息
	 */
	public static final String ACTIV_ACTIINFO = "inff"; 
	
	/**
	 *领取奖励
	 */
	public static final String ACTIV_REWA = "rewa";
	
	/**
	 *寻路选择助手
	 */
	public static final String FIND_WAY = "fnwy";
	
	/**
	 *随机传送
	 */
	public static final String FLY_FLAG_FRAME = "flyg";
	
	
	/**OLTM**/
	public static final String OLTM_FRAME = "oltm";	
	/**世界地图***/
	public static final String WORLD_MAP_FRAME = "wmap";
	/**使用道具*/
	public static final String SOFTR_USEPROP="uspop";
	/**选择NPC*/
	public static final String SOFTR_NPCLIST="npcl";
	/**战斗使用技能*/
	public static final String BATTLE_FRAME_USE_SKIL = "baus";
	/**战斗使用道具*/
	public static final String BATTLE_FRAME_USE_PROP = "baup";
	/**系统设置*/
	public static final String SYSTEM_SET_FRAME = "syse";
	/**
	 * 设置帧-背景选择
	 */
	public static final String ROLE_SET_BGXL = "bgxl";
	/**创建阵容*/
	public static final String BATLLETEM_CREAT = "crarena";
	/**组建阵容*/
	public static final String ROLE_BATTLE_TEAM = "marit";
	/**排列顺序*/
	public static final String ROLE_BATTLE_PRELIST = "prli";
	/**对战情况*/
	public static final String ROLE_BATTLE_AGAINST = "agst";

	/**地图惩罚**/
	public static final String RISK_FRAME_GAM = "gam";
	/**押镖惩罚**/
	public static final String RISK_FRAME_HYD = "hydf";
	/**怪物情况**/
	public static final String RISK_DLJL = "dljl";
	
	/**保护宝宝，锁定装备**/
	public static final String SAFE_ZBSDING = "sdzb";
	/** 解锁装备 **/
	public static final String SAFE_ZBJSUO = "jszb";
	
	/*
	 * 进入界面时, 以下cmd不清除缓存
	 */
	public static final String[] NOCACHE_BEFORE_SCREENS = new String[]{
		ROOT_SPLOGO, 
		ROOT_CMCC_LOGO,
		ROOT_CMCC2_LOGO,
		ROOT_CTLOGO, 
		ROOT_RES_LOAD,
		ROOT_MAIN, 
		ROLE_ROLELIST,
		SCENE_RISK,
		SCENE_BATTLE,
		SCENE_LOAD	};
}
