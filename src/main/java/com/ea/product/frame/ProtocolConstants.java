/*
 * Defines the byte codes of a message protocol as constants in one interface: a set of MODULE_
 * identifiers, two CMDTYPE_ codes, and, for each module, a group of command codes whose prefix
 * matches a MODULE_ name. The groups reuse the same numbers. For example, 1 is ROLE_LIST,
 * MAP_ENTRY, PROP_USE, MAIL_SEND and more, so a command byte names one constant only once its
 * module is known. Interface fields are implicitly public, static and final, and every value here
 * is a compile-time constant. A class that reads one gets the value copied in when it is compiled,
 * so after editing a value, recompile every class that refers to it.
 */
package com.ea.product.frame;

/**
 * Every constant is a byte, so each value must lie in -128..127, and a literal such as 128 would
 * not compile without a cast. Negative codes stay negative when widened to int (-100 stays -100).
 * Read as unsigned with value & 0xFF, the same byte gives 156.
 */
public interface ProtocolConstants
{
  /**
   * Both CMDTYPE values, -100 and -101, sit far below the lowest command code in any group here,
   * which is -17 (ROLE_NOTICE_FB). No module's command value equals either of them, and new
   * command codes should keep that gap.
   */
  public static final byte CMDTYPE_ERROR_MESSAGE = -100;
  public static final byte CMDTYPE_CONFERM = -101;

  /**
   * Module ids run without a break from 0 to 22, with 99 and 101 set apart. A new module needs a
   * byte that no MODULE_ constant in this list already uses.
   */
  public static final byte MODULE_OTHER = 99;
  public static final byte MODULE_RESOURCE = 101;
  /**
   * Zero is a real module id here. A zero-filled or default byte therefore cannot stand for "no
   * module" without colliding with MODULE_LOOP.
   */
  public static final byte MODULE_LOOP = 0;
  public static final byte MODULE_SYSTEM = 1;
  public static final byte MODULE_ROLE = 2;
  public static final byte MODULE_MAP = 3;
  public static final byte MODULE_EQUIPMENT = 4;
  public static final byte MODULE_PROP = 5;
  public static final byte MODULE_SKILL = 6;
  public static final byte MODULE_PACKAGE = 7;
  public static final byte MODULE_TASK = 8;
  public static final byte MODULE_BATTLE = 9;
  public static final byte MODULE_AUCTION = 10;
  public static final byte MODULE_MAIL = 11;
  public static final byte MODULE_FACTION = 12;
  public static final byte MODULE_PET = 13;
  public static final byte MODULE_NPC = 14;
  public static final byte MODULE_CHAT = 15;
  public static final byte MODULE_RELATION = 16;
  public static final byte MODULE_BATTLE_ARENA = 17;
  public static final byte MODULE_FLYPROP = 18;
  public static final byte MODULE_BOOK = 19;
  public static final byte MODULE_RECHARGE = 20;
  public static final byte MODULE_SAFELY = 21;
  public static final byte MODULE_FB = 22;
  
  /**
   * MODULE_OTHER (99) has one command code. Its value 1 is shared with the first code of most
   * other groups, so only the module byte tells them apart.
   */
  public static final byte OTHER_ERRORLOG = 1;
  
  /**
   * Resource codes are 1, 11 and 12 and pair with MODULE_RESOURCE (101), the only module id above
   * 99.
   */
  public static final byte RESOURCE_GROUPVERSION = 1;
  public static final byte RESOURCE_SINGLEGET = 11;
  public static final byte RESOURCE_BATCHGET = 12;

  /**
   * System codes use both signs. -2 and 3 are different bytes (0xFE and 0x03 as unsigned), so the
   * sign is part of the code and must survive any conversion from byte to int.
   */
  public static final byte SYSTEM_SCREEN = -2;
  public static final byte SYSTEM_MAIN_MENU = -3;
  public static final byte SYSTEM_EXIT = -4;
  public static final byte SYSTEM_PUSH = -5;
  public static final byte SYSTEM_ADDRESS = -6;
  public static final byte SYSTEM_SERVER_ASK_CVISIT = -7;
  public static final byte SYSTEM_TOP_TIP = -8;
  public static final byte SYSTEM_LOG_PRINT = -9;
  public static final byte SYSTEM_LOGIN = 3;
  public static final byte SYSTEM_LOGON = 4;
  public static final byte SYSTEM_AREALIST = 5;
  public static final byte SYSTEM_PASSWORD_REP = 6;
  public static final byte SYSTEM_LOGIN_GET = 7;
  public static final byte SYSTEM_ANDROID_GETNP = 8;

  /**
   * ROLE is the largest group, with negative codes from -1 to -17 and positive codes from 1 to 31.
   * ROLE_ATTRIBUTE_BATCH (-2) has the same value as SYSTEM_SCREEN and PACKAGE_LOSE_ITEM, so only
   * MODULE_ROLE (2) separates it from them.
   */
  public static final byte ROLE_ATTRIBUTE = -1;
  public static final byte ROLE_ATTRIBUTE_BATCH = -2;
  public static final byte ROLE_EQUIP = -3;
  public static final byte ROLE_SEVER_SELECT = -4;
  public static final byte ROLE_SUIT_EFFS = -6;
  public static final byte ROLE_UPGRADE_ATTR = -7;
  public static final byte ROLE_GETFUMO_EFFS = -8;
  public static final byte ROLE_REMOVEMO_EFFS = -9;
  public static final byte ROLE_GET_ZF = -10;
  public static final byte ROLE_GET_DISTURB = -11;
  public static final byte ROLE_GET_KEY = -12;
  public static final byte ROLE_BIGUAN_CLOSE = -13;
  public static final byte ROLE_EXECUTE_SCRIPT = -14;
  public static final byte ROLE_SETTING_GET = -15;
  public static final byte ROLE_NOTICE_ONLINE = -16;
  public static final byte ROLE_NOTICE_FB = -17;
  public static final byte ROLE_LIST = 1;
  public static final byte ROLE_CREATE = 2;
  public static final byte ROLE_SELECT = 4;
  public static final byte ROLE_GRADEUP = 5;
  public static final byte ROLE_HANDADD_POINT = 6;
  public static final byte ROLE_FLY_LIST = 8;
  public static final byte ROLE_FLY_SET = 9;
  public static final byte ROLE_FLY_DEL = 10;
  public static final byte ROLE_LOOK = 11;
  public static final byte ROLE_FORGET_LIFESKILL = 12;
  public static final byte ROLE_VIEW_SWANG = 13;
  public static final byte ROLE_EXIT = 14;
  public static final byte ROLE_GETSIMPLEDATA = 15;
  public static final byte ROLE_CH_LIST = 16;
  public static final byte ROLE_CH_USE = 17;
  public static final byte ROLE_VIEW_EFFECT_LIST = 18;
  public static final byte ROLE_GIVEUP_EFFECT = 19;
  public static final byte ROLE_DELL = 20;
  public static final byte ROLE_SET_DISTURB = 21;
  public static final byte ROLE_SET_KEY = 22;
  public static final byte ROLE_SET_BIGUAN = 23;
  public static final byte ROLE_SCRIPT_SEND = 24;
  public static final byte ROLE_SETTING_SET = 25;
  public static final byte ROLE_RENAME = 26;
  public static final byte ROLE_UPLOAD = 27;
  public static final byte ROLE_SHEJIAO_INFOGET = 28;
  public static final byte ROLE_GET_SMALLPIC = 29;
  public static final byte ROLE_SHEJIAO_INFOWITE = 30;
  public static final byte ROLE_USE_FLYFB = 31;

  /**
   * MAP codes include 0 (MAP_SYN_COORDINATE), so in this group a zero command byte is a real code
   * rather than an empty value. MAP_NPC_DEl keeps its mixed-case spelling, and references must
   * match it exactly.
   */
  public static final byte MAP_NPC_DEl = -9;
  public static final byte MAP_BANNER = -8;
  public static final byte MAP_SAMEMAP_SET = -7;
  public static final byte MAP_MONST_GET = -6;
  public static final byte MAP_NPC_MENU = -5;
  public static final byte MAP_BATTLE_RAND = -4;
  public static final byte MAP_CARRY = -1;
  public static final byte MAP_SYN_COORDINATE = 0;
  public static final byte MAP_ENTRY = 1;
  public static final byte MAP_GET_RANGE_PLAYER = 3;
  public static final byte MAP_SEND_FINDW = 4;
  public static final byte MAP_FXQ_CS = 5;
  public static final byte MAP_INFO = 6;
  public static final byte MAP_NPC_LIST = 7;
  public static final byte MAP_GETMAPDATA = 8;

  /**
   * The equipment group runs from -1 to 11. Each value appears only once within the group, and a
   * new equipment code must keep it that way so that a module and command pair maps to a single
   * name.
   */
  public static final byte EQUIPMENT_SETATTR = -1;
  public static final byte EQUIPMENT_LOAD = 1;
  public static final byte EQUIPMENT_UNLOAD = 2;
  public static final byte EQUIPMENT_LOOK = 3;
  public static final byte EQUIPMENT_COMP = 4;
  
  public static final byte EQUIPMENT_QL = 5;
  public static final byte EQUIPMENT_LJ = 6;
  
  public static final byte EQUIPMENT_XH = 7;       //洗花  （品阶装备）
  public static final byte EQUIPMENT_REPE_ONE = 8; //重锻  （品阶装备）
  public static final byte EQUIPMENT_REPE_ALL = 9; //重锻(所有)（品阶装备）
  public static final byte EQUIPMENT_DH = 10;      //点化    (品阶装备)
  public static final byte EQUIPMENT_FH = 11;      //复活    (品阶装备)

  /**
   * Prop codes are 1, 2, 3 and 6. PROP_USE (1) equals EQUIPMENT_LOAD and SKILL_USE, so the module
   * byte is what distinguishes them.
   */
  public static final byte PROP_USE = 1;
  public static final byte PROP_LOOK = 2;
  public static final byte PROP_RISK_USE = 3;
  
  public static final byte PROP_USE_RESTOR=6; //重置   已还原成附近的道具ID  作为拖动道物品位置的操作

  /**
   * FORMULA_STUDY (12) carries no SKILL_ prefix but sits in this run between SKILL_STUDY_XF (11)
   * and SKILL_FACTION_LIST (13). By value it continues the skill codes, and searching by prefix
   * alone will miss it.
   */
  public static final byte SKILL_UPDATE = -1;
  public static final byte SKILL_USE = 1;
  public static final byte SKILL_GET_LIFE_LIST = 2;
  public static final byte SKILL_LIFE_STUDY = 3;
  public static final byte SKILL_FORMULA_TYPE = 4;
  public static final byte SKILL_FORMULA_LIST = 5;
  public static final byte SKILL_FORMULA_LOOK = 6;
  public static final byte SKILL_FORMULA_MAKE = 7;
  public static final byte SKILL_COLLECTION = 8;
  public static final byte SKILL_COLLECTION_FIRM = 9;
  public static final byte SKILL_STUDY_LIST = 10;
  public static final byte SKILL_STUDY_XF = 11;
  public static final byte FORMULA_STUDY = 12;
  public static final byte SKILL_FACTION_LIST = 13;
  public static final byte SKILL_FACTION_STUDY = 14;
  public static final byte SKILL_BACK_GANG = 15;

  /**
   * Package codes run from -3 to -1 and from 1 to 11 with no zero. PACKAGE_GET_ITEM is -1, the
   * same value as SKILL_UPDATE, TASK_STATE and BATTLE_START.
   */
  public static final byte PACKAGE_ORDER_BACK = -3;
  public static final byte PACKAGE_LOSE_ITEM = -2;
  public static final byte PACKAGE_GET_ITEM = -1;
  public static final byte PACKAGE_DROP = 1;
  public static final byte PACKAGE_ORDER = 2;
  public static final byte PACKAGE_ITEM_DEPOT = 3;
  public static final byte PACKAGE_ITEM_REMOVE = 4;
  public static final byte PACKAGE_ITEM_PUT = 5;
  public static final byte PACKAGE_PET_DEPOT = 6;
  public static final byte PACKAGE_PET_REMOVE = 7;
  public static final byte PACKAGE_PET_PUT = 8;
  public static final byte PACKAGE_MONEY_PUT = 9;
  public static final byte PACKAGE_MONEY_REMOVE = 10;
  public static final byte PACKAGE_PICKUP_VIP_ALL = 11;

  /**
   * Task codes are -5 to -1, 1 to 5, and 8 to 10. A new task code must avoid all of these values
   * to stay unique in the group.
   */
  public static final byte TASK_GUIDE_NEXT = -5;
  public static final byte TASK_TEAM_PAY = -4;
  public static final byte TASK_NOTICE_GET = -3;
  public static final byte TASK_DSTSET = -2;
  public static final byte TASK_STATE = -1;
  public static final byte TASK_GET = 1;
  public static final byte TASK_SHARE = 2;
  public static final byte TASK_ABANDON = 3;
  public static final byte TASK_PAY = 4;
  public static final byte TASK_MAP = 5;
  public static final byte TASK_SAY_GET = 8;
  public static final byte TASK_REPLY = 9;
  public static final byte TASK_USE_DAOBIAO = 10;

  /**
   * Battle codes run from -8 to -1 and from 1 to 13. BATTLE_DEFEND (6) and BATTLE_DEFENSE (8) look
   * alike but are different bytes, so code that compares against one will not match the other.
   */
  public static final byte BATTLE_ANGER = -8;
  public static final byte BATTLE_VIEW_SERVEND = -7;
  public static final byte BATTLE_RETURN_BATTLE = -6;
  public static final byte BATTLE_OVERS = -5;
  public static final byte BATTLE_OPERATION_OVER = -4;
  public static final byte BATTLE_SYNCHRONIZED_INF = -3;
  public static final byte BATTLE_ACTION_INF = -2;
  public static final byte BATTLE_START = -1;
  public static final byte BATTLE_SINGLE = 1;
  public static final byte BATTLE_COMMON_ATTACK = 2;
  public static final byte BATTLE_SKILL_ATTACK = 3;
  public static final byte BATTLE_USE_PROP = 4;
  public static final byte BATTLE_CATCH_PET = 5;
  public static final byte BATTLE_DEFEND = 6;
  public static final byte BATTLE_CHANGE_PET = 7;
  public static final byte BATTLE_DEFENSE = 8;
  public static final byte BATTLE_ESCAPE = 9;
  public static final byte BATTLE_PK = 10;
  public static final byte BATTLE_SINGLE_OVER = 11;
  public static final byte BATTLE_VIEW = 12;
  public static final byte BATTLE_VIEW_END = 13;

  /**
   * Auction codes are 1 to 5, one per name, and pair with MODULE_AUCTION (10).
   */
  public static final byte AUCTION_VENDER = 1;
  public static final byte AUCTION_LLPM = 2;
  public static final byte AUCTION_BUY = 3;
  public static final byte AUCTION_MINE = 4;
  public static final byte AUCTION_ESC = 5;

  /**
   * MAIL_UNREAD is the only negative code in the mail group. The positive codes run from 1 to 7.
   */
  public static final byte MAIL_UNREAD = -1;
  public static final byte MAIL_SEND = 1;
  public static final byte MAIL_LIST = 2;
  public static final byte MAIL_READ = 3;
  public static final byte MAIL_DEL_ONE = 4;
  public static final byte MAIL_NOBAG_DEL = 5;
  public static final byte MAIL_BOUNCE = 6;
  public static final byte MAIL_GET = 7;

  /**
   * Faction codes are not all consecutive. After FACTION_BUILDLIST (30) the next value is 33, and
   * the group's only negative value is FACTION_BATTLE_XD (-1).
   */
  public static final byte FACTION_BATTLE_XD = -1;
  public static final byte FACTION_CREATE = 1;
  public static final byte FACTION_DESTROY = 2;
  public static final byte FACTION_ROLELIST = 3;
  public static final byte FACTION_INVITE = 4;
  public static final byte FACTION_JOIN_PERMITED = 5;
  public static final byte FACTION_JOIN_REFUSED = 6;
  public static final byte FACTION_LEAVE = 7;
  public static final byte FACTION_PROMOTION = 8;
  public static final byte FACTION_SEE_MEMBER = 9;
  public static final byte FACTION_STATION_ENTER = 10;
  public static final byte FACTION_FACTION_LIST = 11;
  public static final byte FACTION_FACTION_APPLY = 12;
  public static final byte FACTION_FACTION_LOOK = 13;
  public static final byte FACTION_DEAL_REQ = 14;
  public static final byte FACTION_REQ_LIST = 15;
  public static final byte FACTION_REQ_LIST_CLEAR = 16;
  public static final byte FACTION_FIND_SPEGANG = 17;
  public static final byte FACTION_RW_LIST = 18;
  public static final byte FACTION_RW_CONFIRM = 19;
  public static final byte FACTION_RW_CANCLE = 20;
  public static final byte FACTION_MODIFY_OBJECTIVE = 24;
  public static final byte FACTION_BATTLE_GET_FLAG = 26;
  public static final byte FACTION_BATTLE_GOT_FLAG = 27;
  public static final byte FACTION_UPGRADE = 29;
  public static final byte FACTION_BUILDLIST= 30;

  public static final byte FACTION_BANGZ_ZJ = 33;
  public static final byte FACTION_BANGZ_REGIS = 34;

  /**
   * PET_GETSIMPLEDATA (15) has the same value as ROLE_GETSIMPLEDATA (15), but like-named codes do
   * not always match across groups. PET_ADDPOINT is 1, while ROLE_HANDADD_POINT is 6, so always
   * check the value, not the name.
   */
  public static final byte PET_GET = -1;
  public static final byte PET_LOSE = -2;
  public static final byte PET_ONEATTRIBUTE = -3;
  public static final byte PET_ATTRIBUTE_BATCH = -4;
  public static final byte PET_ATTRIBUTE = -5;
  public static final byte PET_UPGRADE_ATTR = -6;
  public static final byte PET_SET_EQUIP = -7;
  public static final byte PET_ADDSKILL = -8;
  public static final byte PET_DELSKILL = -9;
  public static final byte PET_ADDPOINT = 1;
  public static final byte PET_RENAME = 2;
  public static final byte PET_PET_STATE = 3;
  public static final byte PET_RELEASE = 4;
  public static final byte PET_EQUIP_LOAD = 5;
  public static final byte PET_EQUIP_UNLOAD = 6;
  public static final byte PET_PET_HS = 7;
  public static final byte PET_PET_LG = 8;
  public static final byte PET_PET_LGRANGE = 9;
  public static final byte PET_INFO_LOOK = 10;
  public static final byte PET_GETSIMPLEDATA = 15;
  public static final byte PET_LOCKSKILL = 16;
  public static final byte PET_WASHLING = 17;
  public static final byte PET_SJ = 18;
  public static final byte PET_YAOHUA = 19;
  public static final byte PET_CKYX = 20;

  /**
   * NPC negative codes are declared in the order -6, -5, -2, -4. Declaration order has no effect
   * on a constant's value, and NPC_MENU_DELETE is -4 even though it follows -2.
   */
  public static final byte NPC_SETTASKSTATE = -6;
  public static final byte NPC_ANSWER_ACTIVGET = -5;
  public static final byte NPC_MENU_ADD = -2;
  public static final byte NPC_MENU_DELETE = -4;
  public static final byte NPC_TASK_SCRIPT = 1;
  public static final byte NPC_PACK_GET = 2;
  public static final byte NPC_GENERAL_BUY = 3;
  public static final byte NPC_GENERAL_SALE = 4;
  public static final byte NPC_MENU_SELECT = 5;
  public static final byte NPC_SALL_GOLD_SILVER_LIST = 6;
  public static final byte NPC_BUY_GOLD_SILVER = 7;
  public static final byte NPC_SALL_GOLD_SILVER = 8;
  public static final byte NPC_MALL_LIST = 9;
  public static final byte NPC_MALL_BUY = 10;
  public static final byte NPC_MALL_MY_BUSINESS = 11;
  public static final byte NPC_MALL_MY_REVOKED = 12;
  public static final byte NPC_SHOP_PS_ITEM_LIST = 13;
  public static final byte NPC_BUY_PS_ITEM = 14;
  public static final byte NPC_SALE_PS_ITEM = 15;
  public static final byte NPC_ANSWER_COMIT = 16;
  public static final byte NPC_SALE_PS_ITEM_ALL = 17;
  public static final byte NPC_MALL_BUY_CMCC = 18;

  /**
   * Chat has two codes, -1 and 1. They differ only in sign, so a sign lost in conversion would
   * turn one into the other.
   */
  public static final byte CHAT_BROADCAST = -1;
  public static final byte CHAT_SEND_MESSAGE = 1;

  /**
   * Relation codes run up to 50 (RELATION_CHARM_FLEGG), well within byte range. This group still
   * has room for new codes below 127.
   */
  public static final byte RELATION_TIME_CDOWN = -1;
  public static final byte RELATION_ADD_FRIEND = 1;
  public static final byte RELATION_ADD_BLACKLIST = 2;
  public static final byte RELATION_REQUEST_JOIN_TEAM = 3;
  public static final byte RELATION_INVITE_JOIN_TEAM = 4;
  public static final byte RELATION_INVITE_LEAVE_TEAM = 5;
  public static final byte RELATION_JOIN_PERMITED = 6;
  public static final byte RELATION_JOIN_REFUSED = 7;
  public static final byte RELATION_FRIEND_LIST = 8;
  public static final byte RELATION_DELETE_FRIEND = 9;
  public static final byte RELATION_BLACK_LIST = 10;
  public static final byte RELATION_DELETE_BLACKLIST = 11;
  public static final byte RELATION_ADD_FRIEND_N = 12;
  public static final byte RELATION_ADD_BLACKLIST_N = 13;
  public static final byte RELATION_LOOK_TEAM = 14;
  public static final byte RELATION_FIND_TEAM = 15;
  public static final byte RELATION_APPOINT_LEADER = 16;
  public static final byte RELATION_AWAY_TEAM = 17;
  public static final byte RELATION_INFO_TEAM = 18;
  public static final byte RELATION_RETURN_TEAM = 19;
  public static final byte RELATION_ACTI_LIST = 20;
  public static final byte RELATION_ACTI_MES = 21;
  public static final byte RELATION_AGREE_MARRIAGE = 22;
  public static final byte RELATION_REFUSED_MARRIAGE = 23;
  public static final byte RELATION_AGREE_DIVORCE = 24;
  public static final byte RELATION_REFUSED_DIVORCE = 25;
  public static final byte RELATION_FORCE_DIVORCE = 26;
  public static final byte RELATION_REGISTER = 27;
  public static final byte RELATION_REVOCATIONREG = 28;
  public static final byte RELATION_STLIST = 29;
  public static final byte RELATION_LEAVE_MASTER = 31;
  public static final byte RELATION_EXPEL_MASTER = 32;
  public static final byte RELATION_APPRENTICE_LIST = 33;
  public static final byte RELATION_AGREE_MASTER = 34;
  public static final byte RELATION_REFUSED_MASTER = 35;
  public static final byte RELATION_STALL_REQUEST = 36;
  public static final byte RELATION_STALL_CLOSE = 37;
  public static final byte RELATION_STALL_TRANSACTION = 38;
  public static final byte RELATION_STALL_INFO = 39;
  public static final byte RELATION_ZF_SET = 40;
  public static final byte RELATION_MARRY = 41;
  public static final byte RELATION_DIVORCE = 42;
  public static final byte RELATION_TODAY_TRAD_RECORD = 43;
  public static final byte RELATION_TOP_LIST = 44;
  public static final byte RELATION_TOP_LIST_LOOK = 45;
  public static final byte RELATION_REWARD_LIST = 46;
  public static final byte RELATION_REWARD_GET = 47;
  public static final byte RELATION_HYD_LEST = 48;
  public static final byte RELATION_HYD_LQJL = 49;
  public static final byte RELATION_CHARM_FLEGG = 50;

  /**
   * Battle-arena codes are 1 to 11 and pair with MODULE_BATTLE_ARENA (17), a different module from
   * MODULE_BATTLE (9). BATTLE_ARENA_CREAT (1) and BATTLE_SINGLE (1) share a value across the two
   * groups.
   */
  public static final byte BATTLE_ARENA_CREAT = 1;
  public static final byte BATTLE_ARENA_MINE = 2;
  public static final byte BATTLE_ARENA_INVI = 3;
  public static final byte BATTLE_ARENA_LEAVE = 4;
  public static final byte BATTLE_ARENA_DISSO = 5;
  public static final byte BATTLE_ARENA_UPLEAD = 6;
  public static final byte BATTLE_ARENA_QUALILIST = 7;
  public static final byte BATTLE_ARENA_AGAINST = 8;
  public static final byte BATTLE_ARENA_ACCEPT = 9;
  public static final byte BATTLE_ARENA_ELTEAM = 10;
  public static final byte BATTLE_ARENA_TEAMVIEW = 11;
  
  
  /**
   * FB codes pair with MODULE_FB (22), the highest id in the contiguous module run.
   * FB_CHANGE_ATTRIBUTE (-1) is the group's only negative code.
   */
  public static final byte FB_CHANGE_ATTRIBUTE = -1;
  public static final byte FB_INFO_LOOK = 1;
  public static final byte FB_LOAD = 2;
  public static final byte FB_UNLOAD = 3;
  public static final byte FB_TL = 4;
  public static final byte FB_NH = 5;
  


  //充值
  public static final byte RECHARGE_CARD_LIST = 1;
  /**
   * Recharge codes pair with MODULE_RECHARGE (20). RECHARGE_CARD_LIST is 1, and the values
   * continue to 4, then 6 and 7.
   */
  public static final byte RECHARGE_MONEY = 2;
  public static final byte RECHARGE_INTEGRAL = 3;
  public static final byte RECHARGE_LOG = 4;
  public static final byte RECHARGE_SMS_GET = 6;
  public static final byte RECHARGE_UNIONPAY_GET = 7;
  
  
  
  //安全
  public static final byte SAFELY_EQUPET_LOCK = 1;//宠物装备加锁
  /**
   * Safely codes are 1 to 3 and pair with MODULE_SAFELY (21). Together with RECHARGE these are the
   * last groups declared, and no further constants follow.
   */
  public static final byte SAFELY_EQUPET_SEACH = 2;//宠物装备锁查询
  public static final byte SAFELY_EQUPET_UNLOCK = 3;//宠物装备解锁


}
