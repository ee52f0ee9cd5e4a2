/*
 * Represents a pet entity in the world: it builds its character and animation from stream data,
 * mirrors its battle state into character actions, and keeps its skill list and equipment map.
 * Status flags come from the bits of the "batt" byte, and setBattState first asks isAnimState
 * whether the requested state already holds. Setting a base growth value or its "m" partner
 * refreshes a combined key, which getUserDefinedValue then computes from that pair. A 0x0D0F
 * success reply re-reads the pet's data on a worker task and then rebuilds its character.
 */
package com.ea.product.world;

import com.ea.engine.game._2d2.DCharacter;
import com.ea.engine.model.AnimationModel;
import com.ea.engine.model.M;
import com.ea.engine.worker.WorkerPool;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Config;
import com.ea.product.module.Effect;
import com.ea.product.module.Group;
import com.ea.product.module.Item;
import com.ea.util.Log;
import com.ea.util.graphics.GraphicsUtil;
import com.ea.util.structure.LinkedHashtable;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Ghost extends Entity
{
	/**
	 * The animation action shown by the head icon from getGhostHead and getGhostHeadNew.
	 */
	public static final int					PET_SKILL_NUM	= 16;
	public static final int					BATT_HEAD		= 6;
	/**
	 * A state code for setBattState and isAnimState; for non-"mnst" pets, setting it swaps the
	 * character's animation for a death effect.
	 */
	public static final int					BATT_DEAD		= 7;
	public static final byte				BATT_FLAG		= 1;																	// 战斗标记
	public static final byte				RISK_VIEW		= 2;																	// 骑乘标记

	private AnimationModel					headani;				// 宠物头像动画
	/**
	 * Holds the animation that was active before death, so that the relive check in isAnimState
	 * can put it back; it is null while no swap is pending.
	 */
	private AnimationModel					alive;

	public Ghost()
	{
		character = new DCharacter();
	}

	public Ghost( DataInputStream dis, String _name )
	{
		// Runs the no-argument constructor first, so character exists before init and
		// initCharacter use it.
		this();
		try
		{
			init( dis, _name );
			initCharacter();
		}
		catch ( Exception e )
		{
			// Failures are only logged, so the object can be left with partly read data and no
			// default action.
			Log.error( "Ghost<init> " + getName(), e );
		}
	}

	/**
	 * @方法名称: isBattle
	 * @功能描述: 方法返回值表示的是宠物是否是在攻击状态
	 * @返回类型: boolean
	 */
	public boolean isBattle()
	{
		// Only bit 0 is tested, so other bits of "batt", such as RISK_VIEW, do not change the
		// result.
		return ( getByte( "batt" ) & BATT_FLAG ) == 1;
	}

	/**
	 * @方法名称: isView
	 * @功能描述: 宠物是不是上马
	 * @返回类型: boolean
	 */
	public boolean isView()
	{
		// Tests bit 1 alone; a "batt" value of 3 makes both isBattle and isView true.
		return ( getByte( "batt" ) & RISK_VIEW ) == RISK_VIEW;
	}

	/**
	 * @方法名称: initCharacter
	 * @功能描述: 宠物(副精灵)创建
	 * @返回类型: void
	 */
	public void initCharacter()
	{
		if ( character == null )
		{
			return;
		}
		try
		{
			character.setName( getName() );
			// An animation model that is already set is kept, so calling this again after init
			// only resets the name, direction, action and listener.
			if ( character.getAnimationModel() == null )
			{
				AnimationModel model = super.getGhostAnimationModel();
				character.setAnimationModel( ( AnimationModel ) model.clone( null ) );
			}
			// The character faces direction 8 and plays action 0 both by default and now.
			character.setDefaultDire( ( byte ) 8 );
			character.setCurDire( ( byte ) 8 );
			character.setAction( 0 );
			character.setCharacterListener( this );
		}
		catch ( Exception e )
		{
			Log.error( "Ghost.initCharacter " + getName(), e );
		}
	}

	public AnimationModel getGhostHead()
	{
		// Builds the head once from a clone and caches it; later calls return that same instance
		// even if the pet's animation has changed since.
		if ( headani == null )
		{
			AnimationModel model = getGhostAnimationModel();
			headani = ( AnimationModel ) model.clone( null );
			headani.setAction( BATT_HEAD );
		}
		return headani;
	}

	public AnimationModel getGhostHeadNew()
	{
		{
			AnimationModel model = getGhostAnimationModel();
			headani = ( AnimationModel ) model.clone( null );
			headani.setAction( BATT_HEAD );
		}
		return headani;
	}

	/**
	 * 优先返回DCharacter中已有的动画,否则返回父类的动画资源.
	 */
	public AnimationModel getGhostAnimationModel()
	{
		if ( character != null && character.getAnimationModel() != null )
		{
			return character.getAnimationModel();
		}
		return super.getGhostAnimationModel();
	}

	public AnimationModel getGhostNewAniModel()
	{
		// Bypasses the character's own model, so it still returns the parent's resource after
		// setBattState has swapped in the death animation.
		return super.getGhostAnimationModel();
	}

	public void removeFromBorad()
	{
		super.removeFromBorad();
		AnimationModel model = getCharacter().getAnimationModel();
		if ( model != null )
		{
			// Releases the resource group marked "mt_" for the id of the current character model.
			M.instance.removeMarkGroupResource( "mt_", model.id );
		}
	}

	public boolean isAnimState( int type )
	{
		switch ( type )
		{
			case 0:
				return getAnimationModel().getAction() == 0;
			case 1:
				return getAnimationModel().getAction() == 1;
			case 2:
				return getAnimationModel().getAction() == 2;
			case 3:
				return getAnimationModel().getAction() == 3;
			case 4:
				return getAnimationModel().getAction() == 4;
			case 5:
				return getAnimationModel().getAction() == 5;
			case BATT_DEAD:
				return isdead;
			// Besides answering the check, this case restores the animation saved at death and
			// clears isdead, so the query itself changes state.
			case BATT_RELIVE:
				if ( alive != null )
				{
					setAnimationModel( alive );
					alive = null;
				}
				isdead = false;
				// The reply depends on the restored model: if it is already on action 0,
				// setBattState returns early and never runs its own relive case.
				return getAnimationModel().getAction() == 0;
			default:
				return false;
		}
	}

	public void setBattState( int state )
	{
		// 当前动作与要设置的状态一样时不做处理
		if ( isAnimState( state ) )
		{
			return;
		}
		try
		{
			switch ( state )
			{
				case 0:// 站立
					character.setAction( 0 );
					break;
				case 1:// 走
					character.setAction( 1 );
					break;
				case 2:// 攻击
					character.setAction( 2 );
					break;
				case 3: // 魔法
					character.setAction( 3 );
					break;
				case 4:
					character.setAction( 4 );
					break;
				case 5: // 二连击
					character.setAction( 5 );
					break;
				case BATT_DEAD:// 死亡
					if ( !isModule( "mnst" ) )// 不是随从
					{
						// The live model is saved before the swap so a later relive can restore
						// it; "mnst" pets keep their model and only get the isdead flag.
						alive = getAnimationModel();
						AnimationModel dead_anmt = ( AnimationModel ) M.instance.getClientResource( "ef_wing.anmt" );
						character.setAnimationModel( ( AnimationModel ) dead_anmt.clone( null ) );
					}
					isdead = true;
					break;
				case BATT_RELIVE:
					isdead = false;
					character.setAction( 0 );
					break;
			}
		}
		catch ( Exception e )
		{
			Log.error( "Ghost setB " + state, e );
		}
	}

	// 可用这样的方法通用刷新 ghostInfoMoudle里所有数据

	private final static String[]		PET_UPDATE_ATTR	= new String[] { "qiane", "hp", "maxhp", "mp", "maxmp", "strth", "sprit", "habit", "endur", "agil", "wlgj", "fsgj",
			"wlfy", "fsfy", "wlbj", "fsbj", "sd", "mz", "sb", "fk", "grade", "exp", "mxexp", "hpzz", "sdzz", "wgzz", "fgzz", "wfzz", "ffzz" };

	public LinkedHashtable					petSkill;																			// 宠物身上的技能　
	public Hashtable						petEquipHash;																		// 宠物身上的装备　

	/**
	 * @方法名称: updateGrade
	 * @功能描述: 精灵升级信息　
	 * @返回类型: void
	 * @param pt　
	 */
	public void updateGrade( Protocol pt )
	{
		// Each of the 29 keys reads its next value from one shared stream, so the order of this
		// array must match the layout of the packet.
		for ( int i = 0; i < PET_UPDATE_ATTR.length; i++ )
		{
			set( PET_UPDATE_ATTR[i], pt.getInputStream() );
		}
	}

	/**
	 * @方法名称: getPetSkil
	 * @功能描述: 获取宠物 skils 组中的所有技能
	 * @返回类型: LinkedList
	 */
	public LinkedList getPetSkil()
	{
		// Returns the group's own list, so add and remove calls on it change the pet's "skils"
		// module directly.
		return ( ( Group ) creature.getModule( "skils" ) ).getModules();
	}

	/**
	 * @方法名称: addPetSkill
	 * @功能描述: 增加一个精灵技能
	 * @返回类型: void
	 * @param _skl
	 */
	public void addPetSkill( Item _skl )
	{
		if ( _skl == null || _skl.isNull() )
		{
			return;
		}
		getPetSkil().add( _skl );
	}

	/**
	 * 
	 * @方法名称: removePetSkill
	 * @功能描述: 删除宠物技能.
	 * @param skill_ID　所删除的技能号
	 * @返回类型: void
	 */
	public void removePetSkill( int skill_ID )
	{
		Item skl_temp = null;
		// Only the first skill with a matching id is removed; an id that is not found leaves the
		// list unchanged.
		for ( LinkedListItem itr = getPetSkil().getFirst(); itr != null; itr = itr.getNext() )
		{
			if ( ( ( Item ) itr ).getId() == skill_ID )
			{
				skl_temp = ( Item ) itr;
				break;
			}
		}
		if ( skl_temp != null )
		{
			getPetSkil().remove( skl_temp );
			skl_temp = null;
		}
	}

	/**
	 * @方法名称: getPetSkilShow
	 * @功能描述: 获取要显示的技能
	 * @返回类型: LinkedHashtable
	 */
	public LinkedHashtable getPetSkilShow()
	{
		LinkedHashtable link = new LinkedHashtable();
		for ( LinkedListItem itr = getPetSkil().getFirst(); itr != null; itr = itr.getNext() )
		{
			Item cskil = ( Item ) itr;
			// Skills of type "bdjn" are left out; every other skill is cloned, so changes to the
			// returned table do not reach the pet's own skills.
			if ( !cskil.getString( "zylx" ).equals( "bdjn" ) )
			{
				Item skil = ( Item ) cskil.clone( null );
				link.put( new Integer( skil.getId() ), skil );
			}
		}
		return link;
	}

	/**
	 * @方法名称: initSingleBSkill
	 * @功能描述: 获取宠物可用的被动技能的效果。进行相应的数据处理
	 * @返回类型: void
	 */
	public void initSingleBSkill()
	{
		if ( isModule( "mnst" ) )// 随从不处理
		{
			return;
		}
		LinkedList list = getPetSkil(); // 所有技能
		for ( LinkedListItem litem = list.getFirst(); litem != null; litem = litem.getNext() )
		{
			Item skil = ( Item ) litem; // 一个技能
			String zylx = skil.getString( "zylx" );
			String kyx = skil.getString( "kyx" );
			byte canus = skil.getByte( "caus" );
			// A skill counts only when "caus" is non-zero, "zylx" is "bdjn", and "kyx" is neither
			// "nbat" nor "none".
			if ( canus != 0 && "bdjn".equals( zylx ) && !"nbat".equals( kyx ) && !"none".equals( kyx ) )
			{
				LinkedList effectList = skil.getItemEffectrs();
				for ( LinkedListItem item = effectList.getFirst(); item != null; item = item.getNext() )
				{
					Effect eTemp = ( Effect ) item;
					// Clones of the effects are appended to whatever bdSkilEffect already holds;
					// nothing here empties it first.
					bdSkilEffect.addElement( eTemp.clone( null ) );
				}
			}
		}
	}

	public void set( String key, int setVal )
	{
		// The value is stored before the combined key is refreshed, so update sees the new number.
		// For example, set("wgzz", v) triggers update("cbwgzz"), which getUserDefinedValue answers
		// with getCombinationValue("wgzz", "wgzzm").
		super.set( key, setVal );
		if ( "hpzz".equals( key ) || "hpzzm".equals( key ) )
		{
			update( "cbhpzz" );
		}
		else if ( "sdzz".equals( key ) || "sdzzm".equals( key ) )
		{
			update( "cbsdzz" );
		}
		else if ( "wgzz".equals( key ) || "wgzzm".equals( key ) )
		{
			update( "cbwgzz" );
		}
		else if ( "wfzz".equals( key ) || "wfzzm".equals( key ) )
		{
			update( "cbwfzz" );
		}
		else if ( "fgzz".equals( key ) || "fgzzm".equals( key ) )
		{
			update( "cbfgzz" );
		}
		else if ( "ffzz".equals( key ) || "ffzzm".equals( key ) )
		{
			update( "cbffzz" );
		}
		else if ( "grate".equals( key ) || "gratm".equals( key ) )
		{
			update( "cbczl" );
		}
		else if ( "zc".equals( key ) || "zcm".equals( key ) )
		{
			update( "cbzcd" );
		}
	}

	public Object getUserDefinedValue( String key )
	{
		if ( "cbhpzz".equals( key ) )
		{
			return getCombinationValue( "hpzz", "hpzzm" );
		}
		else if ( "cbsdzz".equals( key ) )
		{
			return getCombinationValue( "sdzz", "sdzzm" );
		}
		else if ( "cbwgzz".equals( key ) )
		{
			return getCombinationValue( "wgzz", "wgzzm" );
		}
		else if ( "cbwfzz".equals( key ) )
		{
			return getCombinationValue( "wfzz", "wfzzm" );
		}
		else if ( "cbfgzz".equals( key ) )
		{
			return getCombinationValue( "fgzz", "fgzzm" );
		}
		else if ( "cbffzz".equals( key ) )
		{
			return getCombinationValue( "ffzz", "ffzzm" );
		}
		else if ( "cbczl".equals( key ) )
		{
			return getCombinationValue( "grate", "gratm" );
		}
		else if ( "cbzcd".equals( key ) )
		{
			return getCombinationValue( "zc", "zcm" );
		}
		else if ( "race".equals( key ) )
		{
			return Config.jobName( getString( "race" ) );
		}
		else if ( "bosom".equals( key ) || "neckp".equals( key ) || "hufu".equals( key ) )
		{
			return getPetEquip( key ); // 动态获取宠物装备 数据格式：<装备名称,Item>
		}
		else if ( "psrc".equals( key ) )
		{ // 获取小精灵公共头像

			// Config maps the stored "psrc" string to a resource name; with no mapping the result
			// is null instead of a resource lookup on a bad name.
			String name = Config.getPetType( getString( key ) );
			if ( name == null )
			{
				return null;
			}
			return M.instance.getResource( name + ".cpng" );
		}
		else if ( "bianxin".equals( key ) )// 变形
		{
			if ( getByte( "morp" ) == 0 )
			{
				return null;
			}
			return M.instance.getClientResource( "ui_bianxing.cpng" );
		}
		else if ( "xiux".equals( key ) )// 休息
		{
			return "Nghỉ ";
		}
		else if ( "shui".equals( key ) )
		{
			return "Thu hồi";
		}
		else if ( "chuz".equals( key ) )
		{
			return "Xuất chiến";
		}
		else if ( "zshi".equals( key ) )
		{
			return "Mở ra";
		}
		else if ( "anmt".equals( key ) )
		{
			AnimationModel ghostAnimationModel = getGhostAnimationModel();
			// This one model id gives null, so callers treat it as having no animation to show.
			if ( "mt_jz_00.anmt".equals( ghostAnimationModel.id ) )
			{
				return null;
			}
			else
			{
				return ghostAnimationModel;
			}
		}
		else if ( "lock1".equals( key ) )
		{
			if ( isNull() )
			{
				return null;
			}
			byte lock = getByte( "lock" );
			// Lock icons are returned only on the three platforms checked here; elsewhere, and for
			// lock values other than 1 or 2, the result is null.
			if ( !MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480() && !MainMIDlet.isNokiaN97() )
			{
				return null;
			}
			else
			{
				if ( lock == 2 )
				{
					return "ui_locked.cpng";
				}
				else if ( lock == 1 )
				{
					return "ui_locked_02.cpng";
				}
			}
			return null;
		}
		else
		{
			return super.getUserDefinedValue( key );
		}
	}

	/** 添加宠物身上的装备 格式:<装备名,装备模块> */
	public void addPetEqu( String key, Item equip )
	{
		// The map is created on first use, so it can be filled before any equipment has been read.
		if ( petEquipHash == null )
		{
			petEquipHash = new Hashtable();
		}
		petEquipHash.put( key, equip );
	}

	/** 获取宠物装备 */
	public Item getPetEquip( String key )
	{
		if ( petEquipHash == null )
		{
			petEquipHash = new Hashtable();
		}
		if ( petEquipHash.containsKey( key ) )
		{
			return ( Item ) petEquipHash.get( key );
		}
		else
		{
			// A missing slot gets a placeholder Item whose icon shows the empty slot position; it
			// is stored, so later calls return the same placeholder.
			Item item = new Item();
			item.set( "icon", Config.equpPosImageName( key ) );
			petEquipHash.put( key, item );
			return item;
		}
	}

	/**
	 * @方法名称: freePetEquipData
	 * @功能描述: 清除宠物装备数据
	 * @返回类型: void
	 */
	public void freePetEquipData()
	{
		if ( petEquipHash != null )
		{
			petEquipHash.clear();
		}
		else
		{
			// After this call the map is never null, whichever branch ran.
			petEquipHash = new Hashtable();
		}
	}

	/** 根据ID查找物品 */
	public Item getWearEquById( int wearId )
	{
		if ( petEquipHash == null )
		{
			return null;
		}
		// The scan also covers placeholders created by getPetEquip, and it returns the first match
		// in whatever order the Hashtable gives.
		Enumeration enume = petEquipHash.elements();
		while ( enume.hasMoreElements() )
		{
			Item item = ( Item ) enume.nextElement();
			if ( item.getId() == wearId )
			{
				return item;
			}
		}
		return null;
	}

	public void freePetSkillData()
	{
		// Replaces petSkill with a new empty table; this does not touch the "skils" group read by
		// getPetSkil.
		petSkill = new LinkedHashtable();
	}

	public Hashtable getPetEquipHash()
	{
		return petEquipHash;
	}

	public void setPetEquipHash( Hashtable petEquipHash )
	{
		// Stores the given reference as it is; a null here makes getPetEquip create a new empty
		// map on its next call.
		this.petEquipHash = petEquipHash;
	}

	public boolean procSucc( final Protocol pt )
	{
		switch ( pt.combineCommand() )
		{
			case 0x0D0F:// 生效精灵
				// The re-read runs later on a worker thread and reads from pt's stream, which is
				// why pt is final; this method reports the command handled at once, before the
				// task has run.
				WorkerPool.instance.pushPoolTask( new WorkerTask()
				{
					public boolean run( int taskInnerId )
					{
						init( pt.getInputStream(), "spet" );
						initCharacter();
						return true;
					}

					public void onRemove( int taskInnerId )
					{
						;
					}

					public String getTaskName()
					{
						return "GhostSuccTask " + getName();
					}
				}, 0, 300 );
				WorkerPool.instance.start();
				return true;
		}
		// Any command other than 0x0D0F goes to the parent handler.
		return super.procSucc( pt );
	}

	public boolean paintSelf( Graphics g )
	{
		DCharacter cht = Player.player.getCharacter();
		// When the player's character contains this pet's character, only the shadow is drawn and
		// the method returns false.
		if ( cht.contain( character ) )// 玩家包含宠物
		{
			GraphicsUtil.drawRegion( g, shadow, 0, 0, 0, Graphics.VCENTER | Graphics.HCENTER );// 画阴影
			return false;
		}
		else
		{// 与玩家不在同一区域块
			// Mode 2 returns true at once, with no shadow for pets away from the player.
			if ( RiskScene.isOpenAnmt == 2 )
			{
				return true;
			}
			int nearRadius = 3;
			// In mode 1, a pet more than 3 cells away in column or row gets no shadow. For
			// example, player column 10 and pet column 14 differ by 4, which is more than 3, so
			// the method returns true.
			if ( RiskScene.isOpenAnmt == 1 && ( Math.abs( character.getCol() - cht.getCol() ) > nearRadius || Math.abs( character.getRow() - cht.getRow() ) > nearRadius ) )
			{
				return true;// 超出范围不画阴影
			}
			GraphicsUtil.drawRegion( g, shadow, 0, 0, 0, Graphics.VCENTER | Graphics.HCENTER );// 画阴影
			return false;
		}
	}

	public Entity clone( Entity target )
	{
		// A non-null target must be a Ghost or the cast fails; with null, a new Ghost with its own
		// fresh DCharacter receives the copied fields.
		Ghost ghost = ( Ghost ) target;
		if ( ghost == null )
		{
			ghost = new Ghost();
		}
		super.clone( ghost );
		return ghost;
	}

}
