/*
 * Wraps a module's creature attributes (hp, mp, experience, grade, title strings and the like) in
 * typed accessors that keep a local copy of each value. Each getter reads its value from the
 * inherited attribute store on first use and whenever the cached copy is zero, negative, null or,
 * for some strings, empty. The set overloads write through to that store and refresh the matching
 * cache. Animation lookups build a resource name from the "anmt" attribute and fall back to a
 * default resource. clone creates a Creature so that prototypes copy into the right type.
 */
package com.ea.product.module;

import com.ea.engine.model.AnimationModel;
import com.ea.engine.model.M;
import com.ea.product.world.Player;
import com.ea.util.Log;

public class Creature extends Module
{
	private String name;

	/**
	 * Cached copies of stored attributes. A value of zero or below means not yet read, so a real
	 * zero is re-read from the store on every call.
	 */
	private int cHp; //当前血
	private int cMaxHp;//最大血
	private int cMp;
	private int cMaxMp;
	private long cExp;
	private long cMaxExp;
	private int cGrade;
	private String chenHao;
	private String tanWei;
	/**
	 * Cached from the "qiane" attribute and refreshed by set(String,int) after the store has been
	 * updated.
	 */
	private short qiann;

	public String getName()
	{
		// A null or empty name falls back to the inherited name on each call until a non-empty
		// value is cached.
		if( name == null || "".equals( name ) )
		{
			name = super.getName();
		}

		return name;
	}

	public int getCurrentHp()
	{
		// A zero hp, including the 0 that set clamps to, counts as not cached, so this re-reads
		// "hp" from the store.
		if(cHp<=0)
		{
			cHp =super.getInt( "hp" );
		}

		return cHp;
	}

	public int getMaxHp()
	{
		if(cMaxHp<=0)
		{
			cMaxHp =super.getInt( "maxhp" );
		}

		return cMaxHp;
	}

	public int getCurrentMp()
	{
		if(cMp<=0)
		{
			cMp =super.getInt( "mp" );
		}

		return cMp;
	}

	public int getMaxMp()
	{
		if(cMaxMp<=0)
		{
			cMaxMp =super.getInt( "maxmp" );
		}

		return cMaxMp;
	}

	public long getCurrentExp()
	{
		if(cExp<=0)
			cExp =super.getLong( "exp" );
		return cExp;
	}

	public long getMaxExp()
	{
		if(cMaxExp<=0)
		{
			cMaxExp =super.getLong( "mxexp" );
		}

		return cMaxExp;
	}

	public int getCurrentGrade()
	{
		if(cGrade<=0)
		{
			cGrade = super.getInt( "grade" );
		}

		return cGrade;
	}

	public String getChenHao()
	{
		// Only null triggers the lookup here; set(String,String) turns an empty title into null so
		// it is fetched again.
		if(chenHao == null)
		{
			chenHao = getString( "usetl" );
		}

		return chenHao;
	}

	public String getTanWei()
	{
		if( tanWei == null || "".equals( tanWei ) )
		{
			tanWei = getString( "stanm" );
		}

		return tanWei;
	}

	public short getQiann()
	{
		if(qiann<=0)
		{
			qiann =getShort( "qiane" );
		}
		return qiann;
	}

	public void set( String tagName, int value )
	{
		if( "hp".equals( tagName ) )
		{
			// Negative hp is clamped to 0, e.g. set("hp", -15) stores 0 both here and in the
			// inherited store below.
			if( value <= 0 )
				value = 0;
			cHp = value;
		}
		else if( "mp".equals( tagName ) )
		{
			if( value <= 0 )
				value = 0;
			cMp = value;
		}
		else if( "maxhp".equals( tagName ) )
		{
			cMaxHp = value;
		}
		else if( "maxmp".equals( tagName ) )
		{
			cMaxMp = value;
		}
		else if("grade".equals( tagName ))
		{
			cGrade = value;
		}

		// The store is updated for every tag, including tags that have no cache field.
		super.set( tagName, value );

		// qiann is read back after super.set so that it sees the value just stored, converted
		// through getShort.
		if( "qiane".equals( tagName ) )
			qiann = getShort( "qiane" );
	} 

	public void set( String tagName, long value )
	{
		// The store is written first; only "exp" and "mxexp" also update a cache, and any other
		// tag reaches the store alone.
		super.set(tagName, value);
		if("exp".equals( tagName ))
		{
			cExp =value;
			return;
		}
		if("mxexp".equals( tagName ))
		{
			cMaxExp = value;
			return;
		}
	}

	public void set( String tagName, String value )
	{
		super.set( tagName, value );
		if("usetl".equals( tagName ))
		{
			chenHao = value;
			// An empty string is cached as null so the getter falls back to the store.
			if( "".equals( value ))
			{
				chenHao = null;
			}
			return;
		}
		else if( "name".equals( tagName ) )
		{
			name = value;
			if( "".equals( value ) )
				name = null;
			return;
		}
		else if( "stanm".equals( tagName ) )
		{
			tanWei = value;
			if( "".equals( value ) )
			{
				tanWei = null;
			}
			return;
		}
	}

	/**
	 * 性别
	 */
	public String getSex()
	{
		return getString( "sex" );
	}

	/**
	 * 职业
	 */
	public String getJob()
	{
		return getString( "job" );
	}

	/**
	 * 头
	 */
	public String getHeadIndex()
	{
		return getString( "head" );
	}

	/**
	 * 衣服
	 */
	public String getClotIndex()
	{
		return getString( "clot" );
	}

	/**
	 * 武器
	 */
	public String getWeaIndex()
	{
		return getString( "wea" );
	}

	/**
	 * 取得动画模板id
	 * 
	 * @return 动画模板id
	 */
	public String getAnmt()
	{
		return getString( "anmt" );
	}

	/**
	 * 取得鬼魂动画
	 */
	public AnimationModel getGhostAnimationModel()
	{
		final String defaultName = "mt_jz_00.anmt";
		String anmt = getAnmt();
		
		// Without an anmt id, the default ghost model is returned directly.
		if ( anmt == null || "".equals( anmt ) )
			return ( AnimationModel ) M.instance.getResource( defaultName );
		AnimationModel animModel;
		// Pet modules use a group lookup with the "mt_" prefix, passing whether this creature is
		// not the player's viewed pet; without Player.player the plain lookup with a default is
		// used.
		if( isModule( "spet" ) && Player.player != null  )
		{
			animModel = ( AnimationModel ) M.instance.
				getGroupResource( "mt_", anmt + ".anmt", this != Player.player.getViewPet() );
		}
		else
		{

			//如果没有动画指定一个默认的避免空指针
			animModel = ( AnimationModel ) M.instance
					.getResource( anmt + ".anmt", defaultName );
		}
		return animModel;
	}

	/**
	 * 取得npc动画
	 */
	public AnimationModel getNpcAnimationModel()
	{
		final String defaultName = "npc_de.anmt";
		String anmt = getAnmt();
		
		if ( anmt == null || "".equals( anmt ) )
			return ( AnimationModel ) M.instance.getResource( defaultName );
		AnimationModel animModel;
		try
		{
			//如果没有动画指定一个默认的避免空指针
			animModel = ( AnimationModel ) M.instance
					.getResource( anmt + ".anmt", defaultName );
		}
		catch ( Exception ex )
		{
			// Any failure in the lookup is logged with the creature's name, and the default model
			// is loaded instead.
			Log.error( "getNpcAnimationModel " + this.getName(), ex );
			animModel = ( AnimationModel ) M.instance.getResource( defaultName );
		}
		return animModel;
	}

	/**
	 * 取得动画模块资源
	 */
	public AnimationModel getAnimationModelResource()
	{
		String anmt = getAnmt();
		// Unlike the other lookups, this returns null rather than a default when no anmt id is
		// set.
		if( anmt == null || "".equals( anmt ) )
			return null;
		else
			return (AnimationModel)M.instance.getResource( getAnmt() + ".anmt" );
	}

	
	public Object getUserDefinedValue( String property )
	{
		// For "anmt", the caller gets a copy made with clone(null) rather than the loaded resource
		// itself.
		if ( "anmt".equals( property ) )
		{
			AnimationModel am = getAnimationModelResource();
			if( am!=null )
				return am.clone( null );
			else
				return null;
		}
		else
			return super.getUserDefinedValue( property );
	}

	/**
	 * clone() is override because Creature is prototype
	 */
	public Module clone( Module module )
	{
		// A null target makes a new Creature, so the inherited copy fills a Creature rather than a
		// plain Module.
		if( module == null )
		{
			module = new Creature();
		}
		return super.clone( module );
	}
}
