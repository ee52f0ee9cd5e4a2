/*
 * Runs an offline single-player battle round by round on local copies of the combatants, and
 * encodes each round's outcome as protocol messages for the battle scene. cloneBattler fills the
 * static clones (player, pet, enemy slots). Each do_one_bount call orders the clones by their "sd"
 * value, ticks start-of-round effects, lets each actor act through battleProtocol, ticks
 * end-of-round effects, and returns the round info, an optional battle-over and an optional
 * round-over protocol. Action handlers change clone stats and append typed records to a
 * DataOutputStream; each record bumps the shared operaCont counter. Effects travel as Object[]
 * {Effect, value, cd, original value} entries between each entity's wabAttEff (pending), hotEffect
 * (running) and useHotEffect lists, and cloneBattler has to run before the first do_one_bount
 * because the round works on the static clones.
 */
package com.ea.product.world;

import com.ea.io.net.Protocol;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.frame.ProtocolConstants;
import com.ea.product.frame.RiskFrame;
import com.ea.product.module.Effect;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.util.Log;
import com.ea.util.MathUtil;
import com.ea.util.structure.LinkedHashtable;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class SingleBattle implements Constants, ProtocolConstants {
	/**
	 * 操作数目
	 */
	private static int operaCont = 0;

	/**
	 * 该次运行中调用出来战宠
	 */
	private static int callPetid = 0;

	private static void resetOperaCont() {
	    operaCont = 0;
	}

	private static void addOperaCont() {
	    operaCont++;
	}

	/**
	 * Enemy clones, kept in the same slots as the team array given to cloneBattler, with null
	 * slots left null. getEntyFromPos reaches them by position minus 9.
	 */
	private static Entity[] twoTeamClone;

	private static Entity playerClone;

	private static Entity petClone;

	/**
	 * Drops every clone reference, so nothing from an earlier battle is reused.
	 */
	private static void freeSingelBattler() {
	    twoTeamClone = null;
	    playerClone = null;
	    petClone = null;
	}

	/**
	 * Prepares a new battle. Each present enemy is cloned into the same slot and the player is
	 * cloned. A pet, if there is one, is cloned and gets its passive zx/cjzx effects queued by
	 * addToZx. battleOver is reset so the first round cannot return the result of an earlier
	 * battle.
	 */
	static void cloneBattler(Entity[] twoTeam, Entity player,
	        Entity pet) {
	    freeSingelBattler(); // nothing of the last battle stays: its pet clone, its end
	    battleOver = null;
	    twoTeamClone = new Entity[twoTeam.length];
	    for (int i = 0; i < twoTeam.length; i++) {
	        if (twoTeam[i] != null)
	            twoTeamClone[i] = (Entity) twoTeam[i].clone(null);
	    }

	    playerClone = (Entity) player.clone(null);
	    if (pet != null) {
	        petClone = (Entity) pet.clone(null);
	        addToZx(petClone);
	    }
	}

	/**
	 * Battle-over protocol, built by battleOver() when a side is finished and returned as the
	 * second element of do_one_bount's result. It stays null until that happens.
	 */
	private static Protocol battleOver = null;

	/**
	 * Plays one round. pts[0] carries the player's command and pts[1] the pet's. In baohuOpt and
	 * fangyuOpt, index 0 is the player and index 1 the pet; a nonzero flag there or in bzOpt moves
	 * that actor ahead of everyone else. The result holds the round info protocol, then the
	 * battle-over protocol (null unless the battle ended), then the round-over protocol (null when
	 * the battle ended).
	 */
	static Protocol[] do_one_bount(Entity player, Entity attPet,
	        Entity[] twoTeam, Protocol[] pts, int[] baohuOpt, int[] fangyuOpt,
	        int bzOpt) {
	    // Starts at 1 for the player, then grows by one per present enemy and by one for an
	    // attacking pet. It is written as the leading short of the round-over protocol.
	    int battleCont = 1;
	    for (int i = 0; i < twoTeam.length; i++) {
	        if (twoTeam[i] != null) {
	            battleCont++;
	            // twoTeam and twoTeamClone share slot indices, so a present original means there
	            // is a clone at the same index to prepare.
	            twoTeamClone[i].initBattRoudVa();
	        }
	    }
	    playerClone.initBattRoudVa();
	    if (attPet != null) {
	        battleCont++;
	        // A pet that joined after cloneBattler has no clone yet, so one is made here and its
	        // passive zx/cjzx effects are queued.
	        if (petClone == null) {
	            petClone = (Entity) attPet.clone(null);
	            addToZx(petClone);
	        }
	        // battCall 1 marks a pet replaced by command 2311. Its clone is discarded, attPet is
	        // cloned afresh, and its passive effects are queued again.
	        if (petClone.battCall == 1) {
	            petClone = null;
	            petClone = (Entity) attPet.clone(null);
	            addToZx(petClone);
	        }
	        petClone.initBattRoudVa();
	    }
	    Vector speVec = new Vector();
	    int playeradd = 0;
	    int petadd = 0;

	    // Each set flag appends the actor to speVec, which acts before the speed-ordered list.
	    // playeradd and petadd keep that actor out of the speed insertion below.
	    if (baohuOpt[0] != 0) {
	        playeradd = 1;
	        speVec.addElement(playerClone);
	    }
	    if (baohuOpt[1] != 0) {
	        petadd = 1;
	        speVec.addElement(petClone);
	    }
	    if (fangyuOpt[0] != 0) {
	        playeradd = 1;
	        speVec.addElement(playerClone);
	    }
	    if (fangyuOpt[1] != 0) {
	        petadd = 1;
	        speVec.addElement(petClone);
	    }
	    if (bzOpt != 0) {
	        playeradd = 1;
	        speVec.addElement(playerClone);
	    }

	    Vector enemyVec = new Vector();
	    // Enemy insertion: a newcomer's sd is jittered as (sd * 95 + MathUtil.nextInt(10)) / 100.
	    // It goes in front of the first entry whose raw sd is at least that value, otherwise at
	    // the end. Trace with draws below 100: sd 50 gives [50]; sd 100 jitters to 95, beats 50
	    // and is appended, giving [50, 100]; sd 10 jitters to 9, and 50 is not below 9, so it goes
	    // to the front, giving [10, 50, 100].
	    enemyLoop: for (int i = 0; i < twoTeamClone.length; i++) {
	        if (twoTeamClone[i] == null)
	            continue;
	        if (enemyVec.size() == 0) {
	            enemyVec.addElement(twoTeamClone[i]);
	        } else {
	            int speed = (twoTeamClone[i].getInt("sd") * 95 + MathUtil
	                    .nextInt(10)) / 100;
	            for (int j = 0; j < enemyVec.size(); j++) {
	                Entity ent = (Entity) enemyVec.elementAt(j);
	                if (ent.getInt("sd") < speed) {
	                    if (j == enemyVec.size() - 1) { // 如果这是最后一个
	                        enemyVec.addElement(twoTeamClone[i]);
	                    } else {
	                        continue;
	                    }
	                } else {
	                    enemyVec.insertElementAt(twoTeamClone[i], j);
	                }
	                continue enemyLoop;
	            }
	        }
	    }
	    // The player goes in front of the first entry whose raw sd its jittered sd matches or
	    // beats, otherwise at the end. With enemyVec empty the loop body does not run, so the
	    // player is not placed. With [10, 50, 100] and player sd 60 (jittered 57), the first entry
	    // already qualifies, so the player lands at index 0.
	    if (playeradd == 0) {
	        for (int i = 0; i < enemyVec.size(); i++) {
	            Entity ent = (Entity) enemyVec.elementAt(i);
	            int speed = (playerClone.getInt("sd") * 95 + MathUtil.nextInt(10)) / 100;
	            if (speed >= ent.getInt("sd")) {
	                enemyVec.insertElementAt(playerClone, i);
	                break;
	            } else if (i == enemyVec.size() - 1) {
	                enemyVec.addElement(playerClone);
	                break;
	            }
	        }
	    }

	    // Same placement for the pet clone. It runs after the player's, so the pet is compared
	    // against a list that already holds the player.
	    if (petClone != null && petadd == 0) {
	        for (int i = 0; i < enemyVec.size(); i++) {
	            Entity ent = (Entity) enemyVec.elementAt(i);
	            int speed = (petClone.getInt("sd") * 95 + MathUtil.nextInt(10)) / 100;
	            if (speed >= ent.getInt("sd")) {
	                enemyVec.insertElementAt(petClone, i);
	                break;
	            } else if (i == enemyVec.size() - 1) {
	                enemyVec.addElement(petClone);
	                break;
	            }
	        }
	    }

	    // Final order: the flagged actors in flag order, then the speed list.
	    Vector att_order = new Vector();

	    for (int i = 0; i < speVec.size(); i++) {
	        att_order.addElement(speVec.elementAt(i));
	    }

	    for (int i = 0; i < enemyVec.size(); i++) {
	        att_order.addElement(enemyVec.elementAt(i));
	    }

	    // 记录哪个人物的开始
	    Vector streams = new Vector();
	    // Start phase. For each actor still able to act, passive "start" effects fire, pending
	    // effects are applied, then running "start" effects are ticked. Each actor's bytes become
	    // one entry of streams; skipped actors add none.
	    try {

	        for (int i = 0; i < att_order.size(); i++) {
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            DataOutputStream dos = new DataOutputStream(baos);
	            Entity ent = (Entity) att_order.elementAt(i);
	            if (ent == null || ent.getCurrentHp() <= 0
	                    || ent.fhasCatch == 1 || ent.battExit == 1
	                    || ent.qpOpt == 1 || ent.battCall == 1) {
	                continue;
	            }
	            skillUseToself(ent, ent, ent, "start");
	            effectSetTE(dos, ent);
	            updateEfectTimeStart(dos, ent);

	            dos.close();
	            streams.addElement(baos.toByteArray());
	        }

	    } catch (Exception e) {
	        Log.error("Vòng đấu bắt đầu làm mới buf", e);
	    }
	    // 记录哪个人物的攻击
	    for (int i = 0; i < att_order.size(); i++) {
	        // Checked before every action, so the round stops as soon as one side is finished. A
	        // true result also builds the battleOver protocol.
	        if (battleOver(playerClone, petClone, twoTeamClone)) {
	            break;
	        }
	        // att_order holds the clones present when it was built. findShotOne returns the clone
	        // that is current for that role, that pet or that enemy position.
	        Entity ent = findShotOne((Entity) att_order.elementAt(i));
	        // Besides dead, caught, fled, summoned-away and qp-flagged actors, this also skips an
	        // actor whose dead animation state is set and one revived by an fh effect this round
	        // (isfh).
	        if (ent == null || ent.getCurrentHp() <= 0
	                || ent.isAnimState(BattleScene.battleDead(ent))
	                || ent.fhasCatch == 1 || ent.battExit == 1
	                || ent.battCall == 1 || ent.qpOpt == 1 || ent.isfh == 1)
	            continue;
	        // createDis is called on each command's content before battleProtocol reads fields
	        // from it. The pet acts through petClone and the player through playerClone.
	        if (ent.isModule("pet")) {
	            pts[1].content.createDis();
	            streams.addElement(battleProtocol(pts[1], petClone, playerClone,
	                    petClone, twoTeamClone));
	        } else if (ent.isModule("role")) {
	            pts[0].content.createDis();
	            streams.addElement(battleProtocol(pts[0], playerClone,
	                    playerClone, petClone, twoTeamClone));
	        } else {
	            // 怪物
	            Protocol pr = monster_Att(ent, twoTeamClone, playerClone,
	                    petClone);
	            // A monster gets a protocol built by monster_Att: a byte -1, then the target
	            // position, which is the layout case 2306 reads.
	            pr.content.createDis();
	            streams.addElement(battleProtocol(pr, ent, playerClone, petClone,
	                    twoTeamClone));
	        }
	    }
	    // 玩家宠物复活
	    if (playerClone.fuhOpt != 0) {
	        // fuhOpt holds the HP a revive skill granted. It is applied only after every action,
	        // so the revived actor does not act in this round, and is then cleared.
	        playerClone.set("hp", playerClone.fuhOpt);
	        playerClone.fuhOpt = 0;
	    }
	    if (petClone != null && petClone.fuhOpt != 0) {
	        petClone.set("hp", petClone.fuhOpt);
	        petClone.fuhOpt = 0;
	    }
	    try {
	        // End phase. Every actor except caught, summoned-away and fled ones has its running
	        // effects ticked by updateEffectTime, dead ones included; dead monsters just lose
	        // their effects.
	        for (int i = 0; i < att_order.size(); i++) {
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            DataOutputStream dos = new DataOutputStream(baos);
	            Entity ent = (Entity) att_order.elementAt(i);
	            if (ent.fhasCatch == 1 || ent.battCall == 1 || ent.battExit == 1) {
	                continue;
	            }
	            updateEffectTime(dos, ent);
	            streams.addElement(baos.toByteArray());
	        }

	    } catch (Exception e) {
	        Log.error("Vòng đấu kết thúc làm mới buf", e);

	    }
	    // Stays null when the battle ended, which tells the caller that no round-over data
	    // follows.
	    Protocol roundOver = null;

	    // 整个回合的信息
	    Protocol infoPt = MainMIDlet.logicHandle.createProtocol(
	            (byte) 9, (byte) -2);

	    // The round info protocol (created with bytes 9 and -2) is a short record count followed
	    // by the start, action and end streams in that order. The counter is reset only after it
	    // is written, so the next round counts from 0.
	    try {
	        System.out.println("战斗信息");
	        byte[] infoB = null;
	        infoPt.writeShort(operaCont);
	        for (int i = 0; i < streams.size(); i++) {
	            infoB = (byte[]) streams.elementAt(i);
	            infoPt.writeBytes(infoB);
	        }
	        infoPt.content.createDis();
	        resetOperaCont();

	        // Round-over layout: the participant short, then position, HP, max HP, MP and max MP
	        // for the player, for the pet if it is reported, and for each present enemy clone.
	        if (!battleOver(playerClone, petClone, twoTeamClone)) {
	            roundOver = MainMIDlet.logicHandle.createProtocol(
	                    (byte) 9, (byte) -4);
	            System.out.println("回合结束" + battleCont);
	            roundOver.writeShort(battleCont);
	            roundOverData(roundOver, playerClone);
	            if (petClone != null) {
	                // When command 2311 summoned a pet this round, the Ghost with that id is
	                // reported at the replaced clone's position and its HP and MP are copied into
	                // calledPet. callPetid is cleared so later rounds report the clone again.
	                if (callPetid != 0) {
	                    Ghost temp = (Ghost) Player.player.petHash
	                            .get(new Integer(callPetid));
	                    temp.battlePos = petClone.battlePos;
	                    roundOverData(roundOver, temp);
	                    refreshPetHpmp(temp.getId(), temp.getCurrentHp(), temp
	                            .getCurrentMp());
	                    callPetid = 0;
	                } else if (attPet != null) {
	                    roundOverData(roundOver, petClone);
	                    refreshPetHpmp(petClone.getId(), petClone.getCurrentHp(),
	                            petClone.getCurrentMp());
	                }

	            }
	            for (int i = 0; i < twoTeamClone.length; i++) {
	                if (twoTeamClone[i] != null) {
	                    roundOverData(roundOver, twoTeamClone[i]);
	                }
	            }
	            roundOver.content.createDis();
	        }

	    } catch (Exception ex) {
	        Log.error("Viết thư thất bại", ex);

	    }
	    // Callers depend on this order: info, battle-over, round-over.
	    return new Protocol[] { infoPt, battleOver, roundOver };
	}

	/**
	 * Resolves an order entry to the current clone. Role entries map to playerClone and pet
	 * entries to petClone, whichever clone object was queued. Other entries match an enemy clone
	 * by battlePos, and null is returned when none matches.
	 */
	private static Entity findShotOne(Entity ent) {
	    if (ent.isModule("role")) {
	        return playerClone;
	    }
	    if (ent.isModule("pet")) {
	        return petClone;
	    }
	    for (int i = 0; i < twoTeamClone.length; i++) {
	        Entity temp = twoTeamClone[i];
	        if (temp != null) {
	            if (ent.battlePos == temp.battlePos) {
	                return twoTeamClone[i];
	            }
	        }
	    }
	    return null;
	}

	/**
	 * Executes one actor's turn and returns the bytes it wrote. A forced target (zdOpt not -1)
	 * replaces the command. Otherwise a stopped actor (stopOpt 1) only applies its pending
	 * effects. Otherwise a pet with "zc" at most 60 and zxOpt 0 gets one flee roll. Only after all
	 * that is the command decoded by subcommand. An exception is logged with the description built
	 * in sb, and bytes written before it are still returned.
	 */
	private static byte[] battleProtocol(Protocol pt, Entity att,
	        Entity player, Entity pet, Entity[] twoT) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    StringBuffer sb = new StringBuffer();
	    try {

	        int subCom = pt.combineCommand();
	        if (att.zdOpt != -1) { // 自动攻击状态
	            // 有效性判断攻击对象,攻击对象死亡情况
	            Entity fatte = null;
	            // zdOpt was set by a zdgj effect to the position of the entity to attack. The
	            // first present enemy examined decides the retarget: if it is dead, zdOpt moves to
	            // the first living enemy. Then the enemy at zdOpt is looked up, and the loop moves
	            // on only while that lookup finds nobody.
	            for (int i = 0; i < twoT.length; i++) {
	                if (twoT[i] != null) {
	                    if (twoT[i].getCurrentHp() <= 0) {
	                        for (int j = 0; j < twoT.length; j++) {
	                            if (twoT[j] != null
	                                    && twoT[j].getCurrentHp() > 0) {
	                                att.zdOpt = twoT[j].battlePos;
	                                break;
	                            }
	                        }
	                    }
	                    fatte = getteamTE(att.zdOpt, twoT);
	                    if (fatte == null) {
	                        continue;
	                    } else {
	                        break;
	                    }
	                }
	            }
	            // The forced attack lands only on a living target. zdOpt goes back to -1 either
	            // way, so the forced attack covers a single turn.
	            if (fatte != null && fatte.getCurrentHp() > 0) {
	                doCommandAtt(dos, att, fatte, player, pet, twoT);
	            }
	            att.zdOpt = -1;
	            return baos.toByteArray();
	        } else if (att.stopOpt == 1) { // 被控制住了
	            // The stop flag is consumed here: pending effects are applied, the turn ends, and
	            // stopOpt returns to 0 until a stop effect sets it again.
	            effectSetTE(dos, att);
	            att.stopOpt = 0;
	            return baos.toByteArray();
	        } else if (att.isModule("pet")
	                && att.getInt("zc") <= 60 && att.zxOpt == 0) { // 战宠自动逃跑

	            // zxOpt is set before the roll, so the roll happens once until zxOpt is cleared;
	            // zx and cjzx effects also set it. The pet flees when the draw is below 45 for
	            // "zc" up to 20, below 15 for 21 to 40, and below 5 for 41 to 60. Example: zc 30
	            // with draw 10 flees and writes a flee record with success 1, while draw 20 falls
	            // through to the command.
	            int zcvar = att.getInt("zc");
	            int randVar = MathUtil.nextInt(100);
	            att.zxOpt = 1;
	            if (zcvar <= 20 && 45 > randVar) {
	                att.battExit = 1;
	                writTPData(dos, att.battlePos, (byte) 1);
	                return baos.toByteArray();
	            } else if (zcvar > 20 && zcvar <= 40 && 15 > randVar) {
	                att.battExit = 1;
	                writTPData(dos, att.battlePos, (byte) 1);
	                return baos.toByteArray();
	            } else if (zcvar > 40 && zcvar <= 60 && 5 > randVar) {
	                att.battExit = 1;
	                writTPData(dos, att.battlePos, (byte) 1);
	                return baos.toByteArray();
	            }
	        }

	        switch (subCom) {
	        // The first byte is read just to move past it. A negative position (monster_Att sends
	        // -1 when its only target has ysOpt 1) ends the turn with no record. getEntyFromPos
	        // moves an enemy target that is dead, caught or fled onto the first valid enemy.
	        case 2306:
	            byte rolePet = pt.readByte();
	            short fattPos = pt.readByte();
	            if (fattPos < 0)
	                break;
	            Entity fatt = getEntyFromPos(fattPos, player, pet, twoT);
	            sb.append("BATTLE_COMMON_ATTACK:").append(att).append(",")
	                    .append(fatt).append(",").append(player).append(",")
	                    .append(pet).append(",").append(twoT);

	            doCommandAtt(dos, att, fatt, player, pet, twoT);
	            break;
	        // rolePet 0 means the player acts, otherwise the pet. removeYs clears the actor's
	        // ysOpt and its matching effects before the skill runs.
	        case 2307:

	            rolePet = pt.readByte();
	            int skillid = pt.readInt();
	            short pos = pt.readShort();
	            Entity attProp = rolePet == 0 ? player : pet;
	            removeYs(dos, attProp);
	            sb.append("BATTLE_SKILL_ATTACK:").append(attProp).append(",")
	                    .append(pos).append(",").append(player).append(",")
	                    .append(pet).append(",").append(skillid)
	                    .append(",").append(twoT);
	            doUseSkill(dos, attProp, pos, skillid, twoT, player, pet);
	            break;
	        // Reads package id, slot index, prop id and target position. The int[] {package,
	        // index, prop id} triple is stored in singleBprop by doUseProp and later written into
	        // the battle-over protocol.
	        case 2308:
	            rolePet = pt.readByte();
	            short pagid = pt.readShort();
	            short index = pt.readShort();
	            int propid = pt.readInt();
	            pos = pt.readShort();
	            attProp = rolePet == 0 ? player : pet;
	            fatt = getEntyFromPos(pos, player, pet, twoT);
	            removeYs(dos, attProp);
	            sb.append("BATTLE_USE_PROP:").append(attProp).append(",")
	                    .append(fatt).append(",").append(player).append(",")
	                    .append(pet).append(",").append(pagid).append(",")
	                    .append(index).append(",").append(propid);
	            doUseProp(dos, attProp, fatt, new int[] { pagid, index,
	                    propid });
	            break;

	        // Targets the enemy slot at position minus 9 (position 10 is slot 1). The success byte
	        // is stored in fhasCatch, which removes the enemy from later turns and counts it as
	        // defeated in battleOver; successful positions go to catchPetVec. The actor loses 10
	        // MP whatever the outcome.
	        case 2309:
	            short fattpos = pt.readByte();
	            fatt = twoT[fattpos - 9];
	            byte succ = catchSucc(player, fatt);
	            fatt.fhasCatch = succ;
	            if (succ == 1)
	                BattleScene.battle.catchPetVec
	                        .addElement(new Integer(fattpos));
	            att.set("mp", att.getCurrentMp() - 10);
	            writBZData(dos, att.battlePos, fatt.battlePos, succ);
	            break;

	        // The entity holding battProt is the protected one, and battProt[0] names its
	        // protector. rolePet 0 lets the player shield the pet; otherwise the pet shields the
	        // player and loses its ysOpt effects. doCommandAtt splits the next hit and clears
	        // battProt. No record is written for this command.
	        case 2310:
	            rolePet = pt.readByte();
	            fattPos = (short) pt.readByte();
	            if (rolePet == 0) {
	                pet.battProt = new int[1];
	                pet.battProt[0] = player.battlePos;
	            } else {
	                player.battProt = new int[1];
	                player.battProt[0] = pet.battlePos;
	                removeYs(dos, pet);
	            }

	            break;
	        // Marks the current pet as summoned away, so it stops acting and is replaced by a
	        // fresh clone of the new attPet next round. callPetid drives the round-over report.
	        case 2311:
	            callPetid = pt.readInt();
	            if (pet != null)
	                pet.battCall = 1;
	            writZHData(dos, player.battlePos, (byte) 1);
	            break;
	        // battDef 1 makes doCommandAtt scale incoming damage to 60%.
	        case 2312:
	            rolePet = pt.readByte();
	            if (rolePet == 0) {
	                player.battDef = 1;
	            } else {
	                pet.battDef = 1;
	            }
	            writFYData(dos, rolePet == 0 ? player.battlePos
	                    : pet.battlePos);
	            break;
	        // Succeeds whenever Player.player's level is below 20, otherwise when a draw from
	        // MathUtil.nextInt(100) exceeds 50. A player escape ends the battle through battleOver
	        // with result 1. A pet escape takes the pet out and counts it as down on the own side.
	        case 2313:
	            rolePet = pt.readByte();
	            succ = Player.player.getLevel() < 20 ? (byte) 1
	                    : (byte) (MathUtil.nextInt(100) > 50 ? 1 : 0);
	            if (succ == 1) {
	                if (rolePet == 0) {
	                    player.battExit = 1;
	                } else {
	                    pet.battExit = 1;
	                    removeYs(dos, pet);
	                }
	            }
	            writTPData(dos,
	                    rolePet == 0 ? player.battlePos : pet.battlePos,
	                    succ);
	        }
	    } catch (Exception e) {
	        Log.error("Chiến đấu offline có lỗi:" + sb.toString() + " ,", e);

	    } finally {
	        try {
	            dos.close();
	        } catch (IOException e) {
	        }
	    }
	    return baos.toByteArray();
	}

	/**
	 * Looks up the skill by id in the player's studySkill, or otherwise in the pet's
	 * getPetSkilShow table, and works on a clone of it. Two named skills are gated by HP: the
	 * first needs HP at most 40% of max, the second at least 30%; otherwise the turn ends with
	 * nothing spent. Example: max HP 1000 and HP 500 fails the first gate, since 500 > 400. The
	 * skill's "zylx" value picks one of five handlers, and any other value does nothing.
	 */
	private static void doUseSkill(DataOutputStream dos, Entity att,
	        int fattPos, int skilid, Entity[] twoB, Entity player, Entity pet)
	        throws Exception {
	    Item skil = null;
	    if (att.isModule("role")) {
	        Item skilS = (Item) Player.player.studySkill
	                .get(new Integer(skilid));

	        skil = (Item) skilS.clone(null);
	    } else {
	        LinkedHashtable list = (LinkedHashtable) ((Ghost) pet)
	                .getPetSkilShow();
	        Item skilS = (Item) list.get(new Integer(skilid));

	        skil = (Item) skilS.clone(null);
	    }
	    // 判断使用有效性
	    if ("Ngọc thạch câu phần".equals(skil.getName())
	            && att.getCurrentHp() > att.getMaxHp() * 40 / 100)
	        return;
	    if ("Huyết tính cuồng bạo".equals(skil.getName())
	            && att.getCurrentHp() < att.getMaxHp() * 30 / 100)
	        return;

	    String zylx = skil.getString("zylx");

	    if ("wuli".equals(zylx)) {
	        doUsePhySkill(dos, att, fattPos, skil, twoB);
	    } else if ("magic".equals(zylx)) {
	        doUseMacgSkill(dos, att, fattPos, skil, twoB);
	    } else if ("fsfz".equals(zylx)) {
	        doUseAidSkill(dos, att, fattPos, skil, twoB, player, pet);
	    } else if ("cure".equals(zylx)) {
	        doUsezlSkill(dos, att, fattPos, skil, player, pet);
	    } else if ("reliv".equals(zylx)) {
	        doUseFhSkill(dos, att, fattPos, skil, player, pet);
	    }
	}

	/**
	 * 从技能效果LinkedList里获得触发的、目标为aims的效果Vector
	 */
	private static Vector getEffFSkil(LinkedList effectL, String aims) {
	    // The random roll is made for every effect whose aim is not "none", before the aim filter,
	    // so each such effect consumes one draw. It fires when its "rand" is at least the draw.
	    // The returned entries are clone(null) results of the matching effects.
	    Vector vect = new Vector();
	    for (LinkedListItem item = effectL.getFirst(); item != null; item = item
	            .getNext()) {
	        Effect eTemp = (Effect) item;
	        String aim = eTemp.getString("aim");
	        if ("none".equals(aim))
	            continue;
	        int rand = eTemp.getInt("rand");
	        if (rand >= MathUtil.nextInt(100)) {
	            if (aims.equals(aim))
	                vect.addElement(eTemp.clone(null));// 触发效果
	        }
	    }
	    return vect;
	}

	/**
	 * 使用战技
	 */
	private static void doUsePhySkill(DataOutputStream dos, Entity att,
	        int beginpos, Item skil, Entity[] teamT) throws Exception {
	    // The caster's "skil" passives fire, the cost is paid and self effects are queued. Then up
	    // to "bound" targets from getSkillPos each take damage, a possible crit, the named-skill
	    // rules, extra hits and "other" effects. The combined attack record is written first, then
	    // lifesteal HP records, then each entity's pending effects are applied.
	    int targetNum = skil.getInt("bound");

	    LinkedList effectList = skil.getItemEffectrs(); // 效果
	    Vector xxVec = new Vector();
	    skillUseToself(att, att, null, "skil");
	    subSkillUse(att, skil);

	    skillEffToSelf(att, effectList, skil.getName());

	    // 去掉死人
	    Vector FattVec = new Vector();
	    Vector posV = getSkillPos(beginpos, targetNum, teamT);
	    Vector fattEnd = new Vector();
	    for (int i = 0; i < posV.size(); i++) {
	        Integer pos = (Integer) posV.elementAt(i);
	        Entity fattE = getteamTE(pos.intValue(), teamT);
	        if (fattE != null) {
	            skillUseToself(att, att, fattE, "skil");
	            // Base damage comes from the skill's summed coefficients reduced by the target's
	            // physical remit. A "wlbj" crit scales it by baojiValue and sets the crit byte.
	            int phyD = getPhySkillValue(att, fattE, skil);
	            byte wasen = 0;
	            boolean isbao = isBao("wlbj", att);
	            if (isbao) {
	                phyD = baojiValue(phyD, att);
	                wasen = 1;
	            }
	            int hp = phyD;
	            // The first named skill doubles the damage when the draw exceeds 30, and otherwise
	            // turns it into a heal of half: 80 becomes 160, or -40, which raises the target's
	            // HP by 40 up to its max. The second named skill, on a draw of 75 or less, deals
	            // 10% of the target's max HP; a max of 2000 gives 200.
	            if ("Song nhẫn kích".equals(skil.getName()))
	                if (MathUtil.nextInt(100) > 30) {
	                    hp *= 2;
	                } else {
	                    hp = -(hp * 50 / 100);
	                }
	            else if ("Đoạt mệnh".equals(skil.getName())) {
	                if (MathUtil.nextInt(100) <= 75) {
	                    hp = fattE.getMaxHp() * 10 / 100;
	                }
	            }

	            // Lifesteal is collected only from positive damage, and not for the second named
	            // skill.
	            if (hp > 0 && !"Đoạt mệnh".equals(skil.getName())) {
	                effect_xx(xxVec, att, hp);
	            }
	            int fattHp = fattE.getCurrentHp() - hp;
	            // The cap comes into play when the amount is negative, that is, a heal.
	            if (fattHp > fattE.getMaxHp()) {
	                fattHp = fattE.getMaxHp();
	            }
	            fattE.set("hp", fattHp);
	            if (fattHp <= 0) {
	                skillUseToself(att, att, fattE, "kill");
	            }
	            // Target entry layout used by writPhyAttData: position, crit flag, signed HP
	            // change, counter flag, counter HP change. Skills record no counter.
	            int[] fattinfo = new int[5];
	            fattinfo[0] = fattE.battlePos;
	            fattinfo[1] = wasen;
	            fattinfo[2] = -hp;
	            fattinfo[3] = 0;
	            fattinfo[4] = 0;
	            FattVec.addElement(fattE);
	            fattEnd.addElement(fattinfo);

	            // Only a surviving target gets the skill's "other" effects; a dead one loses all
	            // of its effects instead.
	            if (fattHp > 0) {
	                // 对方的效果
	                Vector fattEff = getEffFSkil(effectList, "other");
	                for (int j = 0; j < fattEff.size(); j++) {
	                    Effect effect = (Effect) fattEff.elementAt(j);
	                    Object[] effOb = getEffectRunValue(att, fattE, effect);
	                    if (effOb != null) {
	                        addEffectToVec(fattE.wabAttEff, effOb);
	                    }
	                }

	                // An "ny" entry rescales only the reported number, not the HP already set. An
	                // attacker grade at least the target grade plus 5 reports 150% (100 shown as
	                // 150). An attacker grade plus 5 below the target grade reports 50%.
	                Object[] ny = findTagEff(fattE.wabAttEff, "ny", "");
	                if (ny != null) {
	                    if (att.getInt("grade") >= fattE.getInt("grade") + 5) {
	                        fattinfo[2] = -(Math.abs(fattinfo[2]) * 150 / 100);
	                    } else if (att.getInt("grade") + 5 < fattE
	                            .getInt("grade")) {
	                        fattinfo[2] = -(Math.abs(fattinfo[2]) * 50 / 100);
	                    }
	                }

	                // 连击
	                Object[] obj = findTagEff(fattE.wabAttEff, "lj", "");
	                // An "lj" entry's cd is the count of extra hits, each rolled and recorded
	                // separately. The chain stops when the target reaches 0 HP, and the entry is
	                // removed after use. These extra hits add no lifesteal.
	                if (obj != null) {
	                    int cd = ((Integer) obj[2]).intValue();
	                    for (int j = 0; j < cd; j++) {
	                        int[] fattLJ = new int[5];
	                        int phytd = getPhySkillValue(att, fattE, skil);
	                        byte wasent = 0;
	                        boolean isbaot = isBao("wlbj", att);
	                        if (isbaot) {
	                            phytd = baojiValue(phytd, att);
	                            wasent = 1;
	                        }
	                        int hpt = phytd;
	                        int fattHpt = fattE.getCurrentHp() - hpt;
	                        fattE.set("hp", fattHpt);
	                        fattLJ[0] = fattE.battlePos;
	                        fattLJ[1] = wasent;
	                        fattLJ[2] = -hpt;
	                        fattLJ[3] = 0;
	                        fattLJ[4] = 0;
	                        fattEnd.addElement(fattLJ);
	                        if (fattHpt <= 0) {
	                            break;
	                        }
	                    }
	                    removeTagEff(fattE.wabAttEff, "lj", "");

	                }
	            } else {
	                fattE.freeEffect(); // 为死人的效果全部专移
	            }
	        }
	    }
	    // The attack record goes out before the lifesteal records, so the hit comes before the
	    // heal in the stream.
	    writPhyAttData(dos, att.battlePos, fattEnd, skil.getName());
	    for (int i = 0; i < xxVec.size(); i++) {
	        Object[] xx = (Object[]) xxVec.elementAt(i);

	        int value = ((Integer) xx[1]).intValue();
	        writEfghp(dos, att.battlePos, "hp", value);
	        // Each lifesteal entry writes an HP record with its amount and raises the attacker's
	        // HP, capped at max.
	        int addHp = att.getCurrentHp() + value > att.getMaxHp() ? att
	                .getMaxHp() : att.getCurrentHp() + value;
	        att.set("hp", addHp);
	    }

	    // Pending effects are applied to the attacker first, then to each target in hit order.
	    effectSetTE(dos, att);
	    for (int i = 0; i < FattVec.size(); i++) {
	        Entity fattE = (Entity) FattVec.elementAt(i);
	        effectSetTE(dos, fattE);
	    }
	}

	/**
	 * Revives the player or pet: a beginpos equal to the player's position picks the player,
	 * anything else picks the pet. A living target ends the call with nothing spent. The heal from
	 * getZlValue, capped at max HP, is parked in fuhOpt and applied by do_one_bount after all
	 * actions; e.g. a heal of 300 on max 800 parks 300, and a heal of 1000 parks 800. Records are
	 * kind 13 for the position, then a kind-6 record with the positive amount.
	 */
	private static void doUseFhSkill(DataOutputStream dos, Entity att,
	        int beginpos, Item skil, Entity player, Entity pet)
	        throws Exception {
	    LinkedList effectList = skil.getItemEffectrs(); // 效果

	    Entity fatTeam = beginpos == player.battlePos ? player : pet;
	    if (fatTeam.getCurrentHp() > 0)
	        return;// 不计算活人

	    skillUseToself(att, att, fatTeam, "skil");
	    subSkillUse(att, skil);
	    skillEffToSelf(att, effectList, skil.getName());

	    if (fatTeam != null) {
	        int zilV = getZlValue(att, skil);
	        byte wasen = 0;

	        int hp = zilV;
	        int fattHp = fatTeam.getCurrentHp() + hp > fatTeam.getMaxHp() ? fatTeam
	                .getMaxHp()
	                : fatTeam.getCurrentHp() + hp;
	        fatTeam.fuhOpt = fattHp;
	        Vector fattEff = getEffFSkil(effectList, "other");
	        for (int j = 0; j < fattEff.size(); j++) {
	            Effect effect = (Effect) fattEff.elementAt(j);
	            Object[] effOb = getEffectRunValue(att, fatTeam, effect);
	            if (effOb != null) {
	                addEffectToVec(fatTeam.wabAttEff, effOb);
	            }
	        }

	        int[] macgDe = new int[] { beginpos, wasen, hp };
	        Vector vec = new Vector();
	        vec.addElement(macgDe);

	        wirtFhCsAttData(dos, beginpos);
	        writMacgeAttData(dos, att.battlePos, vec, skil);

	        effectSetTE(dos, att);
	        effectSetTE(dos, fatTeam);
	    }
	}

	/**
	 * 使用治疗技能
	 */
	private static void doUsezlSkill(DataOutputStream dos, Entity att,
	        int beginpos, Item skil, Entity player, Entity pet)
	        throws Exception {
	    // Targets by "useob": "own" heals the caster, "frien" the player or pet at beginpos, and
	    // "frown" up to "bound" of player and pet via getSkillPos. Any other value leaves posV
	    // empty, so only the cost and self effects apply and a record with zero targets is
	    // written.
	    LinkedList effectList = skil.getItemEffectrs(); // 效果

	    String useob = skil.getString("useob");
	    int targetNum = skil.getInt("bound");

	    skillUseToself(att, att, null, "skil");
	    subSkillUse(att, skil);

	    skillEffToSelf(att, effectList, skil.getName());

	    // 获得用在谁身上
	    Vector posV = new Vector();
	    Entity[] fatTeam = null;
	    if ("own".equals(useob)) {
	        fatTeam = new Entity[1];
	        fatTeam[0] = att;
	        posV.addElement(new Integer(att.battlePos));// 用在战斗中自己身上
	    } else if ("frien".equals(useob)) {
	        fatTeam = new Entity[1];
	        fatTeam[0] = beginpos == player.battlePos ? player : pet;
	        posV.addElement(new Integer(beginpos));
	    } else if ("frown".equals(useob)) {
	        fatTeam = new Entity[] { player, pet };
	        posV = getSkillPos(beginpos, targetNum, fatTeam);
	    }

	    // 去掉死人
	    Vector FattVec = new Vector();
	    Vector fattEnd = new Vector();
	    for (int i = 0; i < posV.size(); i++) {
	        Integer pos = (Integer) posV.elementAt(i);
	        Entity fattE = getteamTE(pos.intValue(), fatTeam);
	        if (fattE != null && fattE.getCurrentHp() > 0) {
	            // fattE 接受的攻方效果
	            skillUseToself(fattE, fattE, att, "");
	            // A "jl" entry on the target blocks the heal for that target, which then gets no
	            // record.
	            Object[] jzzl = findTagEff(fattE.wabAttEff, "jl", "");
	            if (jzzl == null) {
	                // The heal is getZlValue, and a "fsbj" crit scales it. The target's "bcure"
	                // passives may then queue a "dps" entry that rewrites the amount through
	                // getEff_attribute; a mul value of 5000 turns 300 into 150.
	                int zilV = getZlValue(att, skil);
	                boolean isbao = isBao("fsbj", att);
	                byte wasen = 0;
	                if (isbao) {
	                    zilV = baojiValue(zilV, att);
	                    wasen = 1;
	                }

	                skillUseToself(fattE, fattE, fattE, "bcure");
	                Object[] dps = findTagEff(fattE.wabAttEff, "dps", "bcure");
	                if (dps != null) {
	                    Effect effect = (Effect) dps[0];
	                    zilV = getEff_attribute(effect, zilV);
	                }
	                int hp = zilV;
	                // Capped at max HP: HP 700 with max 800 and a heal of 150 ends at 800.
	                int fattHp = fattE.getCurrentHp() + hp > fattE.getMaxHp() ? fattE
	                        .getMaxHp()
	                        : fattE.getCurrentHp() + hp;
	                fattE.set("hp", fattHp);
	                // 对方的效果
	                Vector fattEff = getEffFSkil(effectList, "other");
	                for (int j = 0; j < fattEff.size(); j++) {
	                    Effect effect = (Effect) fattEff.elementAt(j);
	                    Object[] effOb = getEffectRunValue(att, fattE, effect);
	                    if (effOb != null) {
	                        addEffectToVec(fattE.wabAttEff, effOb);
	                    }
	                }

	                int[] macgDe = new int[] { pos.intValue(), wasen, hp };

	                FattVec.addElement(fattE);
	                fattEnd.addElement(macgDe);

	            }
	        }
	    }

	    writMacgeAttData(dos, att.battlePos, fattEnd, skil);

	    effectSetTE(dos, att);
	    for (int i = 0; i < FattVec.size(); i++) {
	        Entity fattE = (Entity) FattVec.elementAt(i);
	        effectSetTE(dos, fattE);
	    }

	}

	/**
	 * Applies effects only, no damage. "useob" "enemy" targets up to "bound" enemies, "own" the
	 * caster, "frien" the player or pet at beginpos, and anything else up to "bound" of player and
	 * pet. For each target, the caster's and the target's own passives fire, then the skill's
	 * "other" effects are queued.
	 */
	private static void doUseAidSkill(DataOutputStream dos, Entity att,
	        int beginpos, Item skil, Entity[] teamT, Entity player, Entity pet)
	        throws Exception {
	    LinkedList effectList = skil.getItemEffectrs(); // 效果

	    String useob = skil.getString("useob");
	    int targetNum = skil.getInt("bound");

	    skillUseToself(att, att, null, "skil");
	    subSkillUse(att, skil);
	    skillEffToSelf(att, effectList, skil.getName());

	    // 获得用在谁身上
	    Vector posV = new Vector();
	    Entity[] fatTeam;
	    if ("enemy".equals(useob)) {
	        fatTeam = teamT;
	        posV = getSkillPos(beginpos, targetNum, fatTeam);
	    } else if ("own".equals(useob)) {
	        fatTeam = new Entity[1];
	        fatTeam[0] = att;
	        posV.addElement(new Integer(att.battlePos));// 用在战斗中自己身上
	    } else if ("frien".equals(useob)) {
	        fatTeam = new Entity[1];
	        fatTeam[0] = beginpos == player.battlePos ? player : pet;
	        posV.addElement(new Integer(beginpos));
	    } else {
	        fatTeam = new Entity[] { player, pet };
	        posV = getSkillPos(beginpos, targetNum, fatTeam);
	    }
	    // 去掉死人
	    Vector fattEnd = new Vector();
	    Vector FattVec = new Vector();
	    for (int i = 0; i < posV.size(); i++) {
	        Integer pos = (Integer) posV.elementAt(i);
	        Entity fattE = getteamTE(pos.intValue(), fatTeam);
	        if (fattE != null) {
	            skillUseToself(att, att, fattE, "skil");
	            skillUseToself(fattE, fattE, fattE, "");
	            // A "cj" entry adds its cd to every incoming effect's "cd" and is removed after
	            // this target; a cj cd of 2 turns an effect cd of 3 into 5. A "jsh" entry blocks
	            // incoming "sh" effects.
	            Object[] cj = findTagEff(fattE.wabAttEff, "cj", "");
	            Object[] jzsh = findTagEff(fattE.wabAttEff, "jsh", "");

	            // 对方的效果
	            Vector fattEff = getEffFSkil(effectList, "other");
	            for (int j = 0; j < fattEff.size(); j++) {
	                Effect effect = (Effect) fattEff.elementAt(j);
	                String effecttype = effect.getString("type");
	                if (jzsh != null && "sh".equals(effecttype)) // 拒绝伤
	                    continue;
	                if (cj != null) {
	                    int cjEcd = ((Integer) cj[2]).intValue();
	                    effect.set("cd", cjEcd + effect.getInt("cd"));
	                }
	                Object[] effOb = getEffectRunValue(att, fattE, effect);
	                if (effOb != null) {
	                    addEffectToVec(fattE.wabAttEff, effOb);
	                }
	            }

	            if (cj != null)
	                removeTagEff(fattE.wabAttEff, "cj", "");
	            FattVec.addElement(fattE);
	            fattEnd.addElement(pos);
	        }
	    }
	    // The aid record lists only target positions, in processing order.
	    writAidAttData(dos, att.battlePos, fattEnd, skil);
	    effectSetTE(dos, att);

	    for (int i = 0; i < FattVec.size(); i++) {
	        Entity fattE = (Entity) FattVec.elementAt(i);
	        effectSetTE(dos, fattE);
	    }
	}

	/**
	 * Works like the physical skill, but damage comes from getMofaAttValue and the crit roll uses
	 * "fsbj". There are no named-skill rules, extra hits or lifesteal. "other" effects are queued
	 * on every target, including one just killed after freeEffect cleared it.
	 */
	private static void doUseMacgSkill(DataOutputStream dos, Entity att,
	        int beginpos, Item skil, Entity[] teamT) throws Exception {
	    int targetNum = skil.getInt("bound");
	    LinkedList effectList = skil.getItemEffectrs(); // 效果

	    skillUseToself(att, att, null, "skil");
	    subSkillUse(att, skil);
	    skillEffToSelf(att, effectList, skil.getName());

	    // 去掉死人
	    Vector FattVec = new Vector();
	    Vector posV = getSkillPos(beginpos, targetNum, teamT);
	    Vector fattEnd = new Vector();
	    for (int i = 0; i < posV.size(); i++) {
	        Integer pos = (Integer) posV.elementAt(i);
	        Entity fattE = getteamTE(pos.intValue(), teamT);
	        if (fattE != null) {
	            skillUseToself(att, att, fattE, "skil");
	            int macgD = getMofaAttValue(att, fattE, skil);
	            boolean isbao = isBao("fsbj", att);
	            byte wasen = 0;
	            if (isbao) {
	                macgD = baojiValue(macgD, att);
	                wasen = 1;
	            }
	            int hp = macgD;
	            int fattHp = fattE.getCurrentHp() - hp;
	            if (fattHp > fattE.getMaxHp()) {
	                fattHp = fattE.getMaxHp();
	            }
	            fattE.set("hp", fattHp);
	            if (fattHp <= 0) {
	                fattE.freeEffect(); // 是死人就免疫所有玩的效果，除过状态的
	                skillUseToself(att, att, fattE, "kill");
	            }
	            // 对方的效果
	            Vector fattEff = getEffFSkil(effectList, "other");
	            for (int j = 0; j < fattEff.size(); j++) {
	                Effect effect = (Effect) fattEff.elementAt(j);
	                Object[] effOb = getEffectRunValue(att, fattE, effect);
	                if (effOb != null) {
	                    addEffectToVec(fattE.wabAttEff, effOb);
	                }
	            }
	            // Entry layout for writMacgeAttData: position, crit flag, negated damage.
	            int[] macgDe = new int[] { pos.intValue(), wasen, -hp };

	            FattVec.addElement(fattE);
	            fattEnd.addElement(macgDe);
	        }
	    }
	    writMacgeAttData(dos, att.battlePos, fattEnd, skil);

	    effectSetTE(dos, att);
	    for (int i = 0; i < FattVec.size(); i++) {
	        Entity fattE = (Entity) FattVec.elementAt(i);
	        effectSetTE(dos, fattE);
	    }
	}

	/**
	 * Empties the entity's pending list in two passes and writes the resulting records. In the
	 * first pass, entries whose Effect "cd" is at least 1 and whose remaining cd is positive are
	 * duration effects. A copy of each goes to hotEffect (dropped if hotEffect already has that
	 * type and event), an icon-add record is written, and a "ys" entry still at its full cd takes
	 * effect now.
	 */
	private static void effectSetTE(DataOutputStream dos, Entity ent)
	        throws Exception {
	    Vector addHotVec = new Vector();
	    // 将瞬间要加的效果加入使用列表
	    for (int i = 0; i < ent.wabAttEff.size(); i++) {
	        Object[] effarr = (Object[]) ent.wabAttEff.elementAt(i);
	        Effect eff = (Effect) effarr[0];
	        int cd = ((Integer) effarr[2]).intValue();
	        if (eff.getInt("cd") >= 1 && cd > 0) {
	            Object[] temp = new Object[effarr.length];
	            for (int j = 0; j < temp.length; j++) {
	                temp[j] = effarr[j];
	            } // 临时效果，设置效果
	            addEffectToVec(ent.hotEffect, temp);
	            addHotVec.addElement(effarr);
	            String icon = eff.getString("icon");
	            if (!"".equals(icon))
	                writEfAnmtAdd(dos, ent.battlePos, icon);
	            String effType = eff.getString("type");
	            if ("ys".equals(effType) && eff.getInt("cd") == cd) {
	                setEffectRunValue(ent, effarr, false);
	            }
	        }
	    }
	    // Moved entries are removed after the loop, so removal does not shift the indices being
	    // iterated.
	    for (int i = 0; i < addHotVec.size(); i++) {
	        ent.wabAttEff.removeElement(addHotVec.elementAt(i));
	    }
	    // In the second pass, everything still pending is an instant effect. Its records are
	    // written via sendEfghp, it is applied with reduce false, and it is removed, so wabAttEff
	    // ends empty.
	    addHotVec.removeAllElements();

	    // 计算瞬间效果
	    for (int i = 0; i < ent.wabAttEff.size(); i++) {
	        Object[] effe = (Object[]) ent.wabAttEff.elementAt(i);
	        Effect effect = (Effect) effe[0];
	        String effType = effect.getString("type");
	        int var = ((Integer) effe[1]).intValue();
	        int cd = ((Integer) effe[2]).intValue();
	        sendEfghp(dos, effType, ent, var, effect, cd);
	        String icon = effect.getString("icon");
	        if (!"".equals(icon))
	            writEfAnmtAdd(dos, ent.battlePos, icon);
	        addHotVec.addElement(effe);
	        setEffectRunValue(ent, effe, false);
	    }
	    for (int i = 0; i < addHotVec.size(); i++) {
	        ent.wabAttEff.removeElement(addHotVec.elementAt(i));
	    }

	}

	/**
	 * Writes the visible change for one effect value. "cs" writes only once its cd is 0 or less,
	 * as a kind-13 record plus an HP record; "fh" writes the same at any cd. hp, the three poison
	 * types and "bfbhp" write an HP record, and "mp" writes an MP record only for a living entity;
	 * other types write nothing. The value written is the effect's stored value, not the resulting
	 * HP.
	 */
	private static void sendEfghp(DataOutputStream dos, String effType,
	        Entity ent, int value, Effect effect, int cd) throws Exception {
	    int showpos = ent.battlePos;
	    if (effType.equals("cs") && cd <= 0) {
	        wirtFhCsAttData(dos, showpos);
	        writEfghp(dos, showpos, "hp", value);
	    } else if (effType.equals("fh")) {
	        wirtFhCsAttData(dos, showpos);
	        writEfghp(dos, showpos, "hp", value);
	    } else if ("hp".equals(effType) || "cjdu".equals(effType)
	            || "gjdu".equals(effType) || "du".equals(effType)
	            || "bfbhp".equals(effType)) {
	        writEfghp(dos, showpos, "hp", value);
	    } else if ("mp".equals(effType)) {
	        if (ent.getCurrentHp() > 0)
	            writEfghp(dos, showpos, "mp", value);
	    }
	}

	/**
	 * Ticks running effects whose event is "start", writing records for each; an entry whose cd
	 * minus 1 is below 1 counts as expiring. Expired entries get an icon-remove record, are
	 * reverted (stop and zdgj run with reduce false), and are dropped from hotEffect and
	 * useHotEffect. Cds are decremented and effects re-applied only when nothing expired, so a
	 * call that removes one entry leaves the others' cd unchanged.
	 */
	private static void updateEfectTimeStart(DataOutputStream dos, Entity ent)
	        throws Exception {
	    Vector tempV = new Vector();
	    for (int i = 0; i < ent.hotEffect.size(); i++) {
	        Object[] effObject = (Object[]) ent.hotEffect.elementAt(i);
	        Effect eff = (Effect) effObject[0];
	        String event = eff.getString("event");
	        if (event.equals("start")) {
	            int cd = ((Integer) effObject[2]).intValue() - 1;
	            if (cd < 1)
	                tempV.addElement(effObject);

	            int endv = ((Integer) effObject[1]).intValue();
	            sendEfghp(dos, eff.getString("type"), ent, endv, eff, cd);
	        }
	    }
	    if (tempV.size() > 0) { // 表明这个buf已经结束了,将有影响的buf去掉
	        for (int j = 0; j < tempV.size(); j++) {
	            Object[] removeob = (Object[]) tempV.elementAt(j);
	            Effect effect = (Effect) removeob[0];
	            String icon = effect.getString("icon");

	            String event = effect.getString("event");
	            if (event.equals("start")) {
	                if (!"".equals(icon))
	                    writEfAnmtDIS(dos, ent.battlePos, icon);
	                String type = effect.getString("type");
	                if (!"stop".equals(type) && !"zdgj".equals(type)) {
	                    setEffectRunValue(ent, removeob, true);
	                } else {
	                    setEffectRunValue(ent, removeob, false);
	                }
	                ent.hotEffect.removeElement(removeob);
	                ent.useHotEffect.removeElement(removeob);
	            }
	        }
	    } else {
	        for (int i = 0; i < ent.hotEffect.size(); i++) {
	            Object[] effObject = (Object[]) ent.hotEffect.elementAt(i);
	            Effect eff = (Effect) effObject[0];
	            String effType = eff.getString("type");
	            String event = eff.getString("event");
	            if (event.equals("start")) {
	                // On the first tick the entry's cd is lowered and the entry is added to
	                // useHotEffect. Later ticks find the entry with the same type and event there
	                // and lower that one. Trace: cd 3 becomes 2 and is added, the next call makes
	                // it 1, and the call after sees 0, which is below 1, and removes it.
	                Object[] ob = findTagEff(ent.useHotEffect, effType, event);
	                if (ob == null) {
	                    int cd = ((Integer) effObject[2]).intValue();
	                    effObject[2] = new Integer(cd - 1);
	                    ent.useHotEffect.addElement(effObject);
	                } else {
	                    int cd = ((Integer) ob[2]).intValue();
	                    ob[2] = new Integer(cd - 1);
	                }
	                setEffectRunValue(ent, effObject, false);

	            }
	        }
	    }

	}

	/**
	 * The same tick as updateEfectTimeStart, but for running effects of every event, run at round
	 * end. A dead "mnst" entity just has freeEffect called and writes nothing.
	 */
	private static void updateEffectTime(DataOutputStream dos, Entity ent)
	        throws Exception {
	    Vector tempV = new Vector();
	    if (ent.isModule("mnst") && ent.getCurrentHp() <= 0) {
	        ent.freeEffect();
	        return;
	    }
	    for (int i = 0; i < ent.hotEffect.size(); i++) {
	        Object[] effObject = (Object[]) ent.hotEffect.elementAt(i);
	        Effect eff = (Effect) effObject[0];
	        int cd = ((Integer) effObject[2]).intValue() - 1;
	        if (cd < 1)
	            tempV.addElement(effObject);

	        int endv = ((Integer) effObject[1]).intValue();
	        sendEfghp(dos, eff.getString("type"), ent, endv, eff, cd);
	    }
	    if (tempV.size() > 0) { // 表明这个buf已经结束了,将有影响的buf去掉
	        for (int j = 0; j < tempV.size(); j++) {
	            Object[] removeob = (Object[]) tempV.elementAt(j);
	            Effect effect = (Effect) removeob[0];
	            String icon = effect.getString("icon");
	            if (!"".equals(icon))
	                writEfAnmtDIS(dos, ent.battlePos, icon);
	            String type = effect.getString("type");
	            if (!"stop".equals(type) && !"zdgj".equals(type)) {
	                setEffectRunValue(ent, removeob, true);
	            } else {
	                setEffectRunValue(ent, removeob, false);
	            }
	            ent.hotEffect.removeElement(removeob);
	            ent.useHotEffect.removeElement(removeob);
	        }
	    } else {
	        for (int i = 0; i < ent.hotEffect.size(); i++) {
	            Object[] effObject = (Object[]) ent.hotEffect.elementAt(i);
	            Effect eff = (Effect) effObject[0];
	            String effType = eff.getString("type");
	            String event = eff.getString("event");

	            Object[] ob = findTagEff(ent.useHotEffect, effType, event);
	            if (ob == null) {
	                int cd = ((Integer) effObject[2]).intValue();
	                effObject[2] = new Integer(cd - 1);
	                ent.useHotEffect.addElement(effObject);
	            } else {
	                int cd = ((Integer) ob[2]).intValue();
	                ob[2] = new Integer(cd - 1);
	            }
	            setEffectRunValue(ent, effObject, false);

	        }
	    }
	}

	/**
	 * Returns the first entry with both the given type and event. An event of "" matches only
	 * entries whose event is "".
	 */
	private static Object[] findTagEff(Vector vector, String tag, String event) {
	    for (int i = 0; i < vector.size(); i++) {
	        Object[] fObj = (Object[]) vector.elementAt(i);
	        Effect eff = (Effect) fObj[0];
	        String effPrope = eff.getString("type");
	        if (tag.equals(effPrope) && event.equals(eff.getString("event"))) {
	            return fObj;
	        }
	    }
	    return null;
	}

	/**
	 * Removes only the first match and stops right away, so the enumeration is not continued after
	 * the vector changes.
	 */
	private static void removeTagEff(Vector vector, String tag, String event) {
	    Enumeration enmnue = vector.elements();
	    while (enmnue.hasMoreElements()) {
	        Object[] obj = (Object[]) enmnue.nextElement();
	        Effect eff = (Effect) obj[0];
	        String effPrope = eff.getString("type");
	        String effevent = eff.getString("event");
	        if (effPrope.equals(tag) && effevent.equals(event)) {
	            vector.removeElement(obj);
	            break;
	        }
	    }
	}

	/**
	 * 给Vector添加一个效果
	 */
	private static void addEffectToVec(Vector vec, Object[] effs) {
	    // Keeps at most one entry per type and event pair. A newcomer whose pair is already
	    // present is dropped, and the existing entry and its cd stay untouched.
	    String addEfType = ((Effect) effs[0]).getString("type");
	    String addEfEvent = ((Effect) effs[0]).getString("event");
	    boolean isAdd = true;
	    for (int i = 0; i < vec.size(); i++) {
	        Object[] srceff = (Object[]) vec.elementAt(i);
	        Effect srceffct = (Effect) srceff[0];
	        String srcEfType = srceffct.getString("type");
	        String event = srceffct.getString("event");
	        if (srcEfType.equals(addEfType) && event.equals(addEfEvent)) {
	            isAdd = false;
	            break;
	        }
	    }
	    if (isAdd) {
	        vec.addElement(effs);
	    }
	}

	/**
	 * 返回一个效果对象 {效果, 结果值, cd, 原值}
	 */
	private static Object[] getEffectRunValue(Entity att, Entity fatt,
	        Effect eff) {
	    // Stat types (sd, wlfy, fsfy, fk, fsgj, wlgj) store the target's current stat as the
	    // original, kept for reverting, and the getEff_attribute result as the value. stop and
	    // hlgj store 1, zdgj and zx/cjzx store the source's position, the marker list stores -1,
	    // and the HP-style types store a computed amount. An unlisted type returns null, which
	    // every caller skips.
	    String effType = eff.getString("type");
	    Integer cd = new Integer(eff.getInt("cd"));
	    if ("sd".equals(effType)) { // 速度
	        int speed = fatt.getInt("sd");
	        Integer srcV = new Integer(speed);
	        Integer endV = new Integer(getEff_attribute(eff, speed));
	        return new Object[] { eff, endV, cd, srcV };
	    }
	    if ("wlfy".equals(effType)) { // 物理防御
	        int cuflfy = fatt.getInt("wlfy");
	        Integer srcV = new Integer(cuflfy);
	        Integer endV = new Integer(getEff_attribute(eff, cuflfy));
	        return new Object[] { eff, endV, cd, srcV };
	    }
	    if ("fsfy".equals(effType)) { // 法术防御
	        int cufsfy = fatt.getInt("fsfy");
	        Integer srcV = new Integer(cufsfy);
	        Integer endV = new Integer(getEff_attribute(eff, cufsfy));
	        return new Object[] { eff, endV, cd, srcV };
	    }
	    if ("fk".equals(effType)) { // 抗性
	        int cufk = fatt.getInt("fk");
	        Integer srcV = new Integer(cufk);
	        Integer endV = new Integer(getEff_attribute(eff, cufk));
	        return new Object[] { eff, endV, cd, srcV };
	    }
	    if ("fsgj".equals(effType)) { // 法术攻击
	        int cufg = fatt.getInt("fsgj");
	        Integer srcV = new Integer(cufg);
	        Integer endV = new Integer(getEff_attribute(eff, cufg));
	        return new Object[] { eff, endV, cd, srcV };
	    }
	    if ("wlgj".equals(effType)) { // 物理攻击
	        int cuwg = fatt.getInt("wlgj");
	        Integer srcV = new Integer(cuwg);
	        Integer endV = new Integer(getEff_attribute(eff, cuwg));
	        return new Object[] { eff, endV, cd, srcV };
	    }
	    if ("stop".equals(effType)) { // 停止
	        Integer stop = new Integer(1);
	        return new Object[] { eff, stop, cd, new Integer(-1) };
	    }
	    if ("hlgj".equals(effType)) { // 攻击对方 hulgjOpt
	        Integer hul = new Integer(1);
	        return new Object[] { eff, hul, cd, new Integer(-1) };
	    }
	    if ("zdgj".equals(effType)) { // 攻击对方 zdgOpt
	        return new Object[] { eff, new Integer(att.battlePos), cd,
	                new Integer(-1) };
	    }
	    // Side effect: building a zx or cjzx entry sets zxOpt on the source entity, which stops
	    // the pet flee roll in battleProtocol.
	    if ("zx".equals(effType) || "cjzx".equals(effType)) {
	        att.zxOpt = 1;
	        return new Object[] { eff, new Integer(att.battlePos), cd,
	                new Integer(-1) };
	    }
	    if ("dps".equals(effType) || "mpuse".equals(effType)
	            || "lj".equals(effType) || "zj".equals(effType)
	            || "mybj".equals(effType) || "jsh".equals(effType)
	            || "qp".equals(effType) || "ys".equals(effType)
	            || "fj".equals(effType) || "ft".equals(effType)
	            || "myfj".equals(effType) || "xx".equals(effType)
	            || "ny".equals(effType) || "jl".equals(effType)
	            || "cj".equals(effType) || "jul".equals(effType)) {
	        return new Object[] { eff, new Integer(-1), cd, new Integer(-1) };
	    }
	    // An "sh" entry with effect value 0 stores 0, and doCommandAtt turns the first hit into a
	    // heal. Otherwise it stores the source's "fsgj" as a pool that doCommandAtt drains.
	    if ("sh".equals(effType)) {
	        Integer souhHp = null;
	        int effV = eff.getInt("value");
	        if (effV == 0) {
	            souhHp = new Integer(0);
	        } else {
	            souhHp = new Integer(att.getInt("fsgj"));
	        }
	        return new Object[] { eff, souhHp, cd, new Integer(-1) };
	    }
	    if ("cs".equals(effType)) { // 立即死亡 直接将人物将死 死缓状态
	        // The product is computed in long and clamped to Integer.MAX_VALUE: max HP 5000 with
	        // value 2000 gives 1000.
	        long effVT = (long) fatt.getMaxHp() * eff.getInt("value") / 10000L;
	        int effV = effVT > Integer.MAX_VALUE ? Integer.MAX_VALUE
	                : (int) effVT;
	        Integer endV = new Integer(effV);
	        return new Object[] { eff, endV, cd, new Integer(-1) };
	    } else if ("cjdu".equals(effType)) { // 中毒
	        // The three poison tiers store minus 12%, 10% and 8% of max HP; for a max of 1000 that
	        // is -120, -100 and -80.
	        Integer endHp = new Integer(-(fatt.getMaxHp() * 12 / 100));
	        return new Object[] { eff, endHp, cd, new Integer(-1) };
	    } else if ("gjdu".equals(effType)) { // 高级毒
	        Integer endHp = new Integer(-(fatt.getMaxHp() * 10 / 100));
	        return new Object[] { eff, endHp, cd, new Integer(-1) };
	    } else if ("du".equals(effType)) { // 普通毒
	        Integer endHp = new Integer(-(fatt.getMaxHp() * 8 / 100));
	        return new Object[] { eff, endHp, cd, new Integer(-1) };
	    }
	    if ("fh".equals(effType)) { // 复活
	        Integer endHp = new Integer(getEff_attribute(eff, fatt.getMaxHp()));
	        return new Object[] { eff, endHp, cd, new Integer(-1) };
	    }

	    // "mp" and "hp" use getEff_HPmp, whose mul case scales the source's "fsgj" rather than the
	    // current value. "bfbhp" scales max HP.
	    if ("mp".equals(effType)) {
	        int cump = fatt.getCurrentMp();
	        Integer endV = new Integer(getEff_HPmp(eff, att, cump));
	        return new Object[] { eff, endV, cd, new Integer(-1) };
	    }
	    if ("hp".equals(effType)) {
	        int cump = fatt.getCurrentHp();
	        Integer endV = new Integer(getEff_HPmp(eff, att, cump));
	        return new Object[] { eff, endV, cd, new Integer(-1) };
	    }
	    if ("bfbhp".equals(effType)) {
	        int cump = fatt.getMaxHp();
	        Integer endV = new Integer(getEff_attribute(eff, cump));
	        return new Object[] { eff, endV, cd, new Integer(-1) };
	    }
	    return null;
	}

	/**
	 * 获得计算过效果后的值
	 */
	private static int getEff_attributeSet(String addt, int curtV, int endV) {
	    // Combines a current value with an amount from getEff_attribute. "mul" and unknown modes
	    // replace the current value. "add" and "sub" add to it, since getEff_attribute already
	    // made the "sub" amount negative. Example: current 100 with an add amount of 20 gives 120,
	    // and with a mul amount of 150 gives 150.
	    int endValue;
	    if ("mul".equals(addt)) { // 乘法
	        endValue = endV;
	    } else if ("add".equals(addt)) { // 加法
	        endValue = curtV + endV;
	    } else if ("sub".equals(addt)) { // 减法
	        endValue = curtV + endV; // 在这是负值
	    } else {
	        endValue = endV;
	    }
	    return endValue;
	}

	/**
	 * 加血时的效果
	 */
	private static int getEff_HPmpSet(String addt, int curtV, int endV) {
	    // "set" replaces the current value; any other mode adds to it, so HP 300 plus 50 gives
	    // 350.
	    int endValue;
	    if ("set".equals(addt)) {
	        endValue = endV;
	    } else {
	        endValue = curtV + endV;
	    }
	    return endValue;
	}

	/**
	 * 获得经过效果后的值
	 */
	private static int getEff_attribute(Effect effect, int srcVar) {
	    // Effect values are in units of 1/10000. "mul" scales the source: 200 with 15000 gives
	    // 300. "add" and unknown modes give value/10000, so 50000 gives 5, and "sub" gives the
	    // negation. Integer division drops remainders, so an add value of 9999 yields 0.
	    String addt = effect.getString("addt");
	    int addV = effect.getInt("value");
	    int endValue = 0;
	    if ("mul".equals(addt)) { // 乘法
	        endValue = srcVar * addV / 10000;
	    } else if ("add".equals(addt)) { // 加法
	        endValue = addV / 10000;
	    } else if ("sub".equals(addt)) { // 减法
	        endValue = -addV / 10000;
	    } else {
	        endValue = addV / 10000;

	    }
	    return endValue;
	}

	/**
	 * Like getEff_attribute, except that "mul" scales the source entity's "fsgj" and srcVar is not
	 * used: fsgj 400 with value 5000 gives 200.
	 */
	private static int getEff_HPmp(Effect effect, Entity att, int srcVar) {
	    String addt = effect.getString("addt");
	    int addV = effect.getInt("value");
	    int endValue = 0;
	    if ("mul".equals(addt)) { // 乘法
	        endValue = att.getInt("fsgj") * addV / 10000;
	    } else if ("add".equals(addt)) { // 加法
	        endValue = addV / 10000;
	    } else if ("sub".equals(addt)) { // 减法
	        endValue = -addV / 10000;
	    } else {
	        endValue = addV / 10000;
	    }
	    return endValue;
	}

	/**
	 * Applies an entry when reduce is false and reverts it when reduce is true. Stat types revert
	 * to the stored original or take the combined value floored at 0. Flag types set or clear
	 * their field, and HP, MP and percent-HP amounts are clamped to [0, max]. Types in the no-op
	 * list change nothing here because their callers read them directly with findTagEff.
	 */
	private static void setEffectRunValue(Entity fattEnt, Object[] effArr,
	        boolean reduce) {

	    Effect effect = (Effect) effArr[0];
	    int endV = ((Integer) effArr[1]).intValue();
	    int cd = ((Integer) effArr[2]).intValue();
	    int srcV = ((Integer) effArr[3]).intValue();

	    String effType = effect.getString("type");
	    String addt = effect.getString("addt");

	    if ("sd".equals(effType)) { // 速度
	        if (reduce) {
	            fattEnt.set("sd", srcV);
	        } else {
	            int var = getEff_attributeSet(addt, fattEnt
	                    .getInt("sd"), endV);
	            if (var <= 0)
	                var = 0;
	            fattEnt.set("sd", var);
	        }
	    } else if ("wlfy".equals(effType)) { // 物理防御
	        if (reduce) {
	            fattEnt.set("wlfy", srcV);
	        } else {
	            int var = getEff_attributeSet(addt, fattEnt.getInt("wlfy"), endV);
	            if (var <= 0)
	                var = 0;
	            fattEnt.set("wlfy", var);
	        }
	    } else if ("fsfy".equals(effType)) { // 法术防御
	        if (reduce) {
	            fattEnt.set("fsfy", srcV);
	        } else {
	            int var = getEff_attributeSet(addt, fattEnt.getInt("fsfy"), endV);
	            if (var <= 0)
	                var = 0;
	            fattEnt.set("fsfy", var);
	        }
	    } else if ("fk".equals(effType)) { // 抗性
	        if (reduce) {
	            fattEnt.set("fk", srcV);
	        } else {
	            int var = getEff_attributeSet(addt, fattEnt
	                    .getInt("fk"), endV);
	            if (var <= 0)
	                var = 0;
	            fattEnt.set("fk", var);
	        }
	    } else if ("fsgj".equals(effType)) { // 法术攻击
	        if (reduce) {
	            fattEnt.set("fsgj", srcV);
	        } else {
	            int var = getEff_attributeSet(addt, fattEnt
	                    .getInt("fsgj"), endV);
	            if (var <= 0)
	                var = 0;
	            fattEnt.set("fsgj", var);
	        }
	    } else if ("wlgj".equals(effType)) { // 物理攻击
	        if (reduce) {
	            fattEnt.set("wlgj", srcV);
	        } else {
	            int var = getEff_attributeSet(addt, fattEnt
	                    .getInt("wlgj"), endV);
	            if (var <= 0)
	                var = 0;
	            fattEnt.set("wlgj", var);
	        }
	    } else if ("stop".equals(effType)) { // 停止
	        // Stop is set on apply only. Reverting leaves stopOpt alone; battleProtocol clears it
	        // after consuming the stopped turn.
	        if (!reduce) {
	            fattEnt.stopOpt = endV;
	        }
	    } else if ("hlgj".equals(effType)) { // 除去狂乱
	        if (reduce) {
	            fattEnt.hulOpt = 0;
	        } else {
	            fattEnt.hulOpt = endV;
	        }
	    } else if ("qp".equals(effType)) {
	        if (reduce) {
	            fattEnt.qpOpt = 0;
	        } else {
	            fattEnt.qpOpt = 1;
	        }
	    } else if ("zdgj".equals(effType)) { // 攻击对方 zdgOpt
	        // The stored value is the source's battlePos: below 4 selects the player clone,
	        // otherwise the pet clone. That clone's zdOpt becomes this entity's position, forcing
	        // it to attack here on its next turn.
	        if (!reduce) {
	            Entity temp = endV < 4 ? playerClone : petClone;
	            temp.zdOpt = fattEnt.battlePos;
	        }
	    } else if ("cs".equals(effType)) { // 立即死亡 直接将人物将死
	        // A "cs" entry sets HP to its stored value on revert, or once its cd is 0 or less.
	        if (reduce || cd <= 0)
	            fattEnt.set("hp", endV);
	    } else if ("fh".equals(effType)) { // 复活
	        if (!reduce) {
	            fattEnt.set("hp",
	                    endV > fattEnt.getMaxHp() ? fattEnt.getMaxHp() : endV);
	            fattEnt.isfh = 1;
	        }
	    } else if ("ys".equals(effType)) { // 隐身
	        if (reduce) {
	            fattEnt.ysOpt = 0;
	        } else {
	            fattEnt.ysOpt = 1;
	        }
	    } else if ("cjdu".equals(effType)) { // 中毒
	        if (!reduce) {
	            // Poison adds its negative value to HP, floored at 0, and the two higher tiers
	            // also drain MP by 6% and 5% of max HP. With max HP 1000 and HP 500, the top tier
	            // leaves HP 380 and takes 60 MP.
	            int varend = fattEnt.getCurrentHp() + endV;
	            if (varend < 0)
	                varend = 0;
	            fattEnt.set("hp", varend);
	            int varEndMp = fattEnt.getCurrentMp() - fattEnt.getMaxHp() * 6
	                    / 100;
	            if (varEndMp < 0)
	                varEndMp = 0;
	            fattEnt.set("mp", varEndMp);
	        }
	    } else if ("gjdu".equals(effType)) { // 高级毒
	        if (!reduce) {
	            int varend = fattEnt.getCurrentHp() + endV;
	            if (varend < 0)
	                varend = 0;
	            fattEnt.set("hp", varend);
	            int varEndMp = fattEnt.getCurrentMp() - fattEnt.getMaxHp() * 5
	                    / 100;
	            if (varEndMp < 0)
	                varEndMp = 0;
	            fattEnt.set("mp", varEndMp);
	        }
	    } else if ("du".equals(effType)) { // 普通毒
	        if (!reduce) {
	            int varend = fattEnt.getCurrentHp() + endV;
	            if (varend < 0)
	                varend = 0;
	            fattEnt.set("hp", varend);
	        }
	    } else if ("jsh".equals(effType) || "sh".equals(effType)
	            || "dps".equals(effType) || "mybj".equals(effType)
	            || "zj".equals(effType) || "mpuse".equals(effType)
	            || "fj".equals(effType) || "ft".equals(effType)
	            || "myfj".equals(effType) || "xx".equals(effType)
	            || "ny".equals(effType) || "jl".equals(effType)
	            || "cj".equals(effType) || "jul".equals(effType)) {
	        // 不用采取措施
	    } else if ("hp".equals(effType)) { // 加血
	        // getEff_HPmpSet adds the stored amount (or replaces HP for "set"), and the result is
	        // clamped to [0, max HP]: HP 900 plus 200 with max 1000 gives 1000.
	        if (!reduce) {
	            int var = getEff_HPmpSet(addt, fattEnt.getCurrentHp(), endV);
	            if (var < 0)
	                var = 0;
	            if (var > fattEnt.getMaxHp())
	                var = fattEnt.getMaxHp();
	            fattEnt.set("hp", var);
	        }
	    } else if ("mp".equals(effType)) { // 加mp
	        if (!reduce) {
	            int var = getEff_HPmpSet(addt, fattEnt.getCurrentMp(), endV);
	            if (var < 0)
	                var = 0;
	            if (var > fattEnt.getMaxMp())
	                var = fattEnt.getMaxMp();
	            fattEnt.set("mp", var);
	        }
	    } else if ("bfbhp".equals(effType)) { // 百分比血加
	        if (!reduce) {
	            int var = getEff_HPmpSet(addt, fattEnt.getCurrentHp(), endV);
	            if (var < 0)
	                var = 0;
	            if (var > fattEnt.getMaxHp())
	                var = fattEnt.getMaxHp();
	            fattEnt.set("hp", var);
	        }
	    }

	}

	/**
	 * 在攻方的一方获得位置的Entity
	 */
	private static Entity getteamTE(int pos, Entity[] teamT) {
	    // Linear search by battlePos. Null slots are skipped, and null is returned when no one
	    // holds pos.
	    for (int i = 0; i < teamT.length; i++) {
	        if (teamT[i] != null && teamT[i].battlePos == pos) {
	            return teamT[i];
	        }
	    }
	    return null;
	}

	/**
	 * 在一方随机选取若干个人物位置
	 * 
	 * @param size 个数
	 * @param teamT 队伍人员
	 */
	private static Vector getPosRand(int size, Entity[] teamT) {
	    // Collects the positions of living, present, uncaught entities that have not fled, then
	    // removes random ones until at most size remain. The survivors keep array order, and a
	    // size of 0 or less leaves none.
	    Vector posV = new Vector();
	    for (int i = 0; i < teamT.length; i++) {
	        if (teamT[i] != null && teamT[i].getCurrentHp() > 0
	                && teamT[i].battExit != 1 && teamT[i].fhasCatch != 1) {
	            posV.addElement(new Integer(teamT[i].battlePos));
	        }
	    }
	    while (posV.size() > size) {
	        posV.removeElementAt(MathUtil.nextInt(posV.size()));
	    }
	    return posV;
	}

	/**
	 * 使用技能时候获得目标位置
	 * 
	 * @param bgeinpos 首选目标的位置
	 * @param size 个数
	 * @param teamT 真正可能用的队伍
	 */
	private static Vector getSkillPos(int bgeinpos, int size, Entity[] teamT) {
	    // The preferred position comes first if its holder is alive, followed by other living
	    // members that have not fled or been caught, in array order, and the list is cut to size.
	    // Example: living positions 9, 10 and 11 with 11 preferred and size 2 give [11, 9]; if 11
	    // is dead they give [9, 10]. k stays -1 when nobody living holds bgeinpos.
	    Vector posV = new Vector();
	    int k = -1;
	    for (int i = 0; i < teamT.length; i++) {
	        if (teamT[i] == null)
	            continue;
	        if (teamT[i].getCurrentHp() > 0) {
	            if (teamT[i].battlePos == bgeinpos) {
	                k = i;
	            } else {
	                if (teamT[i].battExit != 1 && teamT[i].fhasCatch != 1) {
	                    posV.addElement(new Integer(teamT[i].battlePos));
	                }
	            }

	        }
	    }
	    if (k > -1) {
	        if (teamT[k] != null && teamT[k].getCurrentHp() > 0) {
	            posV.insertElementAt(new Integer(bgeinpos), 0); // 插在第一个位置
	        }
	    }
	    Vector temp = new Vector();
	    int num = size > posV.size() ? posV.size() : size;
	    for (int i = 0; i < num; i++) {
	        temp.addElement(posV.elementAt(i));
	    }
	    return temp;
	}

	/**
	 * 减去战技的消耗
	 */
	private static void subSkillUse(Entity att, Item skill) {
	    // The MP cost is "mpuse", reshaped by an "mpuse"/"skil" running effect on the caster (mul
	    // 5000 halves 40 to 20), and the remaining MP is floored at 0. Non-"mnst" casters also pay
	    // "lquse" from "anger" and "hluse" from "huol", each floored at 0.
	    int mpuse = skill.getInt("mpuse");
	    Object[] obj = findTagEff(att.hotEffect, "mpuse", "skil");
	    if (obj != null) {
	        mpuse = getEff_attribute((Effect) obj[0], mpuse);
	    }
	    int cump = att.getCurrentMp() - mpuse < 0 ? 0 : att.getCurrentMp()
	            - mpuse;
	    att.set("mp", cump);
	    if (!att.isModule("mnst")) {
	        int lquse = skill.getInt("lquse");
	        int culq = att.getInt("anger") - lquse < 0 ? 0 : att.getInt("anger")
	                - lquse;
	        att.set("anger", culq);
	        int huoluse = skill.getInt("hluse");
	        int cuhl = att.getInt("huol") - huoluse < 0 ? 0 : att.getInt("huol")
	                - huoluse;
	        att.set("huol", cuhl);
	    }
	}

	/**
	 * 战斗开始给一个人物添加他所有的被动技能中的持续型效果
	 */
	private static void addToZx(Entity ent) {

	    // Reads the entity's passive list bdSkilEffect and queues only zx and cjzx types into its
	    // pending list. Because getEffectRunValue sets zxOpt for these, a pet passed here skips
	    // the flee roll.
	    for (int i = 0; i < ent.bdSkilEffect.size(); i++) {
	        Effect effect = (Effect) ent.bdSkilEffect.elementAt(i);
	        String type = effect.getString("type");
	        if ("zx".equals(type) || "cjzx".equals(type)) { // 持续效果
	            Object[] temp = getEffectRunValue(ent, ent, effect);
	            if (temp != null) {
	                addEffectToVec(ent.wabAttEff, temp);
	            }
	        }
	    }
	}

	/**
	 * 在遇到事件时判断被动技能效果的有效性并选择生效
	 */
	private static void skillUseToself(Entity ent, Entity self, Entity other,
	        String event) {
	    // Fires passive effects whose event matches. Each non-"none" match rolls "rand" against a
	    // draw, and effects whose name starts with the prefix checked below are left to
	    // skillEffToSelf. "self" effects go to self's pending list only if self has no entry of
	    // that type and event in useHotEffect or wabAttEff, and they need a non-null other unless
	    // the type is "mybj". Any other aim goes to other's pending list under the same duplicate
	    // check and is skipped when other is null.
	    for (int i = 0; i < ent.bdSkilEffect.size(); i++) {
	        Effect effect = (Effect) ent.bdSkilEffect.elementAt(i);
	        String aim = effect.getString("aim");
	        String type = effect.getString("type");
	        String efevent = effect.getString("event");
	        if (efevent.equals(event)) {
	            if ("none".equals(aim))
	                continue;
	            int rand = effect.getInt("rand");
	            if (rand >= MathUtil.nextInt(100)) {
	                if (effect.getName().startsWith("U minh lệ quỷ ")) {
	                    // 此类效果由技能使用时单独处理
	                } else if (aim.equals("self")) {
	                    Object[] temp = findTagEff(self.useHotEffect, type,
	                            event);
	                    if (temp == null) {
	                        temp = findTagEff(self.wabAttEff, type, event);
	                        if (temp == null) {
	                            if (other != null) {
	                                temp = getEffectRunValue(self, other, effect);
	                                if (temp != null) {
	                                    addEffectToVec(self.wabAttEff, temp);
	                                }
	                            } else if ("mybj".equals(type)) {
	                                temp = getEffectRunValue(self, self, effect);
	                                if (temp != null) {
	                                    addEffectToVec(self.wabAttEff, temp);
	                                }
	                            }
	                        }
	                    }
	                } else {
	                    if (other != null) {

	                        Object[] temp = findTagEff(other.useHotEffect, type,
	                                event);
	                        if (temp == null) {
	                            temp = findTagEff(other.wabAttEff, type, event);
	                            if (temp == null) {
	                                temp = getEffectRunValue(self, other, effect);
	                                if (temp != null) {
	                                    addEffectToVec(other.wabAttEff, temp);
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	        }
	    }
	}

	/**
	 * Queues a skill's "self" effects on the caster. The two names tested first get nothing here,
	 * since skillEffspecial handles them. For the third name, passives with the name prefix that
	 * win their roll rewrite the value of same-type self effects: mul multiplies, add adds, sub
	 * subtracts, and otherwise the passive value replaces it, so 3000 with add 1000 becomes 4000.
	 * The new value is stored on the effect before its entry is built.
	 */
	private static void skillEffToSelf(Entity att, LinkedList skilleff,
	        String name) {
	    if ("Linh âm chú".equals(name)) {
	    } else if ("Tiên phát trị nhân".equals(name)) {
	    } else {
	        Vector kuangmo = new Vector();
	        if ("Chu thần trảm".equals(name)) {
	            for (int i = 0; i < att.bdSkilEffect.size(); i++) {
	                Effect effect = (Effect) att.bdSkilEffect.elementAt(i);
	                if (effect.getName().startsWith("U minh lệ quỷ ")) {
	                    int rand = effect.getInt("rand");
	                    if (rand >= MathUtil.nextInt(100)) {
	                        kuangmo.addElement(effect);
	                    }
	                }
	            }
	        }
	        Vector attEff = getEffFSkil(skilleff, "self");
	        for (int j = 0; j < attEff.size(); j++) {
	            Effect effect = (Effect) attEff.elementAt(j);
	            String effectType = effect.getString("type");
	            int var = effect.getInt("value");
	            if (kuangmo.size() > 0) {
	                for (int i = 0; i < kuangmo.size(); i++) {
	                    Effect kuangmoEf = (Effect) kuangmo.elementAt(i);
	                    String type = kuangmoEf.getString("type");
	                    String addt = kuangmoEf.getString("addt");
	                    int varTemp = kuangmoEf.getInt("value");
	                    if (effectType.equals(type)) {
	                        if ("mul".equals(addt))
	                            var = var * varTemp;
	                        else if ("add".equals(addt))
	                            var = var + varTemp;
	                        else if ("sub".equals(addt))
	                            var = var - varTemp;
	                        else var = varTemp;
	                        effect.set("value", var);
	                    }
	                }
	            }
	            Object[] effOb = getEffectRunValue(att, att, effect);
	            if (effOb != null) {
	                addEffectToVec(att.wabAttEff, effOb);
	            }
	        }
	    }
	}

	/**
	 * 起始的时候启动
	 */
	private static void skillEffspecial(Entity att, LinkedList skilleff,
	        String name) {
	    // Runs only for the two names that skillEffToSelf skips. Their self effects go straight
	    // into hotEffect as running effects, bypassing the pending list.
	    if ("Linh âm chú".equals(name)) {
	    } else if ("Tiên phát trị nhân".equals(name)) {
	    } else {
	        return;
	    }
	    Vector attEff = getEffFSkil(skilleff, "self");
	    for (int j = 0; j < attEff.size(); j++) {
	        Effect effect = (Effect) attEff.elementAt(j);
	        Object[] effOb = getEffectRunValue(att, att, effect);
	        if (effOb != null) {
	            addEffectToVec(att.hotEffect, effOb); // 启动效果
	        }
	    }
	}

	// 使用道具
	private static void doUseProp(DataOutputStream dos, Entity att,
	        Entity fatt, int[] propInfo) throws Exception {
	    // The prop is fetched by package and slot index from Player.player. An "hf" prop needs a
	    // living target and a "cs" prop a dead one; otherwise the call returns with no record and
	    // the prop is not logged. After the user's own pending effects are applied, "other"
	    // effects are built with the user as both source and measured entity and queued on the
	    // target.
	    Itemz usedProp = Player.player.getPackage(propInfo[0]).getItemzByIndex(
	            propInfo[1]);
	    String propType = usedProp.getItemType();
	    if ("hf".equals(propType) && fatt.getCurrentHp() <= 0) {
	        return;
	    }
	    if ("cs".equals(propType) && fatt.getCurrentHp() > 0) {
	        return;
	    }
	    LinkedList effList = ((Item) usedProp.getItem()).getItemEffectrs();
	    BattleScene.battle.singleBprop.addElement(propInfo);

	    writPropData(dos, att.battlePos, fatt.battlePos);
	    effectSetTE(dos, att);
	    Vector propEff = getEffFSkil(effList, "other");
	    for (int j = 0; j < propEff.size(); j++) {
	        Effect effect = (Effect) propEff.elementAt(j);
	        Object[] effOb = getEffectRunValue(att, att, effect);
	        if (effOb != null) {
	            addEffectToVec(fatt.wabAttEff, effOb);
	        }
	    }
	    effectSetTE(dos, fatt);
	}

	/**
	 * Resolves a plain attack. On a miss, a zero record is written and the attacker's pending
	 * effects are applied. On a hit, passives fire first (the target's "" and "batk", then the
	 * attacker's "" and "atk"), so their entries affect this hit. Damage then passes through crit,
	 * defense, protection, dps modifiers, absorb and jul, followed by kill handling, counter,
	 * chained and extra hits, records, lifesteal, effects and retaliation.
	 */
	private static void doCommandAtt(DataOutputStream dos, Entity att,
	        Entity fatt, Entity player, Entity pet, Entity[] two)
	        throws Exception {
	    boolean ishit = isHit(att, fatt);
	    byte wasen = 0;

	    Vector infos = new Vector();
	    if (!ishit) {
	        int[] fattinfo = new int[5];
	        fattinfo[0] = fatt.battlePos;
	        fattinfo[1] = wasen;
	        fattinfo[2] = 0;
	        fattinfo[3] = 0;
	        fattinfo[4] = 0;
	        infos.addElement(fattinfo);

	        writPhyAttData(dos, att.battlePos, infos, "");
	        effectSetTE(dos, att);
	        return;
	    }
	    skillUseToself(fatt, fatt, null, "");
	    skillUseToself(fatt, fatt, att, "batk");

	    // 命中的情况
	    skillUseToself(att, att, null, "");
	    skillUseToself(att, att, fatt, "atk");

	    int demage = getWuliAttValue(att, fatt, att.getInt("wlgj"));

	    // A "mybj" entry on the target rules out the crit roll.
	    Object[] objmybj = findTagEff(fatt.wabAttEff, "mybj", "");
	    if (objmybj == null) {
	        boolean isbao = isBao("wlbj", att);
	        if (isbao) {
	            demage = baojiValue(demage, att);
	            wasen = 1;
	        }
	    }
	    // 防御完好
	    if (fatt.battDef == 1) {
	        // Defending or a qp flag cuts damage to 60%, so 100 becomes 60. The two do not stack
	        // because of the else.
	        demage = demage * 60 / 100;
	    } else if (fatt.qpOpt == 1) {
	        demage = demage * 60 / 100;
	    }
	    int demageProtected = 0; // 保护伤害
	    // The protector named in battProt[0] (below 4 is the player, otherwise the pet) takes 40%
	    // of the damage, at least 1, and the target keeps 60%; 100 splits into 40 and 60. A
	    // kind-10 record is written and battProt is cleared, so protection covers one hit.
	    if (fatt.battProt != null) {
	        demageProtected = demage * 40 / 100 <= 0 ? 1 : demage * 40 / 100;
	        demage = demage * 60 / 100;
	        // 保护
	        Entity temp = fatt.battProt[0] < 4 ? player : pet;
	        Entity tempFatt = fatt.battProt[0] < 4 ? pet : player;
	        int fattTempHp = temp.getCurrentHp() - demageProtected;
	        temp.set("hp", fattTempHp);
	        writBHData(dos, temp.battlePos, tempFatt.battlePos,
	                -demageProtected);
	        fatt.battProt = null;
	    }
	    // Four "dps" modifiers run in turn: target pending "batk", target running "batk", attacker
	    // pending "atk", attacker running "". Each feeds the damage through getEff_attribute (mul
	    // 8000 turns 100 into 80) and lifts a result of 0 to 1.
	    Object[] dps = findTagEff(fatt.wabAttEff, "dps", "batk");
	    if (dps != null) { // 减少伤害
	        Effect effect = (Effect) dps[0];
	        demage = getEff_attribute(effect, demage);
	        if (demage == 0)
	            demage = 1;
	    }
	    dps = findTagEff(fatt.useHotEffect, "dps", "batk");
	    if (dps != null) { // 减少伤害
	        Effect effect = (Effect) dps[0];
	        demage = getEff_attribute(effect, demage);
	        if (demage == 0)
	            demage = 1;
	    }

	    dps = findTagEff(att.wabAttEff, "dps", "atk");
	    if (dps != null) { // 增加攻击力
	        Effect effect = (Effect) dps[0];
	        demage = getEff_attribute(effect, demage);
	        if (demage == 0)
	            demage = 1;
	    }
	    dps = findTagEff(att.useHotEffect, "dps", "");

	    if (dps != null) { // 增加攻击力
	        Effect effect = (Effect) dps[0];
	        demage = getEff_attribute(effect, demage);
	        if (demage == 0)
	            demage = 1;
	    }

	    int hp = demage <= 0 ? 1 : demage;
	    // Absorb: with effect value 0, the first hit turns into a heal of the same size and the
	    // stored value becomes 1, so later hits pass. Otherwise the stored pool is drained. A pool
	    // of 300 hit for 100 leaves 200 and deals 1. A pool of 50 hit for 100 deals 50 and leaves
	    // -50, after which hits pass unchanged.
	    Object[] souh = findTagEff(fatt.hotEffect, "sh", "");
	    if (souh != null) { // 伤害吸收
	        Effect sohuE = (Effect) souh[0];
	        int effV = sohuE.getInt("value");
	        Integer value = (Integer) souh[1];
	        if (effV == 0) {
	            if (value.intValue() == 0) {
	                hp = -hp; // 吸收
	                souh[1] = new Integer(1);
	            }
	        } else {
	            if (value.intValue() > 0) {
	                int temp = value.intValue() - hp;
	                if (temp > 0) {
	                    hp = 1;
	                } else {
	                    hp = Math.abs(temp); // 减掉剩余HP
	                }
	                souh[1] = new Integer(temp);
	            }
	        }
	    }
	    // jul scales the hit by 9000 plus a draw below (value - 9000), over 10000. With value
	    // 11000 and a draw of 1000 the factor is 10000/10000, so 100 stays 100.
	    Object[] jlieObj = findTagEff(att.wabAttEff, "jul", "");
	    if (jlieObj != null) {
	        Effect jlie = (Effect) jlieObj[0];
	        int var = 9000 + MathUtil.nextInt(jlie.getInt("value") - 9000);
	        hp = hp * var / 10000;
	    }
	    int fattHp = fatt.getCurrentHp() - hp;
	    fatt.set("hp", fattHp);
	    Object[] ftObj = null;
	    // When the target dies, the protection it was giving is dropped: a dead player clears the
	    // pet's battProt, and a dead pet clears the player's. Its effects are then cleared and
	    // kill/bkill passives fire. For a survivor, its "ft"/"batk" entry is kept for retaliation
	    // at the end.
	    if (fattHp <= 0) {
	        if (fatt instanceof Player) {
	            if (pet != null) { // 所带宠物保护无效
	                pet.battProt = null;
	            }
	        } else if (fatt.isModule("pet")) {
	            player.battProt = null;
	        }
	        fatt.freeEffect();
	        skillUseToself(att, att, fatt, "kill");
	        skillUseToself(fatt, att, fatt, "bkill");
	    } else {
	        ftObj = findTagEff(fatt.wabAttEff, "ft", "batk"); // 还手
	    }
	    int demageFJ = 0;
	    // A counter needs a living, unstopped target without "myfj". An "fj" entry scales the
	    // target's physical damage against the attacker; otherwise isSquel may grant an unscaled
	    // counter. Attacker HP is reduced with no floor.
	    if (!(fattHp <= 0 || fatt.stopOpt != 0)) {
	        Object[] myfjbd = findTagEff(fatt.wabAttEff, "myfj", "batk");
	        if (myfjbd == null) {
	            Object[] fjbd = findTagEff(fatt.wabAttEff, "fj", "batk"); // 反击
	            if (fjbd != null) {
	                demageFJ = getWuliAttValue(fatt, att, fatt.getInt("wlgj"));
	                Effect effect = (Effect) fjbd[0];
	                demageFJ = getEff_attribute(effect, demageFJ);
	            } else if (isSquel(fatt)) {
	                demageFJ = getWuliAttValue(fatt, att, fatt.getInt("wlgj"));
	            }
	        }
	    }

	    att.set("hp", att.getCurrentHp() - demageFJ);

	    // Lifesteal amounts are collected here and applied after the attack record.
	    Vector xxVec = new Vector();
	    effect_xx(xxVec, att, hp);

	    int[] fattinfo = new int[5];
	    fattinfo[0] = fatt.battlePos;
	    fattinfo[1] = wasen;
	    fattinfo[2] = -hp;
	    fattinfo[3] = demageFJ == 0 ? 0 : 1;
	    fattinfo[4] = -demageFJ;
	    infos.addElement(fattinfo);
	    // 使用的人附加效果
	    Object[] obj = findTagEff(att.wabAttEff, "zj", "kill"); // 攻击将死的同时扩展攻击
	    if (obj != null) {
	        Effect zjeff = (Effect) obj[0];
	        int cd = ((Integer) obj[2]).intValue();
	        Vector posV = getPosRand(cd, two);
	        for (int i = 0; i < posV.size(); i++) {
	            int pos = ((Integer) posV.elementAt(i)).intValue();
	            Entity fattzj = getteamTE(pos, two);
	            int effvalue = getEff_attribute(zjeff, att.getInt("wlgj"));
	            int wlgj = getEff_attributeSet(zjeff.getString("addt"), att
	                    .getInt("wlgj"), effvalue);
	            int demagezj = getWuliAttValue(att, fattzj, wlgj);
	            boolean isbaozj = isBao("wlbj", att);
	            int wasenzj = 0;
	            if (isbaozj) {
	                demagezj = baojiValue(demagezj, att);
	                wasenzj = 1;
	            }
	            int hpzj = demagezj;
	            int fattHpzj = fattzj.getCurrentHp() - hpzj;
	            fattzj.set("hp", fattHpzj);
	            int demageFJzj = 0;
	            if (!(fattHpzj <= 0 || fattzj.stopOpt != 0)) {
	                if (isSquel(fattzj)) { // 必须反击麻痹，眩晕不反击
	                    demageFJzj = getWuliAttValue(fattzj, att, fattzj
	                            .getInt("wlgj"));
	                }
	            }
	            att.set("hp", att.getCurrentHp() - demageFJzj);

	            int[] fattinfozj = new int[5];
	            fattinfozj[0] = pos;
	            fattinfozj[1] = wasenzj;
	            fattinfozj[2] = -hpzj;
	            fattinfozj[3] = demageFJzj == 0 ? 0 : 1;
	            fattinfozj[4] = -demageFJzj;
	            infos.addElement(fattinfozj);

	            effect_xx(xxVec, att, hpzj);

	            if (att.getCurrentHp() <= 0) {
	                break;
	            }
	            if (fattHpzj > 0) { // 将死以后不再生效
	                break;
	            }
	        }
	        removeTagEff(att.wabAttEff, "zj", "kill");
	    }
	    // An "lj"/"atk" entry adds one more hit on a living target. It is worth the reshaped wlgj
	    // taken directly, without defense reduction; it may crit and it feeds lifesteal. The entry
	    // is removed afterwards.
	    Object[] objLj = findTagEff(att.wabAttEff, "lj", "atk");
	    if (fatt.getCurrentHp() <= 0)
	        objLj = null;
	    if (objLj != null) {
	        int[] fattLJ = new int[5];
	        Effect ect = (Effect) objLj[0];
	        int effvalue = getEff_attribute(ect, att.getInt("wlgj"));
	        int wlgj = getEff_attributeSet(ect.getString("addt"), att
	                .getInt("wlgj"), effvalue);

	        byte wasent = 0;
	        boolean isbaot = isBao("wlbj", att);
	        if (isbaot) {
	            wlgj = baojiValue(wlgj, att);
	            wasent = 1;
	        }
	        int hpt = wlgj;
	        int fattHpt = fatt.getCurrentHp() - hpt;
	        fatt.set("hp", fattHpt);
	        fattLJ[0] = fatt.battlePos;
	        fattLJ[1] = wasent;
	        fattLJ[2] = -hpt;
	        fattLJ[3] = 0;
	        fattLJ[4] = 0;
	        effect_xx(xxVec, att, hpt);
	        infos.addElement(fattLJ);
	        removeTagEff(att.wabAttEff, "lj", "atk");
	    }
	    // One kind-0 record carries the main hit and any chained or extra hits.
	    writPhyAttData(dos, att.battlePos, infos, "");

	    for (int i = 0; i < xxVec.size(); i++) {
	        Object[] xx = (Object[]) xxVec.elementAt(i);

	        int value = ((Integer) xx[1]).intValue();
	        writEfghp(dos, att.battlePos, "hp", value);
	        int addHp = att.getCurrentHp() + value > att.getMaxHp() ? att
	                .getMaxHp() : att.getCurrentHp() + value;
	        att.set("hp", addHp);
	    }

	    effectSetTE(dos, att);
	    effectSetTE(dos, fatt);

	    // Retaliation from the kept "ft" entry: getEff_attribute on the damage dealt, passed
	    // through getEff_attributeSet with itself, so mul gives that value and add or sub doubles
	    // it. Example: mul 5000 on 100 damage costs the attacker 50 HP.
	    if (fattHp > 0) { // 还手
	        if (ftObj != null) {
	            Effect effect = (Effect) ftObj[0];

	            int value = getEff_attribute(effect, hp);
	            int wlgj = getEff_attributeSet(effect.getString("addt"), value,
	                    value);
	            writEfghp(dos, att.battlePos, "hp", -wlgj);
	            int fattHpt = att.getCurrentHp() - wlgj;
	            att.set("hp", fattHpt);
	        }
	    }
	}

	// 看何时结束该战斗
	private static boolean battleOver(Entity play, Entity apet, Entity[] twoT) {
	    // Enemies count as down when caught or at 0 HP. The own side counts the player at 0 HP and
	    // the pet at 0 HP or fled. A player escape gives result 1; otherwise all enemies down
	    // gives 0 and the own side all down gives 2. The enemy test comes first, so a double wipe
	    // reads as 0. Each true call creates a new battle-over protocol, so do_one_bount returns
	    // the one from the latest true call.
	    int twoTdeadNum = 0;
	    int twoNum = 0;
	    for (int i = 0; i < twoT.length; i++) {
	        if (twoT[i] != null) {
	            twoNum++;
	            if (twoT[i].fhasCatch == 1) {
	                twoTdeadNum++;
	                continue;
	            }
	            if (twoT[i].getCurrentHp() <= 0)
	                twoTdeadNum++;
	        }
	    }
	    int oneTdeadNum = 0;
	    int oneNum = 1;
	    // RiskFrame.freeFind1Way() is called on every check that finds the player at 0 HP.
	    if (play.getCurrentHp() <= 0) {
	        oneTdeadNum++;
	        RiskFrame.freeFind1Way();
	    }
	    boolean isExit = false;
	    if (play.battExit == 1) { // 队伍逃跑了
	        isExit = true;
	    }
	    if (apet != null) {
	        oneNum++;
	        if (apet.getCurrentHp() <= 0) {
	            oneTdeadNum++;
	        } else if (apet.battExit == 1) { // 战宠逃跑的了
	            oneTdeadNum++;
	        }
	    }
	    // The pet's HP and MP are saved into calledPet before the result is written.
	    if (isExit) {
	        if (apet != null) {
	            refreshPetHpmp(apet.getId(), apet.getCurrentHp(), apet
	                    .getCurrentMp());
	        }

	        battleOver = MainMIDlet.logicHandle.createProtocol(
	                (byte) 9, (byte) 11);
	        singleBatlleOver(play, apet, (byte) 1);
	        battleOver.content.createDis();
	        return true;
	    }
	    if (twoTdeadNum == twoNum || oneNum == oneTdeadNum) {
	        if (apet != null) {
	            refreshPetHpmp(apet.getId(), apet.getCurrentHp(), apet
	                    .getCurrentMp());
	        }

	        byte win = (twoTdeadNum == twoNum) ? (byte) 0 : (byte) 2;

	        battleOver = MainMIDlet.logicHandle.createProtocol(
	                (byte) 9, (byte) 11);
	        singleBatlleOver(play, apet, win);
	        battleOver.content.createDis();
	        return true;
	    }
	    return false;
	}

	/**
	 * 处理吸血效果
	 */
	private static void effect_xx(Vector vec, Entity att, int hp) {
	    // Looks for an "xx" entry for "atk" first, then for "skil". A copy of the entry gets the
	    // stolen amount as its value, so the stored entry is not changed. The amount is
	    // getEff_attribute on the damage, fed through getEff_attributeSet with itself: mul 2000 on
	    // 150 gives 30, and the add modes double the amount.
	    Object[] xxobj = findTagEff(att.wabAttEff, "xx", "atk");
	    if (xxobj == null) {
	        xxobj = findTagEff(att.wabAttEff, "xx", "skil");
	    }
	    if (xxobj != null) {
	        Object[] temp = new Object[xxobj.length];
	        System.arraycopy(xxobj, 0, temp, 0, xxobj.length);
	        Effect effect = (Effect) temp[0];
	        int value = getEff_attribute(effect, hp);
	        int wlgj = getEff_attributeSet(effect.getString("addt"), value,
	                value);
	        temp[1] = new Integer(wlgj);
	        vec.addElement(temp);
	    }
	}

	/**
	 * Updates the int[] {hp, mp} stored under the pet id only if calledPet already holds that id;
	 * unknown ids are ignored.
	 */
	private static void refreshPetHpmp(int petid, int hp, int mp) {
	    Integer object = new Integer(petid);
	    int[] hpmp = (int[]) BattleScene.battle.calledPet.get(object);
	    if (hpmp != null) {
	        hpmp[0] = hp;
	        hpmp[1] = mp;
	        BattleScene.battle.calledPet.put(object, hpmp);
	    }
	}

	/**
	 * Layout: byte result, short round count (round + 1), then player HP and MP floored at 0. Next
	 * comes the pet id; when no pet clone was passed, it is the attacking pet's id if calledPet is
	 * non-empty, else -1. Then a short count with id, HP and MP per called pet (values at or below
	 * 0 sent as -1), a short count with package byte, index short and prop id int per prop used,
	 * and a short count of caught positions.
	 */
	private static void singleBatlleOver(Entity player, Entity acpet, byte win) {
	    battleOver.writeByte(win);
	    battleOver.writeShort(BattleScene.battle.round + 1); // 回合总数
	    int roleHp = player.getCurrentHp();
	    int roleMp = player.getCurrentMp();
	    battleOver.writeInt(roleHp <= 0 ? 0 : roleHp);
	    battleOver.writeInt(roleMp <= 0 ? 0 : roleMp);
	    if (acpet != null) {
	        battleOver.writeInt(acpet.getId());
	    } else if (acpet == null) {
	        if (BattleScene.battle.calledPet.size() > 0) {
	            battleOver.writeInt(Player.player.getAttPet().getId());
	        } else {
	            battleOver.writeInt(-1);
	        }
	    }
	    int callsize = BattleScene.battle.calledPet.size();
	    battleOver.writeShort(callsize);
	    Enumeration enm = BattleScene.battle.calledPet.keys();
	    while (enm.hasMoreElements()) {
	        Integer object = (Integer) enm.nextElement();
	        int[] hpmp = (int[]) BattleScene.battle.calledPet.get(object);
	        battleOver.writeInt(object.intValue());
	        battleOver.writeInt(hpmp[0] <= 0 ? -1 : hpmp[0]);
	        battleOver.writeInt(hpmp[1] <= 0 ? -1 : hpmp[1]);
	    }

	    int usePeopNum = BattleScene.battle.singleBprop.size();
	    battleOver.writeShort(usePeopNum);
	    for (int i = 0; i < usePeopNum; i++) {
	        int[] propinfo = (int[]) BattleScene.battle.singleBprop.elementAt(i);
	        battleOver.writeByte(propinfo[0]);
	        battleOver.writeShort(propinfo[1]);
	        battleOver.writeInt(propinfo[2]);
	    }

	    int catchsie = BattleScene.battle.catchPetVec.size();
	    battleOver.writeShort(catchsie);
	    for (int i = 0; i < catchsie; i++) {
	        Integer posid = (Integer) BattleScene.battle.catchPetVec
	                .elementAt(i);
	        battleOver.writeShort(posid.intValue());
	    }
	}

	/**
	 * Five fields per entity: a short position, then HP, max HP, MP and max MP as ints.
	 */
	private static void roundOverData(Protocol pt, Entity ent) throws Exception {
	    pt.writeShort(ent.battlePos); // 位置
	    pt.writeInt(ent.getCurrentHp());
	    pt.writeInt(ent.getMaxHp());
	    pt.writeInt(ent.getCurrentMp());
	    pt.writeInt(ent.getMaxMp());
	}

	/**
	 * 还没有考虑使用技能
	 */
	private static Protocol monster_Att(Entity att, Entity[] twoTeam,
	        Entity player, Entity pet) {
	    // Picks the monster's target. A monster with hulOpt 1 targets a random other living member
	    // of its team. Otherwise it targets the player when there is no pet, and the pet (or -1 if
	    // the pet's ysOpt is 1) when the player is dead. It targets the player when the pet is
	    // dead, and else picks one of the two by coin flip, swapping the pet for the player if the
	    // pet is summoned away, has ysOpt 1 or has fled.
	    System.out.println("怪物攻击");
	    int fattPos = 0;
	    Vector fattVec = new Vector();
	    if (att.hulOpt == 1) { // 如果是混乱状态
	        for (int i = 0; i < twoTeam.length; i++) {
	            if (twoTeam[i] == null)
	                continue;
	            if (twoTeam[i].getCurrentHp() <= 0)
	                continue;
	            if (twoTeam[i].battlePos == att.battlePos)
	                continue;
	            fattVec.addElement(new Integer(twoTeam[i].battlePos));
	        }
	    }
	    // fattVec is filled only in the hulOpt branch, so an empty list (no other living member)
	    // falls back to the normal choice.
	    if (fattVec.size() > 0) {
	        int index = MathUtil.nextInt(fattVec.size());
	        fattPos = ((Integer) fattVec.elementAt(index)).intValue();
	    } else {
	        if (pet == null) {
	            fattPos = player.battlePos;
	        } else if (player.getCurrentHp() <= 0) {
	            fattPos = pet.ysOpt == 1 ? -1 : pet.battlePos;
	        } else if (pet.getCurrentHp() <= 0) {
	            fattPos = player.battlePos;
	        } else {
	            fattPos = MathUtil.nextInt(2) == 0 ? player.battlePos
	                    : pet.battlePos;
	            if (fattPos == pet.battlePos) {
	                fattPos = pet.battCall != 1 && pet.ysOpt != 1
	                        && pet.battExit != 1 ? fattPos : player.battlePos;
	            }
	        }
	    }

	    // Mirrors a player's common-attack command: a byte -1 where the role/pet byte goes, then
	    // the target position.
	    Protocol protocol = MainMIDlet.logicHandle.createProtocol(
	            (byte) 9, (byte) 2);
	    protocol.writeByte(-1);
	    protocol.writeByte(fattPos);
	    return protocol;
	}

	/**
	 * Clears ysOpt, then removes effects whose name contains the checked text from the pending,
	 * used and running lists. Each removed entry is reverted and gets an icon-remove record.
	 */
	private static void removeYs(DataOutputStream dos, Entity ent)
	        throws Exception {
	    ent.ysOpt = 0; // 肯定不隐身了
	    removeYs(dos, ent, ent.wabAttEff, ent.battlePos);
	    removeYs(dos, ent, ent.useHotEffect, ent.battlePos);
	    removeYs(dos, ent, ent.hotEffect, ent.battlePos);
	}

	private static void removeYs(DataOutputStream dos, Entity ent, Vector vec,
	        int batpos) throws Exception {
	    Vector remove = new Vector();
	    for (int i = 0; i < vec.size(); i++) {
	        Object[] obj = (Object[]) vec.elementAt(i);
	        Effect effect = (Effect) obj[0];
	        if (effect.getName().indexOf("Ẩn thân") != -1) {
	            remove.addElement(obj);
	        }
	    }
	    for (int i = 0; i < remove.size(); i++) {
	        Object[] obj = (Object[]) remove.elementAt(i);
	        Effect effect = (Effect) obj[0];
	        setEffectRunValue(ent, obj, true);
	        String icon = effect.getString("icon");
	        if (!"".equals(icon))
	            writEfAnmtDIS(dos, batpos, icon);
	        vec.removeElement(obj);
	    }
	}

	/**
	 * 在一个位置拿到攻方或者己方
	 */
	private static Entity getEntyFromPos(short fattPos, Entity player,
	        Entity pet, Entity[] twoT) {
	    // Positions 9 and up index twoT at pos - 9, so 10 is slot 1. A dead, caught or fled enemy
	    // there is swapped for the first valid one, and kept if none is valid. Positions below 4
	    // select the player, and any other position below 9 selects the pet.
	    Entity fatt = null;
	    if (fattPos >= 9) {
	        fatt = twoT[fattPos - 9];
	        if (fatt.getCurrentHp() <= 0 || fatt.fhasCatch == 1
	                || fatt.battExit == 1) {
	            for (int i = 0; i < twoT.length; i++) {
	                if (twoT[i] != null && twoT[i].getCurrentHp() > 0
	                        && twoT[i].fhasCatch != 1 && twoT[i].battExit != 1) {
	                    fatt = twoT[i];
	                    break;
	                }
	            }
	        }
	    } else {
	        if ((fattPos - 4) < 0) {
	            fatt = player;
	        } else {
	            fatt = pet;
	        }
	    }
	    return fatt;
	}

	/**
	 * Kind 0 layout: attacker short, target count short, then per target a position short, crit
	 * byte, HP change int, counter flag byte and counter change int, and finally the skill name as
	 * UTF ("" for plain attacks).
	 */
	private static void writPhyAttData(DataOutputStream dos, int attpos,
	        Vector fattinfo, String skillname) throws Exception {
	    dos.writeByte(0);
	    dos.writeShort(attpos);
	    dos.writeShort(fattinfo.size());
	    for (int i = 0; i < fattinfo.size(); i++) {
	        int[] info = (int[]) fattinfo.elementAt(i);
	        dos.writeShort(info[0]);
	        dos.writeByte(info[1]);
	        dos.writeInt(info[2]);
	        dos.writeByte(info[3]);
	        dos.writeInt(info[4]);
	    }
	    dos.writeUTF(skillname);
	    addOperaCont();
	}

	/**
	 * Kind 13 carries only the position. It precedes the HP record for cs and fh effects and the
	 * magic record of a revive skill.
	 */
	private static void wirtFhCsAttData(DataOutputStream dos, int attpos)
	        throws Exception {
	    dos.writeByte(13);
	    dos.writeShort(attpos);
	    addOperaCont();
	}

	/**
	 * Kind 6: attacker, skill name and the skill's "anmt" string, then per target its position,
	 * crit byte and HP change.
	 */
	private static void writMacgeAttData(DataOutputStream dos, int attpos,
	        Vector fattinfo, Item skil) throws Exception {
	    dos.writeByte(6);
	    dos.writeShort(attpos);
	    dos.writeUTF(skil.getName());
	    dos.writeUTF(skil.getString("anmt")); // 动画
	    dos.writeShort(fattinfo.size());
	    for (int i = 0; i < fattinfo.size(); i++) {
	        int[] fatti = (int[]) fattinfo.elementAt(i);
	        dos.writeShort(fatti[0]);
	        dos.writeByte(fatti[1]);
	        dos.writeInt(fatti[2]);
	    }
	    addOperaCont();
	}

	/**
	 * Kind 3: attacker, skill name and "anmt", then only the target positions.
	 */
	private static void writAidAttData(DataOutputStream dos, int attpos,
	        Vector fattinfo, Item skil) throws Exception {
	    dos.writeByte(3);
	    dos.writeShort(attpos);
	    dos.writeUTF(skil.getName());
	    dos.writeUTF(skil.getString("anmt")); // 动画
	    dos.writeShort(fattinfo.size());
	    for (int i = 0; i < fattinfo.size(); i++) {
	        Integer posint = (Integer) fattinfo.elementAt(i);
	        dos.writeShort(posint.intValue());
	    }
	    addOperaCont();
	}

	private static void writPropData(DataOutputStream dos, int attpos,
	        int fattpos) throws Exception {
	    dos.writeByte(1);
	    dos.writeShort(attpos);
	    dos.writeShort(fattpos);
	    addOperaCont();
	}

	/**
	 * Kind 2 carries a single tag/value change, with the short 1 written ahead of it.
	 */
	private static void writEfghp(DataOutputStream dos, int showpos,
	        String tag, int value) throws Exception {
	    dos.writeByte(2);
	    dos.writeShort(showpos);
	    dos.writeShort(1);
	    dos.writeUTF(tag);
	    dos.writeInt(value);
	    addOperaCont();
	}

	/**
	 * Kind 14 adds an icon and kind 15 below removes one; each writes the short 1 ahead of a
	 * single name.
	 */
	private static void writEfAnmtAdd(DataOutputStream dos, int showpos,
	        String anmiName) throws Exception {
	    dos.writeByte(14);
	    dos.writeShort(showpos);
	    dos.writeShort(1);
	    dos.writeUTF(anmiName);
	    addOperaCont();
	}

	private static void writEfAnmtDIS(DataOutputStream dos, int showpos,
	        String anmiName) throws Exception {
	    dos.writeByte(15);
	    dos.writeShort(showpos);
	    dos.writeShort(1);
	    dos.writeUTF(anmiName);
	    addOperaCont();
	}

	private static void writBZData(DataOutputStream dos, int attpos,
	        int fattpos, byte succ) throws Exception {
	    dos.writeByte(9); // 捕捉
	    dos.writeShort(attpos);// us
	    dos.writeShort(fattpos);
	    dos.writeByte(succ); // 是否成功
	    addOperaCont();
	}

	/**
	 * Kind 10 names the protector, then the protected entity, then the protector's negative HP
	 * change.
	 */
	private static void writBHData(DataOutputStream dos, int attpos,
	        int fattpos, int hp) throws Exception {
	    dos.writeByte(10); // 保护
	    dos.writeShort(attpos);// us
	    dos.writeShort(fattpos);
	    dos.writeInt(hp);
	    addOperaCont();
	}

	private static void writFYData(DataOutputStream dos, int attpos)
	        throws Exception {
	    dos.writeByte(11); // 防御
	    dos.writeShort(attpos);// us
	    addOperaCont();
	}

	private static void writTPData(DataOutputStream dos, int attpos, byte succ)
	        throws Exception {
	    dos.writeByte(8); // 挑跑
	    dos.writeShort(attpos);// us
	    dos.writeByte(succ); // 是否成功
	    addOperaCont();
	}

	private static void writZHData(DataOutputStream dos, int attpos, byte succ)
	        throws Exception {
	    dos.writeByte(12); // 召唤
	    dos.writeShort(attpos);// us
	    dos.writeByte(succ); // 是否成功
	    addOperaCont();
	}

	/**
	 * The heal amount is the sum of the skill's fgxs, wgxs, value and xfxs, at least 1; the
	 * caster's stats play no part.
	 */
	private static int getZlValue(Entity att, Item skill) {
	    int fag = skill.getInt("fgxs") + skill.getInt("wgxs")
	            + skill.getInt("value") + skill.getInt("xfxs");
	    return fag <= 0 ? 1 : fag;
	}

	/**
	 * The summed coefficients lose remit percent: a sum of 200 with remit 25 gives 150, and a
	 * remit of 100 or more gives the floor of 1.
	 */
	private static int getPhySkillValue(Entity att, Entity fatt, Item skill) {
	    int fag = skill.getInt("fgxs") + skill.getInt("wgxs")
	            + skill.getInt("value") + skill.getInt("xfxs");
	    int value = (100 - getPhyRemit(att, fatt)) * fag / 100;
	    return value <= 0 ? 1 : value;
	}

	/**
	 * Same result shape as getPhySkillValue, but with the magic remit: a sum of 200 with remit 10
	 * gives 180.
	 */
	private static int getMofaAttValue(Entity att, Entity fatt, Item skill) {
	    int fag = skill.getInt("fgxs") + skill.getInt("wgxs")
	            + skill.getInt("value") + skill.getInt("xfxs");
	    int value = (fag * 100 - getMacRemit(att, fatt) * fag) / 100;
	    return value <= 0 ? 1 : value;
	}

	// 获得魔法攻击的减免系数
	private static int getMacRemit(Entity att, Entity fatt) {
	    // Remit is (target fsfy + 2 * target sprit) / (attacker level + 9): fsfy 100, sprit 50 and
	    // level 11 give 200 / 20 = 10.
	    int magicDef = fatt.getInt("fsfy"); // 魔法防御
	    int spirit = fatt.getInt("sprit"); // 精神
	    int grade = att.getLevel();
	    return ((magicDef + spirit * 2) / (grade + 9));
	}

	/**
	 * Two rolls decide a hit. Accuracy mz is scaled down by attacker level: mz 1000 at level 10
	 * gives 700000 / 8400 = 83, and the hit fails when 85 + 83 is below a draw from
	 * MathUtil.nextInt(100). Evasion sb is scaled by target level and capped at 4000, and it fails
	 * the hit when it exceeds a draw from MathUtil.nextInt(10000).
	 */
	private static boolean isHit(Entity att, Entity fatt) {

	    int mz = att.getInt("mz") * 700
	            / (4 * att.getLevel() * att.getLevel() + 300 * att.getLevel()
	                    + 5000);
	    if ((85 + mz) < MathUtil.nextInt(100))
	        return false;
	    int sb = fatt.getInt("sb")
	            * 1000
	            / (4 * fatt.getLevel() * fatt.getLevel() + 150 * fatt.getLevel() + 5000);
	    sb = sb > 4000 ? 4000 : sb;

	    if (sb > MathUtil.nextInt(10000))
	        return false;
	    return true;

	}

	/**
	 * 获得物理攻击伤害
	 */
	private static int getWuliAttValue(Entity att, Entity fatt, int wlgj) {
	    // wlgj 300 with remit 20 gives 240; the result is at least 1.
	    int value = (wlgj * 100 - getPhyRemit(att, fatt) * wlgj) / 100;
	    return value <= 0 ? 1 : value;
	}

	/**
	 * (target wlfy + 2 * target strth) / (attacker level + 9): wlfy 120, strth 40 and level 11
	 * give 200 / 20 = 10.
	 */
	private static int getPhyRemit(Entity att, Entity fatt) {
	    int wufy = fatt.getInt("wlfy"); // 物理防御
	    int stren = fatt.getInt("strth"); // 力量
	    int grade = att.getLevel();
	    return ((wufy + stren * 2) / (grade + 9));
	}

	/**
	 * 获得爆击后的伤害
	 */
	private static int baojiValue(int demage, Entity att) {
	    // bjsh adds damage in units of 1/10000: 200 with bjsh 5000 gives 300.
	    long value = demage * (10000 + att.getInt("bjsh"));
	    demage = (int) (value / 10000);
	    return demage;
	}

	/**
	 * A crit happens when the entity's value under tag is at least a draw from
	 * MathUtil.nextInt(3000); a value of 600 beats every draw up to 600.
	 */
	private static boolean isBao(String tag, Entity att) {
	    if (att.getInt(tag) < MathUtil.nextInt(3000))
	        return false;
	    return true;
	}

	/**
	 * The counter threshold is 100000 plus xiuwei times level, checked against a draw from
	 * MathUtil.nextInt(10000000); xiuwei 100 at level 50 gives 105000.
	 */
	private static boolean isSquel(Entity fatt) {
	    return (100000 + fatt.getXiuWei() * fatt.getLevel()) >= MathUtil
	            .nextInt(10000000); // 100000+修为*等级
	}

	/**
	 * A dead target returns 0 at once. Otherwise the threshold comes from the level gap (catcher
	 * minus target): negative gives 0, equal gives 70, 1 to 5 gives 80 and above 5 gives 90.
	 * Capture succeeds when the threshold is at least a draw from MathUtil.nextInt(100).
	 */
	private static byte catchSucc(Entity att, Entity fatt) {
	    if (fatt.getCurrentHp() <= 0) return 0;
	    int greadSub = att.getLevel() - fatt.getLevel();
	    int randM = 0;
	    if (greadSub < 0) {
	        randM = 0;
	    } else if (greadSub == 0) {
	        randM = 70;
	    } else if (greadSub > 0 && greadSub <= 5) {
	        randM = 80;
	    } else if (greadSub > 5) {
	        randM = 90;
	    }
	    return (byte) (randM >= MathUtil.nextInt(100) ? 1 : 0);
	}

	/**
	 * Returns true when a positive MP cost is affordable. Pets are judged on MP alone; others may
	 * instead afford a positive "lquse" from "anger" or "hluse" from "huol". A null skill, or one
	 * with no positive cost, returns false.
	 */
	private static boolean canUseSkill(Item skil, Entity ent) {
	    if (skil == null)
	        return false;
	    int mpuse = skil.getInt("mpuse");
	    if (mpuse > 0 && ent.getCurrentMp() >= mpuse)
	        return true;
	    if (ent.isModule("pet"))
	        return false;
	    int lquse = skil.getInt("lquse");
	    if (lquse > 0 && ent.getInt("anger") >= lquse)
	        return true;
	    int hluse = skil.getInt("hluse");
	    if (hluse > 0 && ent.getInt("huol") >= hluse)
	        return true;
	    return false;
	}

	/**
	 * Acts only for the two names. It resolves att's current clone and queues the skill's self
	 * effects into that clone's hotEffect. It then applies every entry in att's hotEffect to that
	 * clone, registering each in useHotEffect unless an entry with the same type and event is
	 * already there.
	 */
	private static void specialSkil(Entity att, Item skill) {
	    String skiname = skill.getName();

	    if ("Linh âm chú".equals(skiname)) {

	    } else if ("Tiên phát trị nhân".equals(skiname)) {

	    } else {
	        return;
	    }
	    Entity ent = findShotOne(att);
	    LinkedList skilleff = skill.getItemEffectrs();
	    skillEffspecial(ent, skilleff, skiname);
	    for (int i = 0; i < att.hotEffect.size(); i++) {
	        Object[] effarr = (Object[]) att.hotEffect.elementAt(i);
	        String effType = ((Effect) effarr[0]).getString("type");
	        String effevent = ((Effect) effarr[0]).getString("event");
	        setEffectRunValue(ent, effarr, false); // 设置效果
	        Object[] ob = findTagEff(ent.useHotEffect, effType, effevent);
	        if (ob == null) {
	            ent.useHotEffect.addElement(effarr);
	        }
	    }
	}
}
