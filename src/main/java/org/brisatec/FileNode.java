/*
 * Base node of the emulated file system tree, shared by files and directories. Each node keeps its
 * owning file system, parent directory, next sibling and record id, so a directory's children form
 * a singly linked chain through next. getPath climbs parent links up to the root. rename and
 * delete first check that the file system is still mounted, then hand the storage work to the
 * parent. die clears every field, so a dropped node fails the mount check afterwards.
 */
package org.brisatec;

/*=============================================================================
 * FileNode. Implementation
 *---------------
 * Contains references to the node's parent, next sibling and id; 
 * methods for getting fields and performing handling operations. 
 */
class FileNode 
{
	/**
	 * Null once die has run, which makes checkFileSystem throw and getPath return null.
	 */
	protected FileSystem fileSystem;
	protected Directory parent;
	/**
	 * Next sibling in the parent's child chain, or null at its end.
	 */
	protected FileNode next;
	protected String name;
	/**
	 * ID of the record in the backing store that holds this node's data.
	 */
	protected int id;
	
	protected FileNode(FileSystem fs, Directory d, FileNode f, String n, int i)
	{
		fileSystem = fs;
		parent = d;
		next = f;
		name = n;
		id = i;
	}
/*=============================================================================
 * Getters
 *---------------
 */	
	public String getName() {	return name;	}

	public Directory getParent() {	return parent;	}
	
	public String getPath()
	{
		if (fileSystem == null) return null;
		
		// The root is its own parent, which ends the recursion; for c inside b inside the root,
		// the result is the root's name followed by /b/c.
		if (parent == this)	return name;
		
		return parent.getPath() + FileSystem.pathSeparator + name;
	}
/*=============================================================================
 * File/Directory handlers
 *------------------
 */	
	public void rename(String newName) throws FileSystemException
	{
		checkFileSystem();
		
	    // Only null and names holding the path separator are rejected, and this happens before any
	    // change, so a bad name leaves the node as it was.
	    if(!FileSystem.isValidName(newName)) 
	    	throw new FileSystemException(FileSystemException.BadFileName);
		
	    name = newName;
	    
	    parent.sync();
	}
/*=============================================================================
 * Deletion
 *---------------
 * All the actual work's done by 'parent'
 */
	public void delete() throws FileSystemException
	{
		checkFileSystem();
	
		parent.deleteChild(this,false);
	}
/*=============================================================================
 * Inline mess
 *------------------
 */		
	protected boolean isDirectory() 
	{ 
		if (this instanceof Directory)
			return true;
		else
			return false;
	}
	
	protected void checkFileSystem() throws FileSystemException
	{
		if ( fileSystem == null || !fileSystem.isMounted())
	    	throw new FileSystemException(FileSystemException.FileSystemNotMounted);		
	}	
	
	protected void die() 
	{
	 	fileSystem = null;
	 	parent = null;
	 	next = null;
	 	name = null;
	 	id = 0;
	}
}
