/*
 * Holds a world-map player: parses its data from a stream and builds a DCharacter whose animation
 * chips are resolved from job, sex and equipment indices. The model is swapped for a morph model
 * when "fbxx" is set and not a fabao tag, and a flight effect is added when "flyf" is set. The
 * static player field is the local player, set by initController. Many methods read that field
 * instead of this, so pets, bags, fabao and encounter checks always refer to the local player. The
 * class also keeps bit-flag state, learned and fabao skills, task tables, guide-task order,
 * production skills, worn equipment, pets and package working copies, answers script messages, and
 * paints the name, shadow, stall and battle icons.
 */
package com.ea.product.world;

import com.ea.engine.game._2d2.DCharacter;
import com.ea.engine.model.AnimationModel;
import com.ea.engine.model.ImageModel;
import com.ea.engine.model.M;
import com.ea.engine.script.ScriptActionHandler;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.worker.WorkerPool;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.product.MainMIDlet;
import com.ea.product.frame.BattleFrame;
import com.ea.product.frame.RiskFrame;
import com.ea.product.frame.RoleFrame;
import com.ea.product.module.Config;
import com.ea.product.module.Effect;
import com.ea.product.module.Group;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.module.Module;
import com.ea.product.module.Task;
import com.ea.util.Log;
import com.ea.util.graphics.GraphicsUtil;
import com.ea.util.structure.LinkedHashtable;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;
import com.ea.util.text.StringUtil;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player extends Entity implements ScriptActionHandler {
    /**
     * Each entry is a resource-name prefix. The job and sex parts follow the same form
     * getGroupChipName builds: for example, "rly_" + job + "_" + sex + "_" yields "rly_sn_m_" for
     * job "sn" and sex "m".
     */
    public static final String AVATAR_CACHE[] = new String[] {
            // 人物头像
            "rlt_m_", "rlt_f_",
            // 人物衣服
            "rly_sn_m_", "rly_sn_f_", "rly_ty_m_", "rly_ty_f_", "rly_wj_m_", "rly_wj_f_", "rly_ym_m_", "rly_ym_f_",
            // 人物武器
            "rlw_sn_m_", "rlw_sn_f_", "rlw_ty_m_", "rlw_ty_f_", "rlw_wj_m_", "rlw_wj_f_", "rlw_ym_m_", "rlw_ym_f_",
            // 人物特技
            "fx_" };

    /**
     * Sizes both packgs and packgsClone, so valid package ids run from 0 to 3.
     */
    public static final int PACKAGE_NUM = 4;// 包裹数目

    // 战斗状态
    public static final int BATTLE_COUNT = 3;// 可随机的战斗状态数

    /**
     * Starts at 4, but initController replaces it with BATTLE_COUNT (3) through setRand, which
     * also forwards the value to the character's enemy rate.
     */
    private int player_battle_rand = 4;// 战斗状态的随机率
    /**
     * Action-state codes used by isAnimState and setBattState. Codes 0 to 5 map directly to
     * DCharacter action numbers, while the fly and dead codes are handled specially.
     */
    public static final int BATT_FLY = 6;// 飞行战斗
    public static final int BATT_HEAD = 7;// 普通头像
    public static final int BATT_DEAD = 8;// 死亡

    public static final int PET_MAX_NUM = 8;// 玩家最多可以带的宠物数目
    public static final int PET_DEPOT_MAXNUM = 8;// 宠物仓库最多放的宠物数目

    // 人物状态
    private short state;// 自己的状态
    /**
     * Each state constant is one bit of the short state, tested with (state & FLAG) == FLAG, so
     * several can hold at once; for example, 0x0024 means battle plus VIP.
     */
    public static final short STATE_OFFLINE = 0x0001; // 离线
    public static final short STATE_AWAY = 0x0002; // 暂离
    public static final short STATE_BATTLE = 0x0004; // 战斗
    public static final short STATE_STALL = 0x0008; // 摆摊
    public static final short STATE_FLAY = 0x0010;// 飞行
    public static final short STATE_VIP = 0x0020;// Vip贵族
    public static final short STATE_BLACKNAME = 0x0040;// 黑名单

    // 法宝
    public static final String FABAO_TAG = "fabao_";
    /**
     * updateFboMt sets this to the non-empty fbxx value and resets it to "" when the fabao branch
     * restores the normal model.
     */
    public String fab_morph = "";

    /**
     * Assigned only by initController. Many methods here dereference it without a null check, so
     * they need initController to have run first.
     */
    public static Player player;
    /**
     * Filled once by getCharacterHead and reused afterwards; it is never reloaded while non-null.
     */
    public Image headImage;

    /**
     * Read only through the local player in paintSelf, where it turns on the gauge bar drawn from
     * the "gauge" module.
     */
    public boolean drawCollBar = false;// 画采集进度条

    /**
     * The isclose, iszdxl and iszdbz flags are stored as bytes; only the value 1 counts as on, and
     * any other byte counts as off.
     */
    private byte isclose;

    private byte iszdxl;// 自动修炼

    private byte iszdbz;// 自动遍路

    public boolean isClose() {
        return isclose == 1;
    }

    public boolean isZdxl() {
        return iszdxl == 1;
    }

    public boolean isZdbz() {
        return iszdbz == 1;
    }

    public void setClose(byte close) {
        isclose = close;
    }

    public void setZdxl(byte zdxl) {
        iszdxl = zdxl;
    }

    public void setZdbz(byte zdbz) {
        iszdbz = zdbz;
    }

    // 是否处于闭关直接修炼状态
    public static boolean isCloseAndXl() {
        // True only when a local player exists and both its close flag and its zdxl flag equal 1.
        if (player != null && player.isClose() && player.isZdxl()) {
            return true;
        }
        return false;
    }

    /**
     * Creates an empty DCharacter; the stream constructors fill data and animation afterwards.
     */
    public Player() {
        super();
        character = new DCharacter();
        drawCollBar = false;
    }

    /**
     * Any exception from init or initCharacter is logged with the name and swallowed, so the
     * caller still gets an object that may be only partly built.
     */
    public Player(DataInputStream dis, String tag) {
        this();
        try {
            init(dis, tag);
            initCharacter();
        } catch (Exception e) {
            Log.error("Player<init> " + getName(), e);
        }
    }

    private boolean isBattle = false;
    private AnimationModel playerSrcAni;

    /**
     * Battle variant: exceptions from init are not caught here.
     */
    public Player(DataInputStream dis, String tag, boolean isBatt) {
        this();
        init(dis, tag);
        // isBattle must be set before the character is built, because getGroupChipName keeps
        // unrecognised chips only when isBattle is true.
        isBattle = isBatt;
        // A morphed player starts with the morph model named by fbxx instead of the normal job and
        // sex model.
        if (isBianshen()) {
            intBsChar(getString("fbxx"));
        } else {
            initCharacter();
        }
    }

    /**
     * Builds the model from "rl_" + job + "_" + sex + ".anmt", uses a clone of it, registers this
     * as character listener, then fills chip images through updataCharacter. Failures, including a
     * missing resource, are only logged.
     */
    public void initCharacter() {
        if(character == null) return;
        try {
            character.setName(getName());
            AnimationModel model = (AnimationModel) M.instance.getClientResource("rl_"
                + creature.getJob() + "_" + creature.getSex() + ".anmt");
            character.setAnimationModel((AnimationModel) model.clone(null, true));
            character.setCharacterListener(this);
            updataCharacter();// 同人物
        } catch (Exception e) {
            Log.error("Player.initCharacter " + getName(), e);
        }
    }

    /**
     * The file name depends on the platform. Android uses "ui_" + job + sex, so job "sn" and sex
     * "m" give "ui_snm.cpng"; other platforms use "rlt_" + sex + "_" + head.
     */
    public void getCharacterHead() {
        if (headImage == null) {
            StringBuffer sb = new StringBuffer();
            if (MainMIDlet.isAndroid()) {
                sb.append("ui_").append(creature.getJob()).append(creature.getSex()).append(".cpng");
            } else {
                sb.append("rlt_").append(creature.getSex()).append("_").append(creature.getString("head")).append(
                    ".cpng");
            }
            headImage = M.instance.getClientResource(sb.toString()).getImage();
        }
    }
    
    /*
     * 刷新人物动画的各部件图片
     */
    public void updataCharacter() {
        // Does nothing when the character has no model; otherwise every chip image is re-resolved
        // from the current job, sex and equipment.
        if (character.getAnimationModel() != null) {
            character.getAnimationModel().setImages(getCharacterImages());
        }
    }

    /**
     * Holds the last fbxx value seen by updateFabo.
     */
    public String oldFb = "";
    /**
     * Non-null only while flying; paintSelf draws and advances it after the shadow.
     */
    private AnimationModel fxani;// 飞行效果

    /*
     * 更新法宝
     */
    public void updateFabo() {
        // Records fbxx in oldFb and refreshes the chip images; the fabao chip itself is chosen by
        // getGroupChipName from fbxx.
        try {
            String chipName = creature.getString("fbxx");
            oldFb = chipName;
            if ("".equals(chipName)) {
                chipName = null;
            }
            updataCharacter();// 同人物
        } catch (Exception e) {
            Log.error("updateFabo", e);
        }
    }

    /**
     * Loads "mt_" + chipName + ".anmt" from the group resources, passing true when this is not the
     * local player, and switches to a clone of it.
     */
    private void intBsChar(String chipName) {
        AnimationModel tempFx = (AnimationModel) M.instance.getGroupResource("mt_", chipName
            + ".anmt", this != player);
        AnimationModel mt_ani = (AnimationModel) tempFx.clone(null);
        // Only the first morph saves the original model, so chained morphs still restore the
        // pre-morph model later.
        if (playerSrcAni == null) {
            playerSrcAni = getAnimationModel();
        }
        setAnimationModel(mt_ani);
        getCharacter().setDefaultDire((byte) 8);
    }

    /**
     * An empty fbxx or a fabao_ tag restores the saved original model and faces direction 4; any
     * other value morphs through intBsChar.
     */
    public void updateFboMt() {
        try {
            String chipName = "";
            if ("".equals(creature.getString("fbxx"))) {
                chipName = null;
            } else {
                chipName = creature.getString("fbxx");
                fab_morph = chipName;
            }

            // 变身飞行
            boolean isFly = isAnimState(BATT_FLY);
            if (isFly) {
                setBattState(0);
            }

            // 法宝变身
            if (chipName == null || chipName.startsWith(FABAO_TAG)) {
                if (playerSrcAni != null) {
                    setAnimationModel(playerSrcAni);
                }
                updataCharacter();// 同人物
                getCharacter().setDefaultDire((byte) 4);
                playerSrcAni = null;
                fab_morph = "";
            } else {
                intBsChar(chipName);
            }

            // 变身飞行恢复
            if (isFly) {
                setBattState(BATT_FLY);
            }
        } catch (Exception e) {
            Log.error("updateFboMt", e);
        }
    }

    /**
     * Examples: "" gives false, "fabao_3" gives false, and any other non-empty fbxx gives true.
     */
    public boolean isBianshen() {
        String fabo = getString("fbxx");
        if (!"".equals(fabo) && !fabo.startsWith(Player.FABAO_TAG)) {
            return true;
        }
        return false;
    }

    /*
     * 更新飞行特效,先变身后飞
     */
    public void updateFlyx() {
        // A non-empty flyf loads "fx_" + flyf as the flight effect, raises the move speed to 8 and
        // enters the fly state. An empty flyf lands the character, but only if it is currently
        // flying.
        String chipName = "";
        if ("".equals(creature.getString("flyf"))) {
            chipName = null;
        } else {
            chipName = creature.getString("flyf");
        }
        if (chipName != null) {// 添加飞行
            AnimationModel tempFx = (AnimationModel) M.instance.getGroupResource("fx_", chipName
                + ".anmt", this != player);
            fxani = (AnimationModel) tempFx.clone(null);
            getCharacter().setMoveSpeed(8, 8);
            setBattState(BATT_FLY);
        } else {// 移除飞行
            if (isAnimState(BATT_FLY)) {
                int canmovx = 0;
                int canmovy = 0;
                // If the landing tile is blocked, the loops below search for a walkable tile. They
                // scan columns from startx downward, and in each column rows starty upward then
                // downward, each up to 30 steps. If that finds nothing, they scan columns from
                // startx upward. The first hit wins. For example, with start (50,20) the first
                // pass checks columns 50 to 21, rows 20 to 49, then rows 20 to 1.
                boolean canmove = RiskScene.risk.getBoard().canTileMove(getCharacter().getCol(),
                    getCharacter().getRow());
                if (!canmove) {
                    int startx = getCharacter().getCol();
                    int starty = getCharacter().getRow();
                    int n = startx - 30 > 0 ? startx - 30 : 0;
                    for (int i = startx; i > n; i--) {
                        int m = starty + 30;
                        for (int j = starty; j < m; j++) {
                            canmove = RiskScene.risk.getBoard().canTileMove(i, j);
                            if (canmove) {
                                canmovx = i;
                                canmovy = j;
                                break;
                            }
                        }
                        if (canmove) {
                            break;
                        }
                        int m1 = starty - 30 > 0 ? starty - 30 : 0;
                        for (int j = starty; j > m1; j--) {
                            canmove = RiskScene.risk.getBoard().canTileMove(i, j);
                            if (canmove) {
                                canmovx = i;
                                canmovy = j;
                                break;
                            }
                        }
                        if (canmove) {
                            break;
                        }
                    }

                    if (!canmove) {
                        int n1 = startx + 30;
                        for (int i = startx; i < n1; i++) {
                            int m = starty + 30;
                            for (int j = starty; j < m; j++) {
                                canmove = RiskScene.risk.getBoard().canTileMove(i, j);
                                if (canmove) {
                                    canmovx = i;
                                    canmovy = j;
                                    break;
                                }
                            }
                            if (canmove) {
                                break;
                            }
                            int m1 = starty - 30 > 0 ? starty - 30 : 0;
                            for (int j = starty; j > m1; j--) {
                                canmove = RiskScene.risk.getBoard().canTileMove(i, j);
                                if (canmove) {
                                    canmovx = i;
                                    canmovy = j;
                                    break;
                                }
                            }
                            if (canmove) {
                                break;
                            }
                        }
                    }

                    // If no walkable tile was found, the character keeps its position; otherwise
                    // it is moved and the board paint buffer is reset so the move shows.
                    if (canmove) {
                        getCharacter().setTilePosition(canmovx, canmovy);
                        RiskScene.risk.getBoard().resetPaintBuffer();
                    }
                }
                // Drops the effect and restores the normal move speed of 6 before leaving the fly
                // state.
                fxani = null;
                getCharacter().setMoveSpeed(6, 6);
                setBattState(0);
            }
        }
    }

    /**
     * 获得角色图片
     */
    private ImageModel[] getCharacterImages() {
        // The result has the same length and order as the model's chips_name, so setImages can
        // match by index. Group chips come from group resources and others from client resources,
        // and a null chip name leaves its slot null.
        String[] chips_name = character.getAnimationModel().data.chips_name;
        ImageModel[] images = new ImageModel[chips_name.length];
        for (int i = 0, m = chips_name.length; i < m; i++) {
            String groupName = null;
            String chipName = chips_name[i];
            String[] groupChipName = this.getGroupChipName(chipName);
            groupName = groupChipName[0];
            chipName = groupChipName[1];
            if (chipName != null) {
                if (groupName != null) {
                    images[i] = (ImageModel) M.instance.getGroupResource(groupName, chipName
                        + ".cpng", this != player);
                } else {
                    images[i] = (ImageModel) M.instance.getClientResource(chipName
                        + ".cpng");
                }
            } else {
                images[i] = null;
            }
        }
        return images;
    }

    /**
     * 化身模型(角色/装备)，定义所属group,和当前的图片
     */
    private String[] getGroupChipName(String tag) {
        // Maps a chip tag to {group, chip}. For example, a tag starting "rly" with job "sn", sex
        // "m" and cloth index 2 gives group "rly_sn_m_" and chip "rly_sn_m_2". The weapon chip is
        // the weapon index itself, or group + "00" when it is empty. "fx_" tags keep their name
        // with a null group, so they load as client resources.
        String groupName = null;
        String chipName = tag;
        if (chipName.startsWith("rlt")) {// 头像
            groupName = "rlt_" + creature.getSex() + "_";
            chipName = groupName + creature.getHeadIndex();
        } else if (chipName.startsWith("rly")) {// 衣服
            groupName = "rly_" + creature.getJob() + "_" + creature.getSex() + "_";
            chipName = groupName + creature.getClotIndex();
        } else if (chipName.startsWith("rlw")) {// 武器
            groupName = "rlw_" + creature.getJob() + "_" + creature.getSex() + "_";

            if ("".equals(creature.getWeaIndex())) {
                chipName = groupName + "00";
            } else {
                chipName = creature.getWeaIndex();
            }
        } else if (chipName.startsWith("fx_")) { // 特效

        } else if (chipName.startsWith("sin_")) { // 称号
            chipName = "".equals(creature.getString("shin")) ? null : creature.getString("shin");
        } else if (chipName.startsWith(FABAO_TAG)) { // 法宝
            String fabo = creature.getString("fbxx");
            if (!fabo.startsWith(FABAO_TAG)) {
                chipName = null;
            } else {
                chipName = fabo;
            }
        } else { // 其他
            // Other chips are hidden (null) outside battle, except the one literal skill chip,
            // which is always kept.
            if (!chipName.equals("skil_youminghuo") && !isBattle) {
                chipName = null;
            }
        }
        return new String[] { groupName, chipName };
    }

    /*
     * 移除地图
     */
    public void removeFromBorad() {
        // After the board removal, unmarks the group images for head, clothes and weapon. "fx"
        // yields a null group, so it is skipped.
        super.removeFromBorad();
        String[] cleanGroupRescources = new String[] { "rlt", "rly", "rlw", "fx" };
        for (int i = 0, m = cleanGroupRescources.length; i < m; i++) {
            String[] groupChipName = this.getGroupChipName(cleanGroupRescources[i]);
            String groupName = groupChipName[0];
            String chipName = groupChipName[1];
            if (groupName != null && chipName != null) {
                M.instance.removeMarkGroupResource(groupName, chipName + ".cpng");
            }
        }
    }

    /**
     * Makes this instance the local player, which methods reading the static field depend on, and
     * sets its encounter rate to BATTLE_COUNT.
     */
    public void initController() {
        setRand(Player.BATTLE_COUNT);
        player = this;
    }

    /**
     * 设置战斗中的随机值
     * 
     * @param rand
     *            可遇敌的战斗状态数
     */
    public void setRand(int rand) {
        player_battle_rand = rand;
        getCharacter().setEnemyRate(player_battle_rand);
    }

    /*
     * 设置自身的状态
     */
    public void setState(short state) {
        // Replaces all flags at once rather than merging them. When this is the local player and
        // the VIP bit is set while screen "rlpg" is shown, widget "pag3" is enabled. Moving from
        // not-stalling to stalling resets the action state to 0, which also lands a flying
        // character.
        boolean oldStall = isStall();
        this.state = state;
        if (player.getId() == getId() && isVip()) {
            Screen screen = UI.getCurrentScreen();
            if ("rlpg".equals(screen.name)) {
                ((ListItem) screen.getWidget("pag3")).setEnabled(true);
            }
        }

        // 摆摊状态恢复
        if (!oldStall && isStall()) {
            setBattState(0);
        }
    }

    /**
     * 取得在线状态
     * 
     * @return true离线 false在线
     */
    public boolean isOffline() {
        // All flag getters below test a single bit, so other bits never affect the result.
        return (this.state & STATE_OFFLINE) == STATE_OFFLINE;
    }

    /**
     * 取得暂离状态
     * 
     * @return true暂离 false悬挂
     */
    public boolean isAway() {
        return (this.state & STATE_AWAY) == STATE_AWAY;
    }

    /**
     * 取得战斗状态
     * 
     * @return true战斗状态 false非战斗状态
     */
    public boolean inBattle() {
        return (this.state & STATE_BATTLE) == STATE_BATTLE;
    }

    public void setBattleOver() {
        // Clears bit 4, the same bit as STATE_BATTLE, and leaves the other flags unchanged.
        this.state &= ~(4);
    }

    /**
     * 取得摆摊状态
     * 
     * @return true摆摊状态 false非摆摊状态
     */
    public boolean isStall() {
        return (state & STATE_STALL) == STATE_STALL;
    }

    public boolean isFly() {
        return (state & STATE_FLAY) == STATE_FLAY;
    }

    public boolean isVip() {
        return (state & STATE_VIP) == STATE_VIP;
    }

    public boolean isBlackName() {
        return (state & STATE_BLACKNAME) == STATE_BLACKNAME;
    }

    /*
     * 玩家属性
     */
    public static final String[] grade_attribute = new String[] { "grade", "qiane", "exp", "mxexp", "hp", "maxhp",
        "mp", "maxmp", "strth", "sprit", "habit", "endur", "agil", "wlgj", "fsgj", "wlfy", "fsfy", "wlbj", "fsbj",
        "sd", "mz", "sb", "fk" };

    /*
     * 升级时更新属性
     */
    public void upGrade(Protocol pt) {
        // Reads one value per name in grade_attribute order, so that order must match the order of
        // fields in the protocol stream.
        for (int i = 0; i < grade_attribute.length; i++) {
            set(grade_attribute[i], pt.getInputStream());
        }
    }

    /*
     * 玩家所有技能数据,动态释放
     */
    public LinkedHashtable studySkill;
    /**
     * studySkill is looked up by Integer skill id, while fbskill is looked up by skill name and
     * also scanned by id.
     */
    public LinkedHashtable fbskill;

    public void initSkillData() {
        studySkill = new LinkedHashtable();
    }

    public LinkedHashtable getSkillShow() {
        // Returns a fresh table of clones keyed by Integer id. It includes learned skills whose
        // caus is non-zero and whose zylx is neither "huic" nor "bdjn". If the local player wears
        // a fabao, it adds fabao skills that are not "bdjn" and whose grade does not exceed the
        // fabao level; with level 5, a grade-6 skill is skipped. A later skill with the same id
        // overwrites an earlier one.
        LinkedHashtable link = new LinkedHashtable();
        Item skil;
        int n = studySkill.size();
        for (int i = 0; i < n; i++) {
            skil = (Item) studySkill.elementAt(i);
            byte canus = skil.getByte("caus");
            String zylx = skil.getString("zylx");
            if (canus != 0 && !"huic".equals(zylx) && !"bdjn".equals(zylx)) {
                link.put(new Integer(skil.getId()), skil.clone(null));
            }
        }
        Item itemfb = player.getFbItem();
        if (null == itemfb || itemfb.isNull()) {
            return link;
        }
        int fblevel = itemfb.getInt("level");
        n = fbskill.size();
        for (int i = 0; i < n; i++) {
            skil = (Item) fbskill.elementAt(i);
            short skilGrade = skil.getShort("grade");
            String zylx = skil.getString("zylx");
            if ("bdjn".equals(zylx) || skilGrade > fblevel) {
                continue;
            }
            link.put(new Integer(skil.getId()), skil.clone(null));
        }
        return link;
    }

    /*
     * 变身可用技能
     */
    public void initSingleBSkill() {
        // For each usable "bdjn" skill whose kyx is neither "nbat" nor "none", every effect is
        // cloned and appended to bdSkilEffect. Nothing in this method clears the list first.
        int n = studySkill.size();
        for (int i = 0; i < n; i++) {
            Item skil = (Item) studySkill.elementAt(i);
            String zylx = skil.getString("zylx");
            String kyx = skil.getString("kyx");
            byte canus = skil.getByte("caus");
            if (canus != 0 && "bdjn".equals(zylx) && !"nbat".equals(kyx) && !"none".equals(kyx)) {
                LinkedList effectList = skil.getItemEffectrs();
                for (LinkedListItem item = effectList.getFirst(); item != null; item = item.getNext()) {
                    Effect eTemp = (Effect) item;
                    String type = eTemp.getString("type");
                    Effect clone = (Effect) eTemp.clone(null);
                    // For the one skill matched by this literal name, its "zj" effect gets its cd
                    // value from the skill's "bound".
                    if (skil.getName().equals("Quỷ đạo vô thường") && type.equals("zj")) {
                        clone.set("cd", skil.getInt("bound"));
                    }
                    bdSkilEffect.addElement(clone);
                }
            }
        }
    }

    /*
     * 获得主心法名称
     */
    public Object[][] xf_stru;
    public int[][] xf_skilid;

    public String getXinfaName(String xfs) {
        // "xf3" gives id 3 and returns the configured name followed by the Integer in brackets,
        // e.g. "Name(5)". Only "xf0" gets the main-xinfa label in front.
        String xinfId = xfs.substring(2);
        StringBuffer sb = new StringBuffer();
        if ("0".equals(xinfId)) {
            sb.append("Tâm pháp chính::");
        }
        int id = Integer.parseInt(xinfId);
        sb.append(Config.xinfName((String) xf_stru[id][0])).append("(").append((Integer) xf_stru[id][1]).append(")");
        return sb.toString();
    }

    /*
     * sk + 心法序号 + 技能序号
     */
    public Item getSkillItem(String skl) {
        // "sk21" gives xinfa 2 and skill 1. An index past that xinfa's row returns an empty Item;
        // otherwise the id is looked up in studySkill, which yields null if that skill is not
        // learned.
        int xinfu_index = Integer.parseInt(skl.substring(2, 3));
        int ski_index = Integer.parseInt(skl.substring(3));

        if (ski_index >= xf_skilid[xinfu_index].length) {
            return new Item();
        }
        int id = xf_skilid[xinfu_index][ski_index];

        return (Item) studySkill.get(new Integer(id));
    }

    public Item getFbSkillByName(String name) {
        if (fbskill.containsKey(name))
            return (Item) fbskill.get(name);
        else
            return new Item();
    }

    public void initFbSkillData() {
        fbskill = new LinkedHashtable();
    }

    public Item getFbSkillById(int id) {
        // Linear scan over fbskill; returns null when no entry has that id.
        int n = fbskill.size();
        for (int i = 0; i < n; i++) {
            Item skil = (Item) fbskill.elementAt(i);
            if (skil.getId() == id) {
                return skil;
            }
        }

        return null;
    }

    public Item getFbItem() {
        // Always reads the local player's fabao slot. When nothing is worn, getWearEquip returns
        // an empty placeholder, which callers detect with isNull.
        return player.getWearEquip(Config.equpPos("fb"));
    }

    /*
     * 任务
     */
    public LinkedHashtable receiveTaskHash = new LinkedHashtable();
    public LinkedHashtable canAcceptTaskHash = new LinkedHashtable();

    public void addTask(Task task) {
        // A task with an id already present replaces the stored one in the chosen table.
        if (null == task || task.isNull()) {
            return;
        }
        int taskId = task.getInt("id");
        String taskState = task.getString("state");
        if ("none".equals(taskState)) {
            canAcceptTaskHash.put(new Integer(taskId), task);
        } else {
            receiveTaskHash.put(new Integer(taskId), task);
        }
    }

    /**
     * The table is chosen from the task's current state, so the state must match the one it had
     * when added; otherwise the other table is searched and nothing is removed.
     */
    public void removeTask(Task task) {
        if (null == task || task.isNull()) {
            return;
        }
        int taskId = task.getInt("id");
        String taskState = task.getString("state");
        if ("none".equals(taskState)) {
            canAcceptTaskHash.remove(new Integer(taskId));
        } else {
            receiveTaskHash.remove(new Integer(taskId));
        }
    }

    /**
     * Removes from the first table that holds the id, checking the can-accept table first.
     */
    public void removeTask(int id) {
        Integer taskId = new Integer(id);
        if (canAcceptTaskHash.containsKey(taskId)) {
            canAcceptTaskHash.remove(taskId);
        } else if (receiveTaskHash.containsKey(taskId)) {
            receiveTaskHash.remove(taskId);
        }
    }

    public void removeAllTask() {
        receiveTaskHash.clear();
        canAcceptTaskHash.clear();
        taskGuideVec.removeAllElements();
    }

    /**
     * When the same id exists in both tables, the received task is returned.
     */
    public Task getTask(int taskId) {
        Integer taskkey = new Integer(taskId);
        if (receiveTaskHash.containsKey(taskkey)) {
            return (Task) receiveTaskHash.get(taskkey);
        } else if (canAcceptTaskHash.containsKey(taskkey)) {
            return (Task) canAcceptTaskHash.get(taskkey);
        }
        return null;
    }

    /**
     * Guide list order matters: addSpecialGuideTask regroups it, and index-based insert and set
     * act on this order.
     */
    public Vector taskGuideVec = new Vector(2, 2);

    public void addGuideTask(Task task) {
        if (null == task) {
            return;
        }
        taskGuideVec.addElement(task);
    }

    /**
     * An index at or past the end appends; a negative index or a null task is ignored.
     */
    public void insertGuideTask(Task task, int idx) {
        if (null == task || idx < 0) {
            return;
        }
        if (idx >= taskGuideVec.size()) {
            this.addGuideTask(task);
        } else {
            taskGuideVec.insertElementAt(task, idx);
        }
    }

    public void setGuideTask(Task task, int idx) {
        if (null == task || idx < 0 || idx >= taskGuideVec.size()) {
            return;
        }

        taskGuideVec.setElementAt(task, idx);
    }

    public void removeGuideTask(Task task) {
        if (null == task) {
            return;
        }
        taskGuideVec.removeElement(task);
    }

    /**
     * Every entry with the id is removed, not only the first.
     */
    public void removeGuideTask(int id) {
        int size = taskGuideVec.size();
        // 从后往前遍历,删除后下标仍然有效
        for (int i = size - 1; i >= 0; i--) {
            Task task = (Task) taskGuideVec.elementAt(i);
            if (task.getId() == id) {
                taskGuideVec.removeElementAt(i);
            }
        }
    }

    /**
     * Replaces the entry with the same id in place, or appends the task, then regroups the whole
     * list. Main-line ("zx") tasks come first, then "fin", then "nfin", then all others, and each
     * group keeps its previous relative order. For example, [fin A, zx B, nfin C] becomes [B, A,
     * C]. The method returns true for every non-null task.
     */
    public boolean addSpecialGuideTask(Task task) {

        if (null == task) {
            return false;
        }
        boolean changeObj = false;
        int taskId = task.getId();
        int size = taskGuideVec.size();
        for (int i = 0; i < size; i++) {
            Task tempTask = (Task) taskGuideVec.elementAt(i);
            if (tempTask.getId() == taskId) {
                setGuideTask(task, i);
                changeObj = true;
                break;
            }
        }

        if (!changeObj) {
            addGuideTask(task);
        }

        Vector mainTask = new Vector();
        Vector kjfTask = new Vector();
        Vector yjTask = new Vector();
        Vector kjTask = new Vector();
        size = taskGuideVec.size();
        for (int i = 0; i < size; i++) {
            Task tempTask = (Task) taskGuideVec.elementAt(i);
            if ("zx".equals(tempTask.getTaskZhuzhiType())) {
                // 主线
                mainTask.addElement(tempTask);
            } else {
                // 非主线
                String taskState = tempTask.getState();
                if ("fin".equals(taskState)) {
                    // 可接返任务
                    kjfTask.addElement(tempTask);
                } else if ("nfin".equals(taskState)) {
                    // 已接未完成
                    yjTask.addElement(tempTask);
                } else {
                    // 当接
                    kjTask.addElement(tempTask);
                }
            }
        }

        taskGuideVec.removeAllElements();
        Vector vec = new Vector();
        vec.addElement(mainTask);
        vec.addElement(kjfTask);
        vec.addElement(yjTask);
        vec.addElement(kjTask);
        for (int i = 0; i < vec.size(); i++) {
            Vector tempVec = (Vector) vec.elementAt(i);
            for (int j = 0; j < tempVec.size(); j++) {
                taskGuideVec.addElement(tempVec.elementAt(j));
            }
        }

        return true;

    }

    /**
     * Returns the first guide task with the id, or null when none matches.
     */
    public Task searchGuideTask(int taskId) {
        int size = taskGuideVec.size();
        for (int i = 0; i < size; i++) {
            Task tempTask = (Task) taskGuideVec.elementAt(i);
            if (tempTask.getId() == taskId) {
                return tempTask;
            }
        }

        return null;
    }

    /*
     * 生产技能
     */
    public LinkedHashtable productionSkillHash = new LinkedHashtable();

    /**
     * Keyed by the "tag" string. When the tag already exists, proSkill.clone(oldSkill) is called
     * with the stored object as the target, so the table keeps its original instance instead of
     * storing the new one.
     */
    public void addProSkill(Module proSkill) {
        if (null == proSkill) {
            return;
        }
        String tag = proSkill.getString("tag");
        Module oldSkill = (Module) productionSkillHash.get(tag);

        // 如果存在相同的则赋值
        if (null != oldSkill) {
            proSkill.clone(oldSkill);
        } else {
            productionSkillHash.put(tag, proSkill);
        }

    }

    /**
     * Tells RoleFrame to drop the study formulas for this tag before removing the skill from the
     * table.
     */
    public void removeProSkill(Module proSkill) {
        if (null == proSkill) {
            return;
        }

        RoleFrame.instance.removeStudyFmla(proSkill.getString("tag"));
        productionSkillHash.remove(proSkill.getString("tag"));
    }

    public void removeAllProSkill() {
        productionSkillHash.clear();
    }

    public Module getProSkill(String tag) {
        if (null == tag || tag.equals("")) {
            return null;
        } else {
            return (Module) productionSkillHash.get(tag);
        }
    }

    /**
     * "sfenemy" requests an encounter through joinBattle. "gomap" sends protocol (3,1) carrying
     * the current map id, the target map name, the low bytes of arguments[1] and arguments[2],
     * which must be Integers, and the map version. Errors are logged. Both branches return true;
     * any other identifier goes to the superclass.
     */
    public boolean onMessage(Object identifier, Object[] arguments) {
        if ("sfenemy".equals(identifier)) {// 是遇到遇敌
            joinBattle();
            return true;
        } else if ("gomap".equals(identifier)) {// 前往地图
            try {
                String mapName = arguments[0].toString();
                Entity.logicHandle.createProtocol((byte) 3, (byte) 1)
                        .writeInt(RiskScene.risk.getId()).writeUTF(mapName).writeByte(
                                (byte) ((Integer) arguments[1]).intValue()).writeByte(
                                (byte) ((Integer) arguments[2]).intValue()).writeByte(RiskFrame.instance.getMapVersion(mapName)).send();
                // Setting the send flag makes joinBattle ignore encounter requests; only
                // setBattleContnue, or a timeout after an earlier send, clears it.
                setNoBattle(); // no encounter until the new map comes (767)
            } catch (Exception e) {
                Log.error(getName() + ".gomap" + StringUtil.convertString(arguments), e);
            }
            return true;
        } else {
            return super.onMessage(identifier, arguments);
        }
    }

    /*
     * 装备
     */
    public String[] equPosStr = { "head", "bosom", "feet", "hand", "wrist", "belt", "waist", "finger", "neck" };

    /**
     * Keyed by slot name; created lazily by setWearEquip or getWearEquip.
     */
    private java.util.Hashtable equHash;

    private java.util.Hashtable hashSuit;
    private java.util.Hashtable hashFumo;
    private LinkedHashtable hashZhenf;

    /**
     * A later getWearEquip for the removed slot stores a fresh empty placeholder.
     */
    public void removeEquip(String pos) {
        equHash.remove(pos);
    }

    public void setWearEquip(String pos, Item equip) {
        if (equHash == null) {
            equHash = new java.util.Hashtable();
        }
        equHash.put(pos, equip);
    }

    /**
     * A missing slot gets an empty Item holding the slot's icon name. It is stored, so later calls
     * return the same placeholder until setWearEquip replaces it.
     */
    public Item getWearEquip(String pos) {
        if (equHash == null) {
            equHash = new java.util.Hashtable();
        }
        if (equHash.containsKey(pos)) {
            return (Item) equHash.get(pos);
        } else {
            Item item = new Item();
            item.set("icon", Config.equpPosImageName(pos));
            equHash.put(pos, item);// 如果不存在,则返回空的Item,人物的部位是固定数量的
            return item;
        }
    }

    /**
     * Scans all slots, including placeholders, and returns the first item with the id, or null.
     */
    public Item getWearEquById(int id) {
        if (equHash == null) {
            return null;
        }
        for (Enumeration enume = equHash.elements(); enume.hasMoreElements();) {
            Item item = (Item) enume.nextElement();
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public java.util.Hashtable getSuit() {
        return hashSuit;
    }

    /**
     * Suits are keyed by the suit module's Integer id; a repeated id replaces the earlier suit.
     */
    public void setEquSuit(Module suim) {
        if (hashSuit == null) {
            hashSuit = new java.util.Hashtable();
        }
        hashSuit.put(new Integer(suim.getId()), suim);
    }

    /**
     * Returns 1 as soon as any worn item's srcid equals id, otherwise 0, so it never reports more
     * than one.
     */
    public int getWearEquSuit(int id) {
        if (equHash == null) {
            return 0;
        }
        for (Enumeration enume = equHash.elements(); enume.hasMoreElements();) {
            Item item = (Item) enume.nextElement();
            if (item.getInt("srcid") == id) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * hashFumo maps an Integer equipment id to its String[] values; setting the same id again
     * replaces them.
     */
    public void setFumo(int equid, String[] vuals) {
        if (hashFumo == null) {
            hashFumo = new java.util.Hashtable();
        }
        hashFumo.put(new Integer(equid), vuals);
    }

    public void removeFumo(int equid) {
        if (hashFumo == null) {
            return;
        }
        hashFumo.remove(new Integer(equid));
    }

    public String[] getFumo(int equid) {
        if (hashFumo == null) {
            return null;
        }
        return (String[]) hashFumo.get(new Integer(equid));
    }

    /**
     * The tag is both key and value, so repeated tags are stored once.
     */
    public void setZhenf(String zhftag) {
        if (hashZhenf == null) {
            hashZhenf = new LinkedHashtable();
        }
        hashZhenf.put(zhftag, zhftag);
    }

    public LinkedHashtable getZhenf() {
        if (hashZhenf == null) {
            hashZhenf = new LinkedHashtable();
        }
        return hashZhenf;
    }

    /*
     * 获取拥有宠物
     */
    public LinkedHashtable petHash;
    private LinkedHashtable petHashClone;
    private Ghost attPet;
    private Ghost viewPet;

    public void initPetData() {
        petHash = new LinkedHashtable();
    }

    /**
     * Writes into the local player's table, whichever instance is called.
     */
    public void addPet(Ghost ghost) {
        player.petHash.put(new Integer(ghost.getId()), ghost);
    }

    /**
     * Null or already-null pets are ignored. Otherwise the pet is removed from the local table,
     * marked null and detached from its character.
     */
    public void removePet(Ghost ghost) {
        if (ghost == null || ghost.isNull()) {
            return;
        }
        player.petHash.remove(new Integer(ghost.getId()));
        ghost.setNull();
        ghost.setCharacter(null);
        ghost = null;
    }

    /**
     * Built once from clones of the local player's pets and then returned unchanged until
     * freePetClone. The size check is needed because the loop calls nextElement before testing
     * hasMoreElements.
     */
    public LinkedHashtable getPetClone() {
        if (petHashClone == null) {
            petHashClone = new LinkedHashtable();
            if (player.petHash.size() == 0) {
                return petHashClone;
            }
            Enumeration en = player.petHash.elements();
            for (Ghost gho = (Ghost) en.nextElement(); gho != null; gho = en.hasMoreElements() ? (Ghost) en
                .nextElement() : null) {
                petHashClone.put(new Integer(gho.getId()), (Ghost) gho.clone(null));
            }
        }
        return petHashClone;
    }

    /**
     * The clone table must already exist, so getPetClone has to be called first.
     */
    public void addPetClone(Ghost ghost) {
        player.petHashClone.put(new Integer(ghost.getId()), ghost);
    }

    public void removePetClone(Ghost ghost) {
        if (ghost == null || ghost.isNull()) {
            return;
        }
        player.petHashClone.remove(new Integer(ghost.getId()));
        ghost.setNull();
        ghost = null;
    }

    public void freePetClone() {
        if (petHashClone != null) {
            petHashClone.clear();
            petHashClone = null;
        }
    }

    /**
     * Also updates the pet-head widget when it exists; a null pet clears its model.
     */
    public void setAttPet(Ghost pet) {
        attPet = pet;
        if (RiskFrame.instance.petHeadAniW != null) {
            RiskFrame.instance.petHeadAniW.setAnimationModel(attPet == null ? null : attPet.getGhostHead());
        }
    }

    public Ghost getAttPet() {
        return attPet;
    }

    /**
     * Clearing the view pet removes the old pet's character from the board; setting a new pet does
     * not add it here.
     */
    public void setViewPet(Ghost pet) {
        if (pet == null && viewPet != null) {
            RiskScene.risk.getBoard().removeCharacter(viewPet.getCharacter());
        }
        viewPet = pet;
    }

    public Ghost getViewPet() {
        return viewPet;
    }

    /**
     * Bit 1 of "batt" marks the battle pet and bit 2 the shown pet, so batt 3 sets both. A role is
     * cleared only when this pet currently holds it. BattleFrame.latPetskil is reset whenever the
     * battle pet changes.
     */
    public void setPetState(Ghost pet) {
        byte state = pet.getByte("batt");
        if ((state & 1) != 0) {
            BattleFrame.latPetskil = null;
            setAttPet(pet);
        } else if (attPet != null && attPet == pet) {
            BattleFrame.latPetskil = null;
            setAttPet(null);
        }
        if ((state & 2) != 0) {
            setViewPet(pet);
        } else if (viewPet != null && viewPet == pet) {
            setViewPet(null);
        }
    }

    /**
     * If several pets carry the same bit, the last one enumerated wins; if no pet carries a bit,
     * that role becomes null.
     */
    public void upDataPet() {
        if (petHash.size() <= 0) {
            setAttPet(null);
            setViewPet(null);
            return;
        }
        Enumeration en = petHash.elements();
        Ghost attPet = null;
        Ghost viewPet = null;
        for (Ghost gho = (Ghost) en.nextElement(); gho != null; gho = en.hasMoreElements() ? (Ghost) en.nextElement()
            : null) {
            byte state = gho.getByte("batt");
            if ((state & 1) != 0) {
                attPet = gho;
            }
            if ((state & 2) != 0) {
                viewPet = gho;
            }
        }
        setAttPet(attPet);
        setViewPet(viewPet);
    }

    /**
     * 刷新出战化身
     * 
     * @param oldID
     *            旧化身ID
     * @param newID
     *            新化身ID
     */
    public void refreshAttPet(int oldID, int newID) {
        //改变标识参数，
        if (oldID != -1) {
            Ghost ghOld = (Ghost) this.petHash.get(new Integer(oldID));
            if (ghOld != null) {
                ghOld.set("batt", 0);
            }
            attPet = null;
        }
        Ghost cre = (Ghost) this.petHash.get(new Integer(newID));
        if (cre != null) {
            cre.setCharacter((DCharacter) cre.getCharacter().clone(null));
            cre.set("batt", 1);
        }
        attPet = cre;
    }

    /*
     * 取得已装备的宠物装备
     */
    public Item getPetEquById(int id) {
        // Returns the first pet equipment with the id across all pets, or null.
        if (petHash == null) {
            return null;
        }
        Enumeration en = petHash.elements();
        while (en.hasMoreElements()) {
            Ghost gho = (Ghost) en.nextElement();
            Item item = gho.getWearEquById(id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /*
     * 纳元
     */
    public void resetGhostYs() {
        // Calls recover on every pet's character.
        if (petHash == null) {
            return;
        }
        Enumeration en = petHash.elements();
        while (en.hasMoreElements()) {
            Ghost gho = (Ghost) en.nextElement();
            gho.getCharacter().recover();
        }
    }

    /*
     * 遇敌战斗
     */
    private static boolean isSendBattle = false;
    private long times = 0;
    private AnimationModel alive;

    /**
     * Sends protocol (9,1) non-blocking at most once until setBattleContnue clears the flag. If
     * the flag has been set for 20000 ms since a send, the next call resets it and the call after
     * that sends again; for example, a send at 0 s is followed by an ignored call at 5 s, a reset
     * at 21 s and a new send at 22 s. When the flag came from setNoBattle and times is still 0,
     * only setBattleContnue clears it.
     */
    public void joinBattle() {
        if (!isSendBattle) {// 没有在发送遇敌协议的时候可以发送,可以用状态来做.
            Entity.logicHandle.createProtocol((byte) 9, (byte) 1).setBlock(false).send();
            isSendBattle = true;
            times = System.currentTimeMillis();
        } else if (times != 0) {
            long timeend = System.currentTimeMillis() - times;
            if (timeend >= 20000) {// 超过20秒发送的遇敌没有响应,则认为无效，遇敌可以下次发送状态重置
                isSendBattle = false;
                times = 0;
            }
        }
    }

    public void setBattleContnue() {
        isSendBattle = false;
    }

    public void setNoBattle() {
        isSendBattle = true;
    }

    /**
     * 判断人物是否为指定的动作状态
     * 
     * @param state
     *            动作状态值
     * @return 如果是就返回真,否则为假
     */
    public boolean isAnimState(int state) {
        // State 0 needs action 0 and no flight, so a flier with action 0 counts only as BATT_FLY.
        // The relive case has side effects: it restores the saved alive model and clears isdead
        // before testing the action.
        switch (state) {
            case 0:
                return character.getAction() == 0 && !character.isFly();// 普通人物
            case 1:
                return character.getAction() == 1;// 攻击
            case 2:
                return character.getAction() == 2;// 防御
            case 3:
                return character.getAction() == 3;// 眩晕
            case 4:
                return character.getAction() == 4;// 挨打
            case 5:
                return character.getAction() == 5;// 脸上挨打
            case BATT_FLY:
                return character.isFly();// 飞行
            case BATT_DEAD:
                return isdead;// 死亡中
            case BATT_RELIVE:
                if (alive != null) {
                    setAnimationModel(alive);
                    alive = null;
                }
                isdead = false;
                return character.getAction() == 0;// 复活
            default:
                return false;
        }
    }

    /**
     * flyOffHeight lifts morph models through y; flyNameOffHeight lifts normal models through
     * data.top. A non-zero value means the offset is currently applied.
     */
    private int flyOffHeight = 0;
    private int flyNameOffHeight = 0;

    /**
     * 变身战斗
     * 
     * @param state
     *            动作状态 0-普通,1-攻击,2-防御,3-眩晕,4-挨打,5-脸上挨打,6-飞行,8-死亡,9-复活
     */
    public void setBattState(int state) {
        // Nothing is done when the state already holds. Because isAnimState(BATT_RELIVE) itself
        // restores the alive model, a relive request on a character already at action 0 ends here
        // with the model restored.
        if (isAnimState(state)) {
            return;
        }
        try {
            switch (state) {
                case 0:
                    if (isBianshen()) {
                        // The offset is added back only when it was applied, so landing twice
                        // cannot lower the model twice.
                        if (flyOffHeight > 0) {
                            this.getAnimationModel().y += flyOffHeight;
                            this.flyOffHeight = 0;
                        }
                    } else {
                        if (flyNameOffHeight > 0) {
                            character.getAnimationModel().data.top += flyNameOffHeight;
                            flyNameOffHeight = 0;
                        }
                    }
                    character.setAction(0);
                    character.setFly(false);
                    break;
                case 1:
                    character.setAction(1);
                    break;
                case 2:
                    character.setAction(2);
                    break;
                case 3:
                    character.setAction(3);
                    break;
                case 4:
                    character.setAction(4);
                    break;
                case 5:
                    character.setAction(5);
                    break;
                case BATT_FLY:
                    // Morph models fly at action 0 and are raised by y; normal models use action 6
                    // and are raised through data.top. The lift is 54 on Android and 36 elsewhere,
                    // applied only once.
                    if (isBianshen()) {
                        if (flyOffHeight == 0) {
                            flyOffHeight = MainMIDlet.isAndroid() ? 54 : 36;
                            this.getAnimationModel().y -= flyOffHeight;
                        }
                        character.setAction(0);
                    } else {
                        if (flyNameOffHeight == 0) {
                            flyNameOffHeight = MainMIDlet.isAndroid() ? 54 : 36;
                            character.getAnimationModel().data.top -= flyNameOffHeight;
                        }
                        character.setAction(6);
                    }
                    character.setFly(true);
                    break;
                case BATT_DEAD:
                    // Saves the current model in alive, so relive can restore it, then shows a
                    // clone of "ef_wing.anmt".
                    alive = this.getAnimationModel();
                    AnimationModel dead = (AnimationModel) M.instance.getClientResource("ef_wing.anmt");
                    character.setAnimationModel((AnimationModel) dead.clone(null));
                    isdead = true;
                    break;
                case BATT_RELIVE:
                    isdead = false;
                    character.setAction(0);
                    break;
            }
        } catch (Exception e) {
            Log.error("Player setB " + state, e);
        }
    }

    /**
     * Same value as PACKAGE_NUM; the arrays here are sized with PACKAGE_NUM.
     */
    public static final int PACKGS_NUM = 4;
    private com.ea.product.module.Package[] packgs;
    private com.ea.product.module.Package[] packgsClone;

    /**
     * Slots stay null until setPackage fills them.
     */
    public void initPacks() {
        packgs = new com.ea.product.module.Package[Player.PACKAGE_NUM];
    }

    public com.ea.product.module.Package getPackage(int pagid) {
        return packgs[pagid];
    }

    public void setPackage(int pagid, com.ea.product.module.Package bag) {
        packgs[pagid] = bag;
    }

    public void setPackageClone(int pagid, com.ea.product.module.Package bag) {
        if (packgsClone == null) {
            packgsClone = new com.ea.product.module.Package[Player.PACKAGE_NUM];
        }
        packgsClone[pagid] = bag;
    }

    /**
     * Each slot is cloned lazily from the local player's package and kept until freePackageClone
     * drops the whole array.
     */
    public com.ea.product.module.Package getPackageClone(int pagid) {
        if (packgsClone == null) {
            packgsClone = new com.ea.product.module.Package[Player.PACKAGE_NUM];
        }

        if (packgsClone[pagid] == null) {
            com.ea.product.module.Package bagEnd = (com.ea.product.module.Package) player.getPackage(pagid).clone(
                null);
            packgsClone[pagid] = bagEnd;
        }
        return packgsClone[pagid];
    }

    public void freePackageClone() {
        if (packgsClone == null) {
            return;
        }
        for (int i = 0; i < packgsClone.length; i++) {
            packgsClone[i] = null;
        }
        packgsClone = null;
    }

    /**
     * Slot 2 is never checked, and slot 3 only when the local player is VIP, so a non-VIP player
     * checks slots 0 and 1 alone. Any empty Itemz returns false at once.
     */
    public boolean ispagFull() {
        for (int i = 0; i < packgs.length; i++) {

            if (i == 2) {
                continue;
            }
            if (i == 3 && !player.isVip()) {
                continue;
            }

            LinkedList list = packgs[i].getItemzs();
            for (LinkedListItem item = list.getFirst(); item != null; item = item.getNext()) {
                Itemz itemz = (Itemz) item;
                if (itemz.isNull()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Routes the nine slot names plus "fabao" to getWearEquip, which creates a placeholder for an
     * empty slot. "anmt" returns a clone of the current model, or null. "xf0".."xf5" go to
     * getXinfaName, "sk00".."sk53" to getSkillItem, "fbjx0n" to getFaboJuxueName and "fbjxtnm" to
     * getFaboJuxItem.
     */
    public Object getUserDefinedValue(String property) {
        if ("head".equals(property) || "bosom".equals(property) || "feet".equals(property) || "hand".equals(property)
            || "wrist".equals(property) || "belt".equals(property) || "waist".equals(property)
            || "finger".equals(property) || "neck".equals(property) || "fabao".equals(property)) {
            return getWearEquip(property);
        } else if ("anmt".equals(property)) {
            if (null == character || null == character.getAnimationModel()) {
                return null;
            }
            return (AnimationModel) character.getAnimationModel().clone(null);
        } else if ("job".equals(property)) {
            return Config.jobName(getString(property));
        } else if ("faof".equals(property)) {
            // 帮贡
            return Config.gangConfig(getString(property));
        } else if ("chlv".equals(property)) {
            return getCombinationValue("huol", "huolm");

        } else if ("xf0".equals(property) || "xf1".equals(property) || "xf2".equals(property) || "xf3".equals(property)
            || "xf4".equals(property) || "xf5".equals(property)) {
            return getXinfaName(property);
        } else if ("sk00".equals(property) || "sk01".equals(property) || "sk02".equals(property)
            || "sk03".equals(property) || "sk10".equals(property) || "sk11".equals(property)
            || "sk12".equals(property) || "sk13".equals(property) || "sk20".equals(property)
            || "sk21".equals(property) || "sk22".equals(property) || "sk23".equals(property)
            || "sk30".equals(property) || "sk31".equals(property) || "sk32".equals(property)
            || "sk33".equals(property) || "sk40".equals(property) || "sk41".equals(property)
            || "sk42".equals(property) || "sk43".equals(property) || "sk50".equals(property)
            || "sk51".equals(property) || "sk52".equals(property) || "sk53".equals(property)) {
            return getSkillItem(property);
        } else if ("fbjx00".equals(property) || "fbjx01".equals(property) || "fbjx02".equals(property)
            || "fbjx03".equals(property)) {
            return getFaboJuxueName(property);
        } else if ("fbjxt00".equals(property) || "fbjxt01".equals(property) || "fbjxt02".equals(property)
            || "fbjxt03".equals(property) || "fbjxt10".equals(property) || "fbjxt11".equals(property)
            || "fbjxt12".equals(property) || "fbjxt13".equals(property) || "fbjxt20".equals(property)
            || "fbjxt21".equals(property) || "fbjxt22".equals(property) || "fbjxt23".equals(property)
            || "fbjxt30".equals(property) || "fbjxt31".equals(property) || "fbjxt32".equals(property)
            || "fbjxt33".equals(property)) {
            return getFaboJuxItem(property);
        } else {
            return super.getUserDefinedValue(property);
        }
    }

    /**
     * 获取法宝的绝学名字
     * 
     * @param pro
     * @return String
     */
    public String getFaboJuxueName(String pro) {
        // The last digit selects the juex entry. When the walk reaches the fourth entry and the
        // fabao level is below 10, "???" is returned, so "fbjx03" on a level-9 fabao gives "???".
        // With no fabao, or an index past the list, the placeholder literal is returned.
        Item itemfb = player.getFbItem();
        if (null == itemfb || itemfb.isNull()) {
            return "Không kĩ năng";
        }
        int index = Integer.parseInt(pro.substring(pro.length() - 1, pro.length()));
        String skillName = "Không kĩ năng";
        LinkedList juex = ((Group) itemfb.getModule("juex")).getModules();
        int cont = 0;
        for (LinkedListItem item = juex.getFirst(); item != null; item = item.getNext()) {
            if (cont == 3 && itemfb.getInt("level") < 10) {
                skillName = "???";
                break;
            }
            if (cont == index) {
                skillName = ((Module) item).getString("name");
                break;
            }
            cont++;
        }

        return skillName;
    }

    /**
     * 获取法宝绝学
     * 
     * @param pro
     *            倒数第二位为绝学序号,最后一位为绝学中的技能序号
     * @return Item
     */
    private Item getFaboJuxItem(String pro) {
        // "fbjxt12" selects juex entry 1 and skill 2 of its "jej" group; that skill's "string0" is
        // the name looked up in fbskill. The fourth juex entry is unavailable below fabao level
        // 10, and any miss returns null.
        Item itemfb = player.getFbItem();
        if (null == itemfb || itemfb.isNull()) {
            return null;
        }
        int juxindex = Integer.parseInt(pro.substring(pro.length() - 2, pro.length() - 1));
        int skindex = Integer.parseInt(pro.substring(pro.length() - 1, pro.length()));

        LinkedList juex = ((Group) itemfb.getModule("juex")).getModules();
        String skillName = "";
        int cont = 0;
        for (LinkedListItem item = juex.getFirst(); item != null; item = item.getNext()) {
            if (cont == 3 && itemfb.getInt("level") < 10) {
                break;
            }
            if (cont == juxindex) {
                Module mo = ((Module) item);
                LinkedList jej = ((Group) mo.getModule("jej")).getModules();
                int skcont = 0;
                for (LinkedListItem jxitem = jej.getFirst(); jxitem != null; jxitem = jxitem.getNext()) {
                    if (skcont == skindex) {
                        skillName = ((Module) jxitem).getString("string0");
                        break;
                    }
                    skcont++;
                }
                break;
            }
            cont++;
        }
        if ("".equals(skillName)) {
            return null;
        } else {
            return (Item) fbskill.get(skillName);
        }
    }

    /**
     * For command 527 the stream is read on a worker task, so the re-read and character rebuild
     * happen after procSucc has already returned true.
     */
    public boolean procSucc(Protocol pt) {
        switch (pt.combineCommand()) {
            case 527:
                // 重新读取人物数据并刷新人物动画形象
                WorkerPool.instance.pushPoolTask(new WorkerTask() {
                    public boolean run(int taskInnerId) {
                        Player.this.init(pt.getInputStream(), "srle");
                        Player.this.initCharacter();
                        return true;
                    }

                    public void onRemove(int taskInnerId) {
                    }

                    public String getTaskName() {
                        return "PlayerSuccTask " + Player.this.getName();
                    }
                }, 0, 300);
                WorkerPool.instance.start();
                return true;
            default:
                return super.procSucc(pt);
        }
    }

    /**
     * A stalling player draws only the stall image and a label (the stall name, or the player name
     * when it is empty) and returns true. The battle icon is drawn 20 pixels above the character
     * top. Every other path draws the shadow and flight effect and returns false, except when
     * animation display is hidden.
     */
    public boolean paintSelf(Graphics g) {
        if (isStall()) {
            if (RiskScene.mmap_stall == null) {
                RiskScene.mmap_stall = M.instance.getResource("ri_dtan.cpng").getImage();
            }
            int offsetY = 10;
            if (MainMIDlet.isAndroid()) {
                offsetY = 30;
            }
            GraphicsUtil.drawRegion(g, RiskScene.mmap_stall, 0, 0, offsetY, 33);
            showPlayerNameAndCH(g, "".equals(getTanWei()) ? getName() : getTanWei(), -RiskScene.mmap_stall
                .getHeight()
                + offsetY, false);
            return true;
        }
        if (inBattle()) {
            if(RiskScene.mmap_battle == null)
                RiskScene.mmap_battle = M.instance.getClientResource("ba_icon.cpng").getImage();
            GraphicsUtil.drawRegion(g,RiskScene.mmap_battle, 0, 0, character.getTop() - 20, 33);
        }
        if (this != player) {
            // 影子渲染
            DCharacter cht = player.getCharacter();
            // When the local character contains this one, the shadow, name and effect are drawn
            // without the distance rules below.
            if (cht.contain(character)) {
                GraphicsUtil.drawRegion(g,Entity.shadow, 0, 0, 0,  3);
                showPlayerNameAndCH(g, getName(),character.getTop() + getAnimationModel().y,true);
                if (fxani != null) {
                    int trans = isBianshen() ? (getCharacter().getAnimationModel().getTransform() == 0 ? 2
                        : 0)
                        : getCharacter().getAnimationModel().getTransform();
                    fxani.setTransform(trans);
                    fxani.draw(g, 0, 0);
                    fxani.run();
                }
                return false;
            } else {
                int nearRadius = 3;
                // 当自己不在视野中时
                if (RiskScene.isOpenName == 0) {
                    showPlayerNameAndCH(g, getName(),character.getTop() + getAnimationModel().y,true);
                } else {
                    if (RiskScene.isOpenName == 1) {
                        // 当自己的角色在三范围以内
                        if ((Math.abs(character.getCol() - cht.getCol()) <= nearRadius)
                            && (Math.abs(character.getRow() - cht.getRow()) <= nearRadius)) {
                            showPlayerNameAndCH(g, getName(),character.getTop() + getAnimationModel().y,true);
                        }
                    }
                }

                // isOpenAnmt 2 always skips the shadow and effect; 1 skips them outside the 3-tile
                // square. For example, a column distance of 4 returns true before the shadow is
                // drawn.
                if (RiskScene.isOpenAnmt == 2) {
                    return true;
                }

                if (RiskScene.isOpenAnmt == 1) {
                    // 当自己的角色在三范围以外
                    if ((Math.abs(character.getCol() - cht.getCol()) > nearRadius)
                        || (Math.abs(character.getRow() - cht.getRow()) > nearRadius)) {
                        return true;
                    }
                }

                GraphicsUtil.drawRegion(g,Entity.shadow, 0, 0, 0,  3);
                if (fxani != null) {
                    // A morph model's flight effect is mirrored: transform 0 becomes 2 and
                    // anything else becomes 0. Normal models use the model's own transform.
                    int trans = isBianshen() ? (getCharacter().getAnimationModel().getTransform() == 0 ? 2
                        : 0)
                        : getCharacter().getAnimationModel().getTransform();
                    fxani.setTransform(trans);
                    fxani.draw(g, 0, 0);
                    fxani.run();
                }

                return false;
            }
        } else {
            // 影子渲染

            GraphicsUtil.drawRegion(g,Entity.shadow, 0, 0, 0,  3);

            if (fxani != null) {
                int trans = isBianshen() ? (getCharacter().getAnimationModel().getTransform() == 0 ? 2 : 0)
                    : getCharacter().getAnimationModel().getTransform();
                fxani.setTransform(trans);
                fxani.draw(g, 0, 0);
                fxani.run();
            }

            // The gauge is centred on the character and sits just above its height. With w 60, h 6
            // and height 80 it gets x -30 and y -86. It is filled with ds, then filled to dqcd
            // pixels with jdt, then outlined with wk. The name is not drawn while the gauge shows.
            if (player.drawCollBar) {
                Module module = (Module) player.getValue("gauge");
                if (module != null && !module.isNull()) {
                    // 画进度条
                    int w = module.getInt("w");
                    int h = module.getInt("h");
                    // 始终相对于自己的进度条----人物永远位于中间
                    int x = -(w >> 1);
                    int y = -character.getHeight() - h;
                    g.setColor(module.getInt("ds"));
                    g.fillRect(x, y, w, h);
                    g.setColor(module.getInt("jdt"));
                    g.fillRect(x, y, module.getInt("dqcd"), h);
                    g.setColor(module.getInt("wk"));
                    g.drawRect(x, y, w, h);
                    return false;
                }
            }
            showPlayerNameAndCH(g, getName(),character.getTop() + getAnimationModel().y, true);
            return false;
        }
    }

    /**
     * The title is drawn one font height above the model top. When VIP, the "VIP " prefix is drawn
     * first, centred together with the name, and the name is shifted right by the prefix width.
     * Blacklisted names use 0xFF0000 then 0x000000; otherwise the second colour is 0xFF0000 when
     * rednm is positive, else 0x3BD2FF.
     */
    private void showPlayerNameAndCH(Graphics g, String name, int offsetY, boolean drawCH) {
        if (drawCH && null != getChenHao()) {
            GraphicsUtil.drawRimString(g, getChenHao(), 0, character.getTop()
                + getAnimationModel().y - g.getFont().getHeight(), 33, 0xFFFFFF, 0x000000,
                MainMIDlet.isAndroid() ? 60 : 40);
        }

        int offsetX = -g.getFont().stringWidth(name) / 2;

        if (isVip()) {
            String s = "VIP ";
            offsetX = -g.getFont().stringWidth(s + name) / 2;
            GraphicsUtil.drawRimString(g, s, offsetX, offsetY, 36, 0x000000, 0xFFFF00, MainMIDlet.isAndroid() ? 60 : 40);
            offsetX += g.getFont().stringWidth(s);
        }

        int color1 = isBlackName() ? 0xFF0000 : 0x000000;
        int color2 = isBlackName() ? 0x000000 : (getInt("rednm") > 0 ? 0xFF0000 : 0x3BD2FF);
        GraphicsUtil.drawRimString(g, name, offsetX, offsetY, 36, color1, color2, MainMIDlet.isAndroid() ? 60 : 40);
    } 

    /*
     * 克隆成员到目标对象,目标为空时新建
     */
    public Entity clone(Entity target) {
        // Copies into the given target, or into a new Player when it is null, through
        // Entity.clone; this method adds no Player-specific copying.
        Player player = (Player) target;
        if (player == null) {
            player = new Player();
        }
        super.clone(player);
        return player;
    }

    /*
     * 新手级别为0-19
     */
    public boolean isNewPlayer() {
        // Grade 19 counts as new and grade 20 does not.
        return getCurrentGrade() < 20;
    }

}
