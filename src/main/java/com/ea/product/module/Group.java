/*
 * Reads a list of modules from a binary stream, as described by a name string passed to init. A
 * name without a comma selects one module type, and each entry is read through
 * Module.createModule. A comma-separated name lists primitive field types, and each entry is read
 * into a plain Module. init must run before the list accessors, because inflate needs the cuteXml
 * it sets and creates the list they use.
 */
package com.ea.product.module;

import com.ea.engine.model.CuteXmlModel;
import com.ea.util.Log;
import com.ea.util.structure.Attribute;
import com.ea.util.structure.LinkedList;
import com.ea.util.text.StringUtil;

import java.io.DataInputStream;
import java.io.InputStream;

public class Group extends Module
{
	public String moduleName;
	public String[] moduleParmType;
	private LinkedList modules;

	 /**
	  * 当参数不含逗号时使用moduleName
	  * 含逗号时 使用moduleParmType
	  */
	 public void init(InputStream is, CuteXmlModel cuteXml,String mdlName){
	      DataInputStream dis;
	       try {
	          if(mdlName != null)
	          {
	                  // A name such as "byte,string" is split into field types, while a name such
	                  // as "item" is used as one module type.
	                  if(mdlName.indexOf( ',' )==-1)
	                          this.moduleName = mdlName;
	                  else
	                          this.moduleParmType = StringUtil.split(mdlName, ',');
	          }
	          
	          // Keeps the id up to the first '.'; an id without a '.' makes substring throw, and
	          // the catch below logs it.
	          xmlId = cuteXml.id.substring(0, cuteXml.id.indexOf("."));
	          this.cuteXml = cuteXml;
	          
	          // An existing DataInputStream is reused instead of being wrapped again.
	          if (is instanceof DataInputStream)
	              dis = (DataInputStream) is;
	          else
	              dis = new DataInputStream(is);
	          inflate(dis);
	          
	      } catch (Exception ex) {
	          Log.error("Group.init " + xmlId, ex);
	      }
	    }
	 
	/**
	 * inflate(DataInputStream) is override because it read in attributes and modules data from the stream
	 */
	protected void inflate( DataInputStream dis ) throws Exception
	{
			attribute = new Attribute(cuteXml.getTags() );
		// The entry count is a signed short read first, and each inflate replaces the list.
		int moduleSize = dis.readShort();
		modules = new LinkedList ();

		for ( int i = 0; i < moduleSize; i++ )
		{
			// Field types take precedence over moduleName; with neither set, no entry data is read
			// and the list stays empty.
			if(moduleParmType != null)
        	{
                Module md = new Module();
                // Each field is stored under its type plus its position, e.g. "byte,string" gives
                // the keys "byte0" and "string1"; type names other than these five read nothing.
                for(int k=0;k<moduleParmType.length;k++)
                {
                     if("byte".equals( moduleParmType[k] ))
                     {
                 		md.set( "byte" + k, dis.readByte() );
                     } else if("short".equals( moduleParmType[k] ))
                     {
                    	 md.set( "short" + k, dis.readShort() );
                     }  else if("int".equals( moduleParmType[k] ))
                     {
                    	 md.set( "int" + k, dis.readInt() );
                     }  else if("long".equals( moduleParmType[k] ))
                     {
                    	md.set( "long" + k, dis.readLong() );
                     } else if("string".equals( moduleParmType[k] ))
                     {
                    	 md.set( "string" + k, dis.readUTF() );
                     }
                }
                modules.add( md );
        	} else if(moduleName != null)
        	{
		        Module module = Module.createModule(dis, moduleName, null);
		        // Each created module records its position in the stream under "gid".
		        module.set( "gid", i );
		        modules.add( module );
        	}
		}
	}

	public LinkedList getModules()
	{
		// Returns the internal list itself, which stays null until inflate has run.
		return modules;
	}


	public Module getModuleByIdx( int idx )
	{
		return ( Module ) modules.getItem( idx );
	}

	public void addModule( Module module )
	{
		modules.add( module );
	}

	public int getModuleCount()
	{
		return modules.getLength();
	}

}
