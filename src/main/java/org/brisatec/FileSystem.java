/*
 * Emulates a hierarchical file system on top of a single MIDP record store, with every node stored
 * as one record addressed by its record ID. The static make and mount calls open or create the
 * store and build the root directory. Instance methods then resolve absolute paths from that root.
 * The protected node methods let directories and files add, read, write, size and delete records,
 * translating record store exceptions into FileSystemException codes. Mounted state is just a
 * non-null record store, so after unmount every path call and node operation fails with
 * FileSystemNotMounted.
 */
package org.brisatec;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import com.ea.util.text.StringUtil;

/*=============================================================================
 * FileSystem emulator
 *=============================================================================
 * Entry class for the file system emulation. 
 * Implements access to the root directory. Thus any other directory or file can 
 * be accessed through cascaded invocations like the following:
 *	 FileSystem fs;
 *	 
 *	 fs.getRootDirectory().makeDirectory("a").makeDirectory("b").makeFile("c")
 *	 
 * In addition to, the file system control operations such as mount, make, kill 
 * can be performed through static methods. 
 */
public class FileSystem
{
/*=============================================================================
 * Constants
 *---------------
 * pathSeparator - separates names in a path
 */
	protected static final byte rootRecordIndex = 1;
	public static final char pathSeparator   = '/';
	public static final char extensionSeparator     = '.';
	/**
	 * Record store names are limited to 32 characters in MIDP, which this bound mirrors.
	 */
	public static final byte fileSystemNameMaxLength = 32; 
/*=============================================================================
 * Fields
 *---------------
 */
	private RecordStore recordStore = null;
	private Directory rootDirectory = null;
	/**
	 * Starts true and is only read or changed through needSync and setNeedSync here.
	 */
	private boolean needSync = true;
/*=============================================================================
 * Constructor
 *---------------
 * name - file system name 
 * make - if true create and mount a new file system, if false - mount existent one
 */	
	private FileSystem (String name, boolean make) throws FileSystemException 
	{
		// The name is checked and the store opened before the try block, so failures there leave
		// nothing to close.
		if ( !isValidfileSystemName(name) )
			throw new FileSystemException(FileSystemException.BadFileSystemName);
		recordStore = openStore(name, make);
		boolean done = false;
		try {
		// When making, the empty root is added as the first record of the new store; when
		// mounting, the root reads its contents back from storage.
		rootDirectory = Directory.newRoot(this);
		if (make) 
			makeNode(Directory.emptyDirectoryByteArray()); // root
		else
			rootDirectory.restore();
		done = true;
		}
		finally {
			// Any exception from the root setup, checked or not, arrives here with done still
			// false; the store is closed and the fields cleared so the half-built object holds no
			// open store, and the exception still propagates.
			if (!done) {
				try { recordStore.closeRecordStore(); }
				catch (RecordStoreException e) {}
				rootDirectory = null;
				recordStore = null;
			}
		}
	}
/*=============================================================================
 * Root directory access
 *---------------
 */			
	public Directory getRootDirectory()
	{
		return rootDirectory;
	}
/*=============================================================================
 * Root directory handlers (simulate API of Directory)
 */
	public File getFile(String path) throws FileSystemException 
	{
		return (File)resolvePath(path,false);		
	}	
   	
	public Directory getDirectory(String path) throws FileSystemException
	{
		return (Directory)resolvePath(path,true);				
	}
		
	public void deleteFile (String path) throws FileSystemException 
	{
		getFile(path).delete();
	}
	
	public void deleteDirectory (String path) throws FileSystemException
	{
		getDirectory(path).delete();
	}	

	/**
	 * Unlike deleteDirectory, this goes through forceDelete on the resolved directory.
	 */
	public void deleteTree(String path) throws FileSystemException 
	{
		getDirectory(path).forceDelete();
	}
		

	public void unmount() throws FileSystemException 
	{
		checkFileSystemMounted();
		// The store is closed before the root is released; if closing fails the exception is
		// thrown with both fields untouched, so the file system still counts as mounted.
		try{						
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException e)	{	throw new FileSystemException(e);	}
		rootDirectory.unmount();
		rootDirectory = null;
		recordStore = null;		
	}
	
	public long getLastModified() throws FileSystemException {
		checkFileSystemMounted();
		try {
			return recordStore.getLastModified();
		} catch (RecordStoreException e) {
			throw new FileSystemException(e);
		}
	}
	
	public int getVersion() throws FileSystemException {
		checkFileSystemMounted();
		try {
			return recordStore.getVersion();
		} catch (RecordStoreException e) {
			throw new FileSystemException(e);
		}
	}
	
	public int getSize() throws FileSystemException {
		checkFileSystemMounted();
		// Only RecordStoreNotOpenException is caught because it is the one checked exception these
		// size queries declare.
		try {
			return recordStore.getSize();
		} catch (RecordStoreNotOpenException e) {
			throw new FileSystemException(e);
		}
	}
	
	public int getSizeAvailable() throws FileSystemException {
		checkFileSystemMounted();
		try {
			return recordStore.getSizeAvailable();
		} catch (RecordStoreNotOpenException e) {
			throw new FileSystemException(e);
		}
	}
	
	public boolean fileExists(String path)
	{
		// Any FileSystemException, including an unmounted file system or a relative path, is
		// reported as false.
		try {
			getFile(path);
		} catch (FileSystemException e) {
			return false;
		}
		return true;
	}
	
	public boolean directoryExists(String path) {
		try {
			getDirectory(path);
		} catch (FileSystemException e) {
			return false;
		}
		return true;
	}
	
	/*=============================================================================
	 * RecordStore handlers ( for use by FileNodes and Directories )
	 *---------------
	 */ 
	protected int makeNode(byte [] data) throws FileSystemException 
	{
		try{
			// Returns the new record's ID, which becomes the node's id; a full store maps to
			// FileSystemFull and other store errors to RecordStoreRelated.
			return recordStore.addRecord(data, 0, data.length);
		}
		catch (RecordStoreFullException e)
			{	throw new FileSystemException(FileSystemException.FileSystemFull);	}
		catch (RecordStoreException e)
			{	throw new FileSystemException(e);	}

	}
	
	protected void writeNode (int id, byte [] data) throws FileSystemException 
	{
		try{
			// A full store maps to FileSystemFull, and an ID with no record means a node refers to
			// missing storage, reported as FileSystemCorrupted.
			recordStore.setRecord(id, data, 0, data.length);
		}
		catch (RecordStoreFullException e)
			{	throw new FileSystemException(FileSystemException.FileSystemFull);	}
		catch (InvalidRecordIDException e)
			{	throw new FileSystemException(FileSystemException.FileSystemCorrupted);	}
		catch (RecordStoreException e)
			{	throw new FileSystemException(e);	}
	}
	
	protected byte[] readNode (int id) throws FileSystemException 
	{
		byte [] data; 
		try {
			// getRecord returns null for a record holding no data; it becomes an empty array so
			// callers never get null.
			if ((data = recordStore.getRecord(id)) == null)
				return new byte [0];
			else
				return data;
		}
		catch (InvalidRecordIDException e)
			{	throw new FileSystemException(FileSystemException.FileSystemCorrupted);	}
		catch (RecordStoreException e)
			{	throw new FileSystemException(e);	}
	}				

	protected void deleteNode (int id) throws FileSystemException
	{
		try {
			recordStore.deleteRecord(id);
		}
		catch (InvalidRecordIDException e)
			{	throw new FileSystemException(FileSystemException.FileSystemCorrupted);	}
		catch (RecordStoreException e)
			{	throw new FileSystemException(e);	}		
	}
	
	protected int getNodeSize (int id) throws FileSystemException 
	{
		try {
			return recordStore.getRecordSize(id);
		}
		catch(InvalidRecordIDException e)
				{	throw new FileSystemException(FileSystemException.FileSystemCorrupted);	}
		catch(RecordStoreException e)
				{	throw new FileSystemException(e);	}		
	}	
							
/*=============================================================================
 * Inline mess
 *---------------
 */
	protected void checkFileSystemMounted() throws FileSystemException  	{ if (recordStore == null) throw new FileSystemException(FileSystemException.FileSystemNotMounted); }
	
	/**
	 * Mount state depends only on recordStore, which unmount and a failed constructor set to null.
	 */
	protected boolean isMounted() { if (recordStore != null) return true; else return false; }						
/*=============================================================================
 * Static private.
 * Opens or creates the record store with the specified name.
 *---------------
 */	 	
	private static  RecordStore openStore (String name, boolean make) throws FileSystemException 
	{
		// openRecordStore with create set would quietly open an existing store, so make checks for
		// one first; exists itself opens and closes the store.
		if (make && exists(name)) 
            throw new FileSystemException(FileSystemException.FileSystemAlreadyExists);		
		try 
		{
			// AUTHMODE_ANY with writable true lets other MIDlet suites open the store for writing.
			return RecordStore.openRecordStore(name, make, RecordStore.AUTHMODE_ANY, true);
		}
		catch (RecordStoreNotFoundException e)
			{	
				throw new FileSystemException(FileSystemException.FileSystemNotFound);	
			}
		catch (RecordStoreFullException e)
			{	
				throw new FileSystemException(FileSystemException.FileSystemFull);	
			}
		catch (RecordStoreException e)
			{	
				throw new FileSystemException(e);	
			}
	}
			
	private FileNode resolvePath(String path, boolean wantDirectory) throws FileSystemException 
	{
		checkFileSystemMounted();
		if (!isAbsolutePath(path)) 
			throw new FileSystemException(FileSystemException.BadPath);
		String [] dirNames = StringUtil.split(path, pathSeparator);
		int namesCount = dirNames.length; 
		Directory dir = rootDirectory;
		// Since the path starts with the separator, a length of 1 means the path is exactly the
		// separator, which only a directory lookup accepts.
		if (path.length() == 1) // the path names the root directory only
			if (wantDirectory) 
				return rootDirectory;
			else 
				throw new FileSystemException(FileSystemException.FileNotFound);
		// The loop starts at 1, skipping element 0, the text before the leading separator; for
		// /a/b/c it walks a and b as directories, and the last name c is then looked up as a file
		// or a directory as asked.
		for (int i = 1; i < namesCount-1; i++)
			dir = (Directory) dir.getChild(dirNames[i], true);
		return dir.getChild(dirNames[namesCount-1], wantDirectory);		
	}
	
/*=============================================================================
 * Static public
 *
 *	Returns true if a file system with specified name exists, otherwise false.
 */
	public static boolean exists (String name) 
	{
		try {
			// Opening with make false never creates a store, and any failure, including a bad
			// name, counts as absent.
			openStore(name, false).closeRecordStore();
		}
		catch (Exception e) 
			{	return false;	}
		return true;
	}
	
/*
 *	Returns list of file systems names if there are any ones, and an empty 
 *	array otherwise. 
 */
	public static String []	list () 
	{
		// listRecordStores returns null when the MIDlet suite has no stores, and it lists every
		// store of the suite, not only those made here.
		String names[] = RecordStore.listRecordStores();
		if (names == null)
			return new String[0];
		else
			return names;		
	}
	
/*
 *	Returns handler for a file system with the specified name if the name is 
 *	valid and such file system exists.
 */
	public static FileSystem mount(String name) throws FileSystemException
	{
		return new FileSystem(name, false);
	}
/*	
 *	Returns handler for newly generated file system with the specified name if 
 *	the name is valid and no file system with such name exists.
 */
	public static FileSystem make(String name) throws FileSystemException
	{
		return new FileSystem(name, true);
	}
		
/*	
 *	Removes file system with the specified name and all its contents if it exists.
 */
	public static void kill(String name) throws FileSystemException
	{
		try {
			// There is no mount check here; the record store API refuses to delete a store that is
			// still open, which surfaces as RecordStoreRelated.
			RecordStore.deleteRecordStore(name);
		}
		catch (RecordStoreNotFoundException e)
			{	
				throw new FileSystemException(FileSystemException.FileSystemNotFound);
			}
		catch (RecordStoreException e)
			{	
				throw new FileSystemException(e);
			}
	}	
/*	
 *	Used for name checks by Dir and File classes
 */
	public static boolean isValidName(String name) 
	{
		// Only null and names containing the separator fail, so names with dots or any other
		// characters pass.
		if (name == null || (name.indexOf(pathSeparator, 0) >= 0))
			return false;
		else
			return true;
	}
	
    public static boolean isValidfileSystemName(String name) 
	{
		if (name == null || name.length() > fileSystemNameMaxLength)
			return false;
		else
			return true;
	}
	
    public static boolean isAbsolutePath(String path)
	{
		if (path == null || path.length() == 0 || path.charAt(0) != pathSeparator)
			return false;
		else
			return true;			
	}
	public Directory makeDirectory (String path)  throws    FileSystemException 
	{
      	// The path is normalised to start and end with a slash so every name sits between two
      	// slashes; a/b becomes /a/b/, the loop takes a (indexes 1 to 2) and b (3 to 4), then
      	// indexOf from 5 returns -1 and the loop ends.
      	if (! path.startsWith("/"))
			path = "/" + path;      						// slash first
			
		if ( ! path.endsWith("/"))
			path = path + "/";      						// slash last
			
		Directory dir = getRootDirectory();				
		
		int nextFrom = 1, i = 1;
		nextFrom = path.indexOf("/", i);
		while (i != -1 && nextFrom != -1) {
			String name = path.substring(i, nextFrom);
			// An existing directory is reused and any failure to get one leads to creating it, so
			// the call works whether or not part of the path already exists.
			try {
				dir = dir.getDirectory(name); 
			}
			catch (FileSystemException fse) {
				dir = dir.makeDirectory(name); 
			}							
			i = nextFrom+1;
			nextFrom = path.indexOf("/", i);
		}
		return dir;
	}	
	
	public File makeFile(String path) throws FileSystemException
	{
      	// No trailing slash is added, so the text after the last slash is not walked as a
      	// directory but used as the file name; for /a/b/f.txt the loop gets or makes a and b and
      	// stops when no slash follows position 5.
      	if (! path.startsWith("/"))
			path = "/" + path;
            
		Directory dir = getRootDirectory();				
		
		int nextFrom = 1, i = 1;
		nextFrom = path.indexOf("/", i);
		while (i != -1 && nextFrom != -1) {
			String name = path.substring(i, nextFrom);
			try {
				dir = dir.getDirectory(name); 
			}
			catch (FileSystemException fse) {
				dir = dir.makeDirectory(name); 
			}							
			i = nextFrom+1;
			nextFrom = path.indexOf("/", i);
		}
		String fileName = path.substring(path.lastIndexOf('/') + 1) ;
        // An existing file with that name is deleted first, so makeFile replaces it rather than
        // failing.
        if (dir.fileExists(fileName)) {
            dir.deleteFile(fileName);
        }
		return dir.makeFile(fileName);					
		
	}
    
	public boolean needSync() {
		return needSync;
	}
	
	public void setNeedSync(boolean ns) {
		this.needSync = ns;
	}
	
	public void syncDirectory(String path) throws FileSystemException {
		Directory dir = getDirectory(path);
		// Syncs the directory and then each ancestor up to the root; the identity check ends the
		// loop at the root, whose parent is itself, so without it the loop would repeat forever.
		while (dir != null) {
			dir.sync();
			if (rootDirectory == dir)
				break;
			dir = dir.parent;
		}
	}
}
