/*
 * Module subtype whose clone creates an Effect when no target is passed.
 */
package com.ea.product.module;

public class Effect extends Module
{

	public Module clone( Module module )
	{
		if( module == null )
		{
			module = new Effect();
		}
		return super.clone( module );
	}
}
