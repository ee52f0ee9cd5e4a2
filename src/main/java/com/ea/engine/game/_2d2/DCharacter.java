/*
 * Moves a board character toward a pixel target a few pixels per tick, walks queued tile paths,
 * and links characters into a follow chain. Each run() tick steps x,y toward targetX,targetY,
 * updates facing and the stand/walk action, and on arrival calls subMovePath. subMovePath targets
 * the next tile through moveTileLinearTo, moveLinearTo and moveWithCollision, where the board's
 * leading player meets NPCs, scripts and encounter rolls. Chain members share cached first and
 * last pointers. A member with a follower records its positions in followTrail and hands each one
 * to the next member a step later, so followers retrace its route.
 */
package com.ea.engine.game._2d2;

import com.ea.engine.model.AnimationModel;
import com.ea.util.CallbackListener;
import com.ea.util.Log;
import com.ea.util.MathUtil;
import com.ea.util.structure.LinkedListItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * DCharacter: 2D游戏中的角色 方向:1-上，2-下，4-左，8-右
 */
public class DCharacter extends DElement implements CallbackListener,
        LinkedListItem {

    /**
     * Message sent to an NPC's listener when the board's leading player is blocked by that NPC;
     * the player stops and the NPC turns to face it horizontally.
     */
    public static final String STEP_NPC = "stepnpc";

    /**
     * Sent to the player's listener on an encounter roll; a true reply cancels the step and stops
     * the walk.
     */
    public static final String SUFFER_ENEMY = "sfenemy";

    /**
     * Action ids compared with getAction(); the constructor sets stand 0, walk 1 and fly 6, and
     * run() only switches between stand and walk.
     */
    protected byte ACTION_STAND;

    protected byte ACTION_WALK;

    protected byte ACTION_FLY;

    /* 历史走过的路径,连续相同的点只保存一个 */
    private Vector historyPaths;

    /* 当前的行走路径,int[]{col,row}数组 */
    private Vector movePaths;

    /**
     * Pixels moved per run() tick along x, and also the size of each moveAlittle step; defaults to
     * 6.
     */
    protected int moveSpeedX;

    protected int moveSpeedY;

    /**
     * Pixel point run() steps toward; while it equals x,y the character stands still, so stop()
     * and the position setters reset it to the current position.
     */
    private int targetX;

    private int targetY;

    /**
     * Left/right facing that is drawn unmirrored; a left or right direction other than this one is
     * drawn with transform 2.
     */
    private byte defaultDire;

    /**
     * Direction 1, 2, 4 or 8 last passed to setCurDire; run() derives it from the step just taken.
     */
    private byte curDire;

    /**当前一直保持的方向*/
    private byte foreverDire;

    /** 当前Chain的头对象 */
    private DCharacter firstInChain;

    /** 当前Chain的尾巴对象 */
    private DCharacter lastInChain;

    /**
     * Chain neighbours; because every member also caches the chain's first and last member,
     * linking and unlinking rewrite those caches across the whole chain.
     */
    private DCharacter previousInChain;

    private DCharacter nextInChain;

    /** 后继跟随者待走的位置 */
    private Vector followTrail;

    /**
     * Receives STEP_NPC and SUFFER_ENEMY messages and may take over painting in paintSelf.
     */
    private CharacterListener characterListener;

    /* 碰撞时出现敌人的几率(百分比) */
    private int enemyRate;

    /**
     * Set by ignoreDireMoveLinearTo so setCurDire leaves the mirroring alone; cleared by
     * moveLinearTo and stop().
     */
    private boolean ignoreDire;

    /**
     * Explicit fly flag; isFly() is also true while the action is ACTION_FLY.
     */
    private boolean flying;

    /**
     * False once a move is requested, true after stop(); moveAstarTo reads it to stop queuing
     * steps after a step ended the walk.
     */
    private boolean stoped;

    /**
     * Patrol endpoints as {col,row}; continuePatrolMove bounces between them whenever the move
     * path runs out.
     */
    private int[] patrolStart;

    private int[] patrolEnd;

    /**
     * Set by pausePatrolMove so continuePatrolMove may resume from a tile that is neither
     * endpoint.
     */
    private boolean patrolPaused;

    /**
     * True while the current patrol leg heads to patrolEnd.
     */
    private boolean patrolForward;

    /**阻挡forever移动的方向*/
    private byte blockedDire;

    /*
     * 是否自己画的，局部脏矩形优化
     */
    private boolean selfPainted;

    public DCharacter() {
        this(null);
    }

    /**
     * Starts as a one-member chain, stopped, facing left with left as the default, of type 1 and
     * through-able.
     */
    public DCharacter(DBoard board) {
        super(board);
        this.ACTION_STAND = 0;
        this.ACTION_WALK = 1;
        this.ACTION_FLY = 6;
        this.moveSpeedX = 6;
        this.moveSpeedY = 6;
        this.defaultDire = 4;
        this.curDire = 4;
        this.firstInChain = this;
        this.lastInChain = this;
        this.stoped = true;
        this.selfPainted = false;

        this.type = 1;
        setThroughAble(true);
    }

    /**
     * Clears only this member's own links; other members still pointing at it are not updated,
     * which is why resetAll walks the whole chain.
     */
    public void reset() {
        this.firstInChain = this;
        this.lastInChain = this;
        setPrevious(null);
        setNext(null);
    }

    public LinkedListItem getNext() {
        return this.nextInChain;
    }

    /**
     * A new next member gets an empty trail, so it never replays points recorded for an earlier
     * follower; clearing the next member drops the trail.
     */
    public void setNext(LinkedListItem item) {
        this.nextInChain = (DCharacter) item;
        if (item == null) {
            this.followTrail = null;
        } else {
            this.followTrail = new Vector(2);
        }
    }

    public LinkedListItem getPrevious() {
        return this.previousInChain;
    }

    public void setPrevious(LinkedListItem item) {
        this.previousInChain = (DCharacter) item;
    }

    public DCharacter getFirst() {
        return this.firstInChain;
    }

    public DCharacter getLast() {
        return this.lastInChain;
    }

    /**
     * Counts from the first member, so every member of a chain returns the same length.
     */
    public int getLength() {
        DCharacter current = this.firstInChain;
        int count = 0;
        while (current != null) {
            count++;
            current = current.nextInChain;
        }
        return count;
    }

    /**
     * Every pair of characters compares as equal.
     */
    public int compareTo(LinkedListItem item, int type) {
        return 0;
    }

    /**
     * Adds the follower to the board, then appends it after the chain's last member unless it is
     * already in the chain. A follower with no tile yet is placed on this character's tile.
     */
    public void addFollower(DCharacter follower) {
        this.board.addCharacter(follower);
        if (contain(follower)) {
            return;
        }
        if (this.nextInChain == follower) {
            return;
        }
        if (follower.col == -1 || follower.row == -1) {
            follower.setTilePosition(col, row);
        }

        // The follower is linked after the chain's last member, so earlier followers stay linked.
        DCharacter last = this.lastInChain;
        // 更新整个链表中所有对象的lastInChain指向的对象
        DCharacter current = this.firstInChain;
        // Every member's last pointer is moved to the follower before linking; the walk relies on
        // the old nextInChain links.
        while (current != null) {
            current.lastInChain = follower;
            current = current.nextInChain;
        }

        last.setNext(follower);
        follower.firstInChain = this.firstInChain;
        follower.setPrevious(last);
    }

    /**
     * Unlinks this member and takes it off the board. If it was first, every member, itself
     * included, gets its next member as the new first; if last, every member walking backward gets
     * its previous member as the new last. The caches are rewritten before the neighbours are
     * joined, because both walks follow the old links. Joining calls setNext on the previous
     * member, which gives it a fresh, empty follow trail. onRemoved runs last, once this member is
     * a single-node chain again.
     */
    public void removeSelf() {
        if (this == this.firstInChain) {
            // 更新整个链表中所有对象的firstInChain指向的对象
            DCharacter newFirst = this.firstInChain.nextInChain;
            DCharacter current = this.firstInChain;
            while (current != null) {
                current.firstInChain = newFirst;
                current = current.nextInChain;
            }
        }
        if (this == this.lastInChain) {
            // 更新整个链表中所有对象的lastInChain指向的对象
            DCharacter newLast = this.lastInChain.previousInChain;
            DCharacter current = this.lastInChain;
            while (current != null) {
                current.lastInChain = newLast;
                current = current.previousInChain;
            }
        }
        if (this.previousInChain != null) {
            this.previousInChain.setNext(this.nextInChain);
        }
        if (this.nextInChain != null) {
            this.nextInChain.setPrevious(this.previousInChain);
        }
        this.firstInChain = this;
        this.lastInChain = this;
        setPrevious(null);
        setNext(null);

        this.board.removeCharacter(this);

        onRemoved();

    }

    /**
     * contain:判断当前链是否包含指定的对象.
     * 
     * @param character
     *            不能为null
     * @return true:连通
     */
    public boolean contain(DCharacter character) {
        // Walks from the first member, so the answer is the same for every member of the chain.
        DCharacter current = this.firstInChain;
        while (current != null) {
            if (current == character) {
                return true;
            }
            current = current.nextInChain;
        }
        return false;
    }

    public void resetAll() {
        DCharacter current = this.firstInChain;
        while (current != null) {
            // The next link is saved first because reset() clears nextInChain.
            DCharacter tmp = current.nextInChain;
            current.reset();
            current = tmp;
        }
    }

    /**
     * isLeader:判断当前角色是否为链的头.
     * 
     * @return true:当前角色是一个链的头 false:当前角色不是一个链的头
     */
    public boolean isLeader() {
        // Also true for a lone character; only leaders accept move paths and record history.
        if (this.firstInChain == this) {
            return true;
        }
        return false;
    }

    /**
     * isSingle:判断当前链是否为单节点链.
     * 
     * @return true:单节点链 false:非单节点链
     */
    public boolean isSingle() {
        if (this.firstInChain == this && this.lastInChain == this) {
            return true;
        }
        return false;
    }

    public void setCharacterListener(CharacterListener characterListener) {
        this.characterListener = characterListener;
    }

    public CharacterListener getCharacterListener() {
        return this.characterListener;
    }

    public void setDefaultDire(byte dire) {
        this.defaultDire = dire;
    }

    /**
     * setEnemyRate:设置敌人碰撞的概率(0,100)
     * 
     * @param rate
     */
    public void setEnemyRate(int rate) {
        // Percent chance, per checked move of the board's leading player onto a passable point, of
        // sending SUFFER_ENEMY; with 25, a draw below 25 triggers it.
        this.enemyRate = rate;
    }

    /**
     * A direction change first records the current tile in the history, for the player leader
     * only. Left or right then sets the mirror: a facing other than defaultDire draws with
     * transform 2, the default facing with 0. Up and down keep the current transform, and with
     * ignoreDire set the mirror is never changed.
     */
    public void setCurDire(byte dire) {
        if (this.curDire != dire) {
            this.curDire = dire;
            addHistoryPaths(col, row);
        }

        if (ignoreDire) {
            return;
        }

        // 左右方向与默认方向不同时镜像显示
        if (dire == 4 || dire == 8) {
            if (dire != this.defaultDire) {
                setTransform(2);
            } else {
                if (dire == this.defaultDire) {
                    setTransform(0);
                }
            }
        }
    }

    /**
     * isFly:是否飞行状态.
     */
    public boolean isFly() {
        return getAction() == ACTION_FLY || flying;
    }

    /**
     * setFly:设置飞行状态.
     * 
     * @param f
     */
    public void setFly(boolean f) {
        flying = f;
    }

    /**
     * While mirrored (transform 2) the horizontal extent flips around the anchor: super bounds of
     * left -10 and right 6 give left -6 and right 10.
     */
    public int getLeft() {
        if (this.animationModel != null) {
            if (this.animationModel.getTransform() == 2) {
                return -super.getRight();
            }
            return super.getLeft();
        }
        return super.getLeft();
    }

    public int getRight() {
        if (this.animationModel != null) {
            if (this.animationModel.getTransform() == 2) {
                return -super.getLeft();
            }
            return super.getRight();
        }
        return super.getRight();
    }

    /**
     * 按最初定的forever方向一直移动, 非飞行状态下不处理触发事件
     * 
     * @param dire
     */
    public void moveForever(byte dire) {
        // Stores the direction that run() pushes in every tick until stop(); no target is set
        // here.
        this.foreverDire = dire;
        setCurDire(dire);
    }

    /**
     * 按方向移动一点点, 非飞行状态下不处理触发事件
     * 
     * @param dire
     */
    public boolean moveAlittle(byte dire) {
        // Direction bits may combine, so 1|8 moves up and right. Up wins when both vertical bits
        // are set, and left when both horizontal bits are. With speed 6 at x 40, direction 4
        // targets x 34. Returns false when blocked.
        int offsetX = 0;
        int offsetY = 0;
        if ((dire & 1) == 1) {
            offsetY = -1;
        } else if ((dire & 2) == 2) {
            offsetY = 1;
        }
        if ((dire & 4) == 4) {
            offsetX = -1;
        } else if ((dire & 8) == 8) {
            offsetX = 1;
        }

        int toX = x + offsetX * this.moveSpeedX;
        int toY = y + offsetY * this.moveSpeedY;

        return moveLinearTo(toX, toY);
    }

    /**
     * moveTile:按方向移动一格。
     * 
     * @param dire
     */
    public boolean moveTile(byte dire) {
        // Only a single direction moves; a combined or zero value keeps the current tile and so
        // targets its centre.
        int offsetX = 0;
        int offsetY = 0;
        switch (dire) {
            case 4:
                offsetX = -1;
                break;
            case 8:
                offsetX = 1;
                break;
            case 2:
                offsetY = 1;
                break;
            case 1:
                offsetY = -1;
                break;
        }
        return moveTileLinearTo(col + offsetX, row + offsetY);
    }

    /**
     * moveTileLinearTo:按指定的格子坐标移动,并处理触发事件
     * 
     * @param charCol
     * @param charRow
     */
    public boolean moveTileLinearTo(int charCol, int charRow) {
        // Targets the tile's centre pixel: with tileWidth 16, column 3 gives x = 3*16+8 = 56.
        int pixelX = charCol * this.board.tileWidth
                + this.board.tileHalfWidth;
        int pixelY = charRow * this.board.tileHeight
                + this.board.tileHalfHeight;
        return this.moveLinearTo(pixelX, pixelY);
    }

    /**
     * 直线移动到指定像素位置, 未被阻挡时返回true
     * 
     * @param toX
     * @param toY
     */
    public boolean moveLinearTo(int toX, int toY) {
        // Re-enables mirroring for this move before the collision check.
        ignoreDire = false;
        return moveWithCollision(toX, toY);
    }

    /**
     * Sets the target unless blocked and returns true when it was set. Only the board's player
     * that leads its chain is checked; every other character simply gets its target. When walking
     * onto a blocked point, an NPC found there is turned and notified and a data object runs its
     * script, and either one stops the walk; with nothing found the move is only refused. On a
     * free point a random roll may send SUFFER_ENEMY. A flying character checks only the map
     * bounds here.
     */
    private boolean moveWithCollision(int pixelX, int pixelY) {
        stoped = false;
        boolean result = false;
        if (board != null) {
            // 检测点取移动方向上的格子边缘
            int checkX;
            // The x test point is the target's far edge in the direction of travel: with a half
            // width of 8, moving right to 56 tests 63 and moving left to 24 tests 17; y is used
            // unchanged.
            if (x == pixelX) {
                checkX = pixelX;
            } else if (x > pixelX) {
                checkX = pixelX - this.board.tileHalfWidth + 1;
            } else {
                checkX = pixelX + this.board.tileHalfWidth - 1;
            }

            if (this.isFly()) {
                result = interactWhileFlying(checkX, pixelY, false);
            } else {

                int charCol = checkX;
                int charRow = pixelY;
                boolean collision = false;
                DCharacter character = this;
                if (this.board != null
                        && character == this.board.getPlayer()
                        && character.isLeader()) {
                    if (!character.board.canMove(charCol, charRow)) {
                        DData data = this.board
                                .getObjectExceptBuild(charCol, charRow);
                        if (data != null) {
                            if (data instanceof DCharacter) {
                                DCharacter npc = (DCharacter) data;
                                npc.setCurDire(character.curDire == 4 ? (byte) 8
                                        : (byte) 4);// 接触Npc停止移动，Npc面向玩家
                                npc.getCharacterListener().onMessage(STEP_NPC,
                                        null);
                                character.stop();
                            } else if (data instanceof DData) {
                                data.executeScript();
                                character.stop();
                            }
                        }
                        collision = true;
                    } else if (MathUtil.nextInt(100) < character.enemyRate) {// 碰撞到
                        boolean manuStop = character.getCharacterListener()
                                .onMessage(SUFFER_ENEMY, null);
                        if (manuStop) {
                            character.stop();
                            collision = true;
                        }
                    }
                }
                result = collision;
            }
        }
        if (!result) {
            setMoveTarget(pixelX, pixelY);
        }
        if (!result) {
            return true;
        }
        return false;
    }

    /**
     * interactWhileFlying: Fly过程中检查地图边界, 接触到触发对象时执行触发脚本并停止
     * 
     * @param pixelX
     * @param pixelY
     * @param onFly
     * @return true:被阻挡
     */
    private boolean interactWhileFlying(int pixelX, int pixelY, boolean onFly) {
        // Returns true when blocked, and only for the board's leading player; the pixel point is
        // converted to a tile for the bounds test. Move requests pass onFly false and check bounds
        // only. run() passes true after each flying step, so a non-character object at that point
        // also runs its script and ends the flight.
        if (this.board != null) {
            if (this == this.board.getPlayer() && this.isLeader()) {
                int charCol = pixelX / this.board.tileWidth;
                int charRow = pixelY / this.board.tileHeight;
                if (!this.board.map.canBoundsMove(charCol, charRow)) {
                    return true;
                }
                if (onFly) {
                    // 接触到非角色的触发对象时执行事件脚本
                    DData data = this.board.getObjectExceptBuild(pixelX,
                            pixelY);
                    if (data != null && !(data instanceof DCharacter)) {
                        if (data instanceof DData) {
                            data.executeScript();
                            this.stop();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * moveAstarTo:用A*寻路移动到指定格子
     * 
     * @param toX
     * @param toY
     * @return 寻得的路径, 无路径时返回null
     */
    public int[][] moveAstarTo(int toX, int toY) {
        // Plans from the current tile to tile toX,toY and queues the steps. The returned array is
        // the whole A* result, even when only part of it was queued.
        DData goalObject = null;
        if (board.getPlayer() == this) {
            // An NPC or data object on the goal tile is made passable for the search so the path can
            // end on it, then set to not passable regardless of its earlier state.
            goalObject = board.getTileObjectExceptBuild(toX, toY, DBoard.FILTER_NPCS | DBoard.FILTER_DATAS);
            if (goalObject != null) {
                goalObject.setThroughAble(true);
            }
        }
        int[][] movePaths = board.AstarMove(col, row, toX, toY);
        if (goalObject != null) {
            goalObject.setThroughAble(false);
        }
        if (movePaths != null && movePaths.length > 0) {
            this.clearMovePath();
            // Added in reverse, so the last element of the A* result becomes the first step; the
            // first addMovePath starts walking, and when that step stops the walk (monsters met)
            // the rest is not added.
            for (int i = movePaths.length; --i >= 0;) {
                this.addMovePath(movePaths[i][0], movePaths[i][1]);
                if (this.stoped) {
                    break;
                }
            }
        } else {
            return null;
        }

        return movePaths;
    }

    /**
     * Patrols between the current tile and the given tile; the endpoints are recorded only when a
     * path was found.
     */
    public boolean patrolMoveTo(int tox, int toy) {
        if (moveAstarTo(tox, toy) != null) {
            patrolStart = new int[] { col, row };
            patrolEnd = new int[] { tox, toy };
            patrolForward = true;
            return true;
        }
        return false;
    }

    /**
     * Stops the walk but keeps the endpoints, and marks the patrol as paused so it can resume in
     * the middle of a leg.
     */
    public void pausePatrolMove() {
        int[] s = patrolStart;
        int[] e = patrolEnd;
        this.stop();
        patrolStart = s;
        patrolEnd = e;
        patrolPaused = true;
    }

    /**
     * subMovePath calls this when the path runs out, and a false return makes the character stop.
     * At the start tile it plans to the end, and at the end it plans back: with start (2,3) and
     * end (7,3), reaching (7,3) heads back to (2,3) with patrolForward false. From any other tile
     * it resumes only after a pause, toward the leg it was on.
     */
    public boolean continuePatrolMove() {
        if (patrolStart != null && patrolEnd != null) {
            if (patrolStart[0] == col && patrolStart[1] == row) {
                moveAstarTo(patrolEnd[0], patrolEnd[1]);
                patrolForward = true;
                return true;
            } else if (patrolEnd[0] == col && patrolEnd[1] == row) {
                moveAstarTo(patrolStart[0], patrolStart[1]);
                patrolForward = false;
                return true;
            } else if (patrolPaused) {
                moveAstarTo(patrolForward ? patrolEnd[0] : patrolStart[0],
                        patrolForward ? patrolEnd[1] : patrolStart[1]);
                patrolPaused = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Without endpoints continuePatrolMove returns false, so the character stops at the end of its
     * current path.
     */
    public void cleanPatrolMove() {
        patrolPaused = false;
        patrolStart = null;
        patrolEnd = null;
    }

    /**
     * Handles collisions like moveLinearTo, but facing changes leave the mirror alone until the
     * next moveLinearTo or stop().
     */
    public boolean ignoreDireMoveLinearTo(int toX, int toY) {
        ignoreDire = true;
        return moveWithCollision(toX, toY);
    }

    /**
     * flyTileLinearTo: 按格子飞行到指定位置
     * 
     * @param charCol
     * @param charRow
     */
    public void flyTileLinearTo(int charCol, int charRow) {
        // Replaces the path with a single tile; flight itself comes from isFly(), and followers
        // ignore the call.
        clearMovePath();
        addMovePath(charCol, charRow);
    }

    /**
     * flyForever: 按指定方向飞行
     * 
     */
    public void flyForever(byte dire) {
        // Behaves like moveForever; isFly() decides whether the character flies.
        this.foreverDire = dire;
        setCurDire(dire);
    }

    public boolean movePathEmpty() {
        return this.movePaths == null || this.movePaths.isEmpty();
    }

    /**
     * addMovePath:添加移动路径
     * 
     * @param col
     * @param row
     */
    public void addMovePath(int col, int row) {
        // Followers ignore paths, and a character without a tile is placed on the given tile at
        // once. The first tile of an empty path also starts the move, so element 0 is the tile
        // being walked to, and subMovePath removes it on arrival. The current tile on an empty
        // path and a repeat of the last queued tile are both ignored.
        if (!isLeader()) {
            return;
        }
        if (this.col == -1 || this.row == -1) {
            setTilePosition(col, row);
            return;
        }
        if (movePaths == null) {
            movePaths = new Vector();
        }
        if (this.movePaths.isEmpty()) {
            if (this.col == col && this.row == row) {
                return;
            }
            moveTileLinearTo(col, row);
        } else {
            int[] p = (int[]) movePaths.elementAt(movePaths.size() - 1);
            if (p[0] == col && p[1] == row) {
                return;
            }
        }

        this.movePaths.addElement(new int[] { col, row });
    }

    /**
     * subMovePath:去除移动路径
     * 
     */
    public void subMovePath() {
        // Drops the reached tile and targets the next one; after the last tile the patrol
        // continues or the character stops.
        if (!isLeader()) {
            return;
        }
        if (this.movePaths != null && this.movePaths.size() > 0) {
            this.movePaths.removeElementAt(0);
            if (this.movePaths.size() > 0) {
                int[] point = (int[]) this.movePaths.elementAt(0);
                moveTileLinearTo(point[0], point[1]);
            } else if (!continuePatrolMove()) {
                this.stop();
            }
        }
    }

    public void clearMovePath() {
        if (this.movePaths != null) {
            this.movePaths.removeAllElements();
        }
    }

    /**
     * Only the board's player that leads its chain records history, and a repeat of the last entry
     * is skipped. Once 127 entries are held, further tiles are dropped with a warning until
     * cleanHistoryPaths.
     */
    public void addHistoryPaths(int col, int row) {
        if (!isLeader()) {
            return;
        }
        if (board == null || board.getPlayer() != this) {
            return;
        }
        if (historyPaths == null) {
            historyPaths = new Vector();
        } else if (historyPaths.size() >= 127) {
            Log.warn("\u5386\u53f2\u4fdd\u5b58\u8def\u5f84\u8fc7\u5927 " + this.historyPaths.size());
            return;
        } else if (!historyPaths.isEmpty()) {
            int[] p = (int[]) historyPaths.elementAt(historyPaths.size() - 1);
            if (p[0] == col && p[1] == row) {
                return;
            }
        }

        this.historyPaths.addElement(new int[] { col, row });
    }

    public Vector getMovePaths() {
        return this.movePaths;
    }

    public Vector getHistoryPaths() {
        return this.historyPaths;
    }

    public void cleanHistoryPaths() {
        historyPaths = null;
    }

    /**
     * Also resets the target so run() does not walk back, and the recursive call places every
     * later chain member on the same tile.
     */
    public void setTilePosition(int col, int row) {
        super.setTilePosition(col, row);
        this.setMoveTarget(this.x, this.y);
        if (this.nextInChain != null) {
            this.nextInChain.setTilePosition(col, row);
        }
    }

    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        this.setMoveTarget(x, y);
    }

    public void setMoveSpeed(int speedX, int speedY) {
        this.moveSpeedX = speedX;
        this.moveSpeedY = speedY;
    }

    /**
     * Clears the forever and detour directions, the path and the target, so the next run() tick
     * moves nothing. Only a walking action goes back to standing, so flying and other actions
     * remain. Patrol endpoints are kept.
     */
    public void stop() {
        this.blockedDire = 0;
        this.foreverDire = 0;
        if (this.getAction() == ACTION_WALK) {
            this.setAction(ACTION_STAND);
        }
        this.clearMovePath();
        this.stoped = true;
        this.setMoveTarget(this.x, this.y);
        this.ignoreDire = false;
    }

    public boolean isStoped() {
        return this.stoped;
    }

    public void setMoveTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    /**
     * When the superclass reports a change and a follower exists, the point joins the follow
     * trail. Once two points are held, the oldest becomes the follower's target, so the follower
     * stays one recorded point behind: after A then B it heads to A. The follower's own
     * setCurPosition repeats this down the chain.
     */
    public boolean setCurPosition(int x, int y) {
        boolean changed = super.setCurPosition(x, y);
        if (this.nextInChain != null && changed) {
            this.followTrail.addElement(new int[] { x, y });
            if (this.followTrail.size() >= 2) {
                int[] coord = (int[]) this.followTrail.elementAt(0);
                this.nextInChain.moveLinearTo(coord[0], coord[1]);
                this.followTrail.removeElementAt(0);
            }
        }
        return changed;
    }

    /**
     * One tick, which does nothing while invisible: push the forever direction, step toward the
     * target, update facing and action, then take the next path tile on arrival. Exceptions are
     * logged so the caller's loop keeps running.
     */
    public void run() {
        if (!visible) {
            return;
        }
        try {
            super.run();

            if(this.foreverDire!=0){

            	DCharacter player =this;
            	boolean moving=player.moveAlittle(foreverDire);
            	// When the forever move is blocked, a perpendicular detour is tried, switching
            	// sides if the last detour failed: moving right (8) it tries down (2), and if that
            	// fails blockedDire becomes 2 so the next tick tries up.
            	if(!moving){
            		// 被阻挡时尝试向垂直方向绕行
            		byte dire=0;
            		switch (foreverDire) {
					case 1:
						dire=player.blockedDire==8?(byte)4:(byte)8;
						break;
					case 2:
						dire=player.blockedDire==4?(byte)8:(byte)4;
						break;
					case 4:
						dire=player.blockedDire==1?(byte)2:(byte)1;
						break;
					case 8:
						dire=player.blockedDire==2?(byte)1:(byte)2;
						break;
					default:
						break;
					}
            		moving=player.moveAlittle(dire);
            		if(!moving){
            			player.blockedDire=dire;
            		}
            	}
            }
            
            
            boolean run = false;
            int newX = this.x;
            int newY = this.y;
            byte dire = this.curDire;
            // Y steps before x, so in a diagonal step the facing ends left or right. Each axis is
            // clamped to its target: x 10 heading for 20 at speed 6 goes to 16, then 20.
            if (targetY != this.y) {
                if (targetY > this.y) {
                    // 向下行走
                    newY += moveSpeedY;
                    if (newY > targetY) {
                        newY = targetY;
                    }
                    dire = 2;
                } else {
                    // 向上行走
                    newY -= moveSpeedY;
                    if (newY < targetY) {
                        newY = targetY;
                    }
                    dire = 1;
                }
                run = true;
            }
            if (targetX != this.x) {
                if (targetX > this.x) {
                    // 向右行走
                    newX += moveSpeedX;
                    if (newX > targetX) {
                        newX = targetX;
                    }
                    dire = 8;
                } else {
                    // 向左行走
                    newX -= moveSpeedX;
                    if (newX < targetX) {
                        newX = targetX;
                    }
                    dire = 4;
                }
                run = true;
            }

            if (run) {
                setCurDire(dire);
                setCurPosition(newX, newY);
                if (this.isFly()) {
                    this.interactWhileFlying(newX, newY, true);
                }
            }

            // The walk action is shown while moving or pushing a forever direction and the stand
            // action otherwise; a flying character keeps its action.
            if (!isFly()) {
                if (run && this.getAction() == ACTION_STAND) {
                    this.setAction(ACTION_WALK);
                } else if (!run && this.getAction() == ACTION_WALK
                        && this.foreverDire == 0) {
                    this.setAction(ACTION_STAND);
                } else if (!run && this.getAction() == ACTION_STAND
                        && this.foreverDire != 0) {
                    this.setAction(ACTION_WALK);
                }
            }

            if (newX == this.targetX && newY == this.targetY) {
                if (!this.movePathEmpty()) {
                    this.subMovePath();
                }
            }
        } catch (Exception e) {
            Log.warn("DCharacter.run", e);
        }
    }

    public void cleanTransparenceModel() {
        this.transparenceModel = null;
    }

    /**
     * Draws a half-transparent copy clipped to the paintClips rectangle. The copy is cloned once
     * from the current model at transparency 120 and reused until callback code 1 drops it, and
     * the earlier clip is restored afterward.
     */
    public void paintClips(Graphics g) {
        if (!this.visible || this.paintClips == null
                || this.animationModel == null) {
            return;
        }
        if (this.transparenceModel == null) {
            // 半透明模型
            this.transparenceModel = (AnimationModel) this.animationModel
                    .clone(null, true);
            this.transparenceModel.setTransparence(120, true);
            this.setAction(this.getAction());
        }

        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        int oldx = g.getClipX();
        int oldy = g.getClipY();
        g.clipRect(this.paintClips[0], this.paintClips[1],
                this.paintClips[2], this.paintClips[3]);
        g.translate(this.x, this.y);
        if (this.transparenceModel != null) {
            this.transparenceModel.draw(g, 0, 0);
        }
        g.translate(-this.x, -this.y);
        g.setClip(oldx, oldy, oldClipWidth, oldClipHeight);
    }

    /**
     * After the normal paint, passes this character to board.paintDirtyBuilding unless it is
     * flying or its listener painted it.
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (!isFly() && !selfPainted) {
            if (board != null) {
                board.paintDirtyBuilding(g, this);
            }
        }
    }

    /**
     * The listener paints first; a true reply skips the default drawing and also the building pass
     * in paint().
     */
    public void paintSelf(Graphics g) {
        selfPainted = false;
        if (this.characterListener != null) {
            selfPainted = this.characterListener.paintSelf(g);
        }
        if (!selfPainted) {
            super.paintSelf(g);
        }
    }

    /**
     * Clears the follow trail, history and path so nothing from an earlier board carries over.
     */
    protected void onAdded(DBoard board) {
        super.onAdded(board);
        if (this.followTrail != null) {
            this.followTrail.removeAllElements();
        }
        cleanHistoryPaths();
        clearMovePath();
    }

    /**
     * Code 1 drops the transparent copy so paintClips rebuilds it from the current model; other
     * codes are ignored.
     */
    public Object callback(int code, Object p1, Object p2) {
        switch (code) {
            case 1:
                this.cleanTransparenceModel();
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Beyond the superclass copy, only the default and current directions are copied; the chain,
     * path and listener are not, and a new instance starts as a one-member chain.
     */
    public DElement clone(DElement element) {
        DCharacter c = (DCharacter) element;
        if (c == null) {
            c = new DCharacter(this.board);
        }
        super.clone(c);
        c.defaultDire = this.defaultDire;
        c.curDire = this.curDire;
        
        return c;
    }
}
