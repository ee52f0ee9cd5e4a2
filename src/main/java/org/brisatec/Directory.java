/*
 * In-memory directory node of a small file system kept by FileSystem, where every node's content
 * is stored under its integer id. Each directory holds its children twice: in a singly linked list
 * from firstChild, with the newest first, and in two name-keyed tables, one for files and one for
 * directories. makeChild and addChild add to both, and deleteChild removes from both. restore
 * rebuilds the tree from stored nodes, and sync writes this directory's listing back in the same
 * layout. When FileSystem.needSync() is true, each change rewrites the listing at once.
 */
package org.brisatec;

import com.ea.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import org.brisatec.util.Input;
import org.brisatec.util.Output;

public class Directory extends FileNode
{
    /**
     * Subdirectories by name, used for lookups and counts; every entry is also linked from
     * firstChild.
     */
    private Hashtable directories;
    private Hashtable files;
    /**
     * Head of the child list; addChild prepends, so this is always the most recently added child.
     */
    private FileNode firstChild;
    private Directory(final FileSystem fileSystem, final Directory parent, final FileNode next,
    final String name, final int id)
    {
        super(fileSystem, parent, next, name, id);
        this.directories = new Hashtable();
        this.files = new Hashtable();
    }

    protected static Directory newRoot(final FileSystem fileSystem)
    {
        final Directory root = new Directory(fileSystem, null, null, "", FileSystem.rootRecordIndex);
        // The root is its own parent, so forceDelete on the root calls deleteChild(root), which
        // hits the this == fileNode check and throws CantDeleteRoot.
        root.parent = root;
        return root;
    }

    public int getFileCount()
    {
        return this.count(false);
    }

    public int getDirectoryCount()
    {
        return this.count(true);
    }

    public File[] getFiles()
    {
        return (File[])this.getChildren(false);
    }

    public Directory[] getDirectories()
    {
        return (Directory[])this.getChildren(true);
    }

    public String[] getFileNames()
    {
        return this.getChildNames(false);
    }

    public String[] getDirectoryNames()
    {
        return this.getChildNames(true);
    }

    /**
     * Any FileSystemException from getFile counts as absent, including a failure of
     * checkFileSystem.
     */
    public boolean fileExists(final String name)
    {
        try
        {
            this.getFile(name);
            return true;
        }
        catch (FileSystemException e)
        {
            return false;
        }
    }

    public boolean directoryExists(final String name)
    {
        try
        {
            this.getDirectory(name);
            return true;
        }
        catch (FileSystemException e)
        {
            return false;
        }
    }

    public void forceDelete() throws FileSystemException
    {
        this.checkFileSystem();
        // The parent deletes this node with recursive set, so a non-empty directory goes with all
        // its contents.
        this.parent.deleteChild(this, true);
    }

    public File getFile(final String name) throws FileSystemException
    {
        this.checkFileSystem();
        return (File)this.getChild(name, false);
    }

    public Directory getDirectory(final String name) throws FileSystemException
    {
        this.checkFileSystem();
        return (Directory)this.getChild(name, true);
    }

    public File makeFile(final String name) throws FileSystemException
    {
        return (File)this.makeChild(name, false);
    }

    public Directory makeDirectory(final String name) throws FileSystemException
    {
        return (Directory)this.makeChild(name, true);
    }

    public void deleteFile(final String name) throws FileSystemException
    {
        this.deleteChild(this.getFile(name), false);
    }

    public void deleteDirectory(final String name) throws FileSystemException
    {
        this.deleteChild(this.getDirectory(name), false);
    }

    public void deleteTree(final String name) throws FileSystemException
    {
        this.deleteChild(this.getDirectory(name), true);
    }

    protected FileNode getChild(final String name, final boolean isDir) throws FileSystemException
    {
        // The lookup goes only to the table for the requested kind, and the isDirectory check also
        // guards against a wrong-typed entry. A missing directory reports PathNotFound and a
        // missing file reports FileNotFound.
        final FileNode fileNode = isDir ? (FileNode)this.directories.get(name) : (FileNode)this.files.get(name);
        if (fileNode != null && fileNode.isDirectory() == isDir)
        {
            return fileNode;
        }
        if (isDir)
        {
            throw new FileSystemException(FileSystemException.PathNotFound);
        }
        throw new FileSystemException(FileSystemException.FileNotFound);
    }

    // Removes a child node; a non-empty directory is only removed when recursive is set.
    protected void deleteChild(final FileNode fileNode, final boolean recursive) throws FileSystemException
    {
        if (this == fileNode)
        {
            throw new FileSystemException(FileSystemException.CantDeleteRoot);
        }
        final boolean isDirectory = fileNode.isDirectory();
        boolean isEmpty = false;
        Directory directory = null;
        if (isDirectory)
        {
            directory = (Directory)fileNode;
            isEmpty = (directory.firstChild == null);
        }
        // prev tracks the node before fileNode, so it can be unlinked; it stays null when fileNode
        // is first in the list.
        FileNode prev = null;
        for (FileNode next, current = this.firstChild; current != null; current = next)
        {
            if (current != fileNode)
            {
                prev = current;
                next = current.next;
            }
            else
            {
                if (isDirectory && !isEmpty)
                {
                    if (!recursive)
                    {
                        throw new FileSystemException(FileSystemException.PathNotEmpty);
                    }
                    FileNode nextChild;
                    // Children are deleted depth first, so their stored nodes go before this
                    // directory's own node is deleted below.
                    for (FileNode child = directory.firstChild; child != null; child = nextChild)
                    {
                        directory.deleteChild(child, true);
                        nextChild = child.next;
                    }
                    break;
                }
                break;
            }
        }
        // The stored node is deleted first. The list link, the table entry and the in-memory node
        // are then removed, in that order.
        this.fileSystem.deleteNode(fileNode.id);
        if (prev == null)
        {
            this.firstChild = fileNode.next;
        }
        else
        {
            prev.next = fileNode.next;
        }
        if (fileNode.isDirectory())
        {
            this.directories.remove(fileNode.name);
        }
        else
        {
            this.files.remove(fileNode.name);
        }
        fileNode.die();
        // The parent's listing is rewritten only when FileSystem asks for it; otherwise the stored
        // listing still names the deleted child.
        if (this.fileSystem.needSync())
        {
            this.sync();
        }
    }

    protected void restore() throws FileSystemException
    {
        try
        {
            // The layout read here is the one sync writes: directory count, name and id pairs,
            // file count, name and id pairs.
            final Input input = new Input(this.fileSystem.readNode(this.id));
            final int dirCount = input.readInt();
            // checkId is also used on the counts, so a negative count is reported as
            // FileSystemCorrupted.
            checkId(dirCount);
            for (int i = 0; i < dirCount; ++i)
            {
                final String dirName = input.readString();
                checkName(dirName);
                final int dirId = input.readInt();
                checkId(dirId);
                // addChild puts the new directory at firstChild, which lets the next line restore
                // it at once; the whole subtree is loaded before the next sibling is read.
                this.addChild(dirName, dirId, true);
                ((Directory)this.firstChild).restore();
            }
            final int fileCount = input.readInt();
            checkId(fileCount);
            for (int j = 0; j < fileCount; ++j)
            {
                final String fileName = input.readString();
                checkName(fileName);
                final int fileId = input.readInt();
                checkId(fileId);
                this.addChild(fileName, fileId, false);
            }
        }
        catch (Exception ex)
        {
            // Errors are logged and not rethrown, so a bad listing leaves the children read so far
            // attached and the rest missing.
            Log.error(this.name + " restore", ex);
        }
    }

    // Writes directory count, name/id pairs, then file count and name/id pairs.
    protected void sync() throws FileSystemException
    {
        final Output output = new Output();
        // The counts come from the tables, so each count matches the number of pairs the loop
        // after it writes.
        output.writeInt(this.count(true));
        // Hashtable enumeration order is unspecified, so the order of pairs may differ between
        // syncs; restore does not depend on it.
        final Enumeration elements = this.directories.elements();
        while (elements.hasMoreElements())
        {
            final Directory directory = (Directory)elements.nextElement();
            output.writeString(directory.name);
            output.writeInt(directory.id);
        }
        output.writeInt(this.count(false));
        final Enumeration elements2 = this.files.elements();
        while (elements2.hasMoreElements())
        {
            final File file = (File)elements2.nextElement();
            output.writeString(file.name);
            output.writeInt(file.id);
        }
        this.fileSystem.writeNode(this.id, output.toByteArray());
    }

    protected static byte[] emptyDirectoryByteArray()
    {
        // Initial content of a new directory node. restore reads its first bytes as the directory
        // count and then the file count, so zeros here stand for an empty directory.
        return new byte[8];
    }

    /**
     * Marks this subtree dead in memory only, without touching stored nodes. next is read before
     * recursing or calling die so the walk does not depend on a dead node's link.
     */
    protected void unmount()
    {
        FileNode next;
        for (FileNode fileNode = this.firstChild; fileNode != null; fileNode = next)
        {
            next = fileNode.next;
            if (fileNode.isDirectory())
            {
                ((Directory)fileNode).unmount();
            }
            else
            {
                fileNode.die();
            }
        }
        this.die();
    }

    private int count(final boolean isDir)
    {
        return isDir ? this.directories.size() : this.files.size();
    }

    private FileNode[] getChildren(final boolean isDir)
    {
        int i = 0;
        final int count = this.count(isDir);
        FileNode[] array;
        if (isDir)
        {
            // The array is created as Directory[] or File[], so the downcasts in getDirectories
            // and getFiles succeed; an empty table gives a zero-length array.
            array = new Directory[count];
            final Enumeration elements = this.directories.elements();
            while (elements.hasMoreElements())
            {
                array[i] = (Directory)elements.nextElement();
                ++i;
            }
        }
        else
        {
            array = new File[count];
            final Enumeration elements2 = this.files.elements();
            while (elements2.hasMoreElements())
            {
                array[i] = (File)elements2.nextElement();
                ++i;
            }
        }
        return array;
    }

    private String[] getChildNames(final boolean isDir)
    {
        int i = 0;
        final int count = this.count(isDir);
        final String[] array = new String[count];
        // Names come from the linked list, so they are in newest-first order; the table size gives
        // the array length.
        for (FileNode fileNode = this.firstChild; fileNode != null; fileNode = fileNode.next)
        {
            if (fileNode.isDirectory() == isDir)
            {
                array[i] = fileNode.name;
                ++i;
            }
        }
        return array;
    }

    private FileNode makeChild(final String name, final boolean isDir) throws FileSystemException
    {
        this.checkFileSystem();
        if (!FileSystem.isValidName(name))
        {
            throw new FileSystemException(FileSystemException.BadFileName);
        }
        // Both tables are checked, so a file and a directory can never share a name in one
        // directory.
        if ((this.directories.containsKey(name) || this.files.containsKey(name)))
        {
            throw new FileSystemException(FileSystemException.AlreadyExists);
        }
        byte[] array;
        if (isDir)
        {
            array = emptyDirectoryByteArray();
        }
        else
        {
            array = new byte[0];
        }
        // makeNode stores the initial content and returns the new id. addChild then prepends the
        // node, which is why firstChild is the node returned below.
        this.addChild(name, this.fileSystem.makeNode(array), isDir);
        if (this.fileSystem.needSync())
        {
            this.sync();
        }
        return this.firstChild;
    }

    private void addChild(final String name, final int id, final boolean isDir)
    {
        // The same id and name go into a new File or Directory, linked ahead of the old head so
        // that it becomes the first child.
        if (isDir)
        {
            this.firstChild = new Directory(this.fileSystem, this, this.firstChild, name, id);
        }
        else
        {
            this.firstChild = new File(this.fileSystem, this, this.firstChild, name, id);
        }
        if (isDir)
        {
            this.directories.put(this.firstChild.name, this.firstChild);
        }
        else
        {
            this.files.put(this.firstChild.name, this.firstChild);
        }
    }

    private static void checkId(final int id) throws FileSystemException
    {
        // Zero is accepted; only negative ids or counts are treated as corrupted data.
        if (id < 0)
        {
            throw new FileSystemException(FileSystemException.FileSystemCorrupted);
        }
    }

    private static void checkName(final String name) throws FileSystemException
    {
        // Names read from storage must be non-empty; a null or empty name means the listing is
        // corrupted.
        if (name == null || name.length() <= 0)
        {
            throw new FileSystemException(FileSystemException.FileSystemCorrupted);
        }
    }
}
