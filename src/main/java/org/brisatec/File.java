/*
 * File node whose content is one whole byte array that FileSystem stores under the node id. Every
 * read fetches the full array, and every write replaces it. Strings are converted as UTF-8 and
 * ints go through Input and Output. append reads the current bytes, joins the new ones on, and
 * rewrites the result. The name helpers split the name on FileSystem.extensionSeparator.
 */
package org.brisatec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import org.brisatec.util.Input;
import org.brisatec.util.Output;
import com.ea.util.text.StringUtil;

public class File extends FileNode
{
    protected File(final FileSystem fileSystem, final Directory parent, final FileNode next, final String name, final int id)
    {
        super(fileSystem, parent, next, name, id);
    }

    public String getBaseName()
    {
        final String[] split = StringUtil.split(this.name, FileSystem.extensionSeparator);
        if (split == null)
        {
            return null;
        }
        final int length = split.length;
        // A single piece means the name has no separator, so the whole name is the base name and
        // getExtension returns an empty string.
        if (length == 1)
        {
            return split[0];
        }
        String result = "";
        // All pieces but the last are joined back with the separator: if the split yields a, b and
        // c, the loop gives a, then the separator, then b.
        for (int i = 0; i < length - 1; ++i)
        {
            result += split[i];
            if (i < length - 2)
            {
                result += FileSystem.extensionSeparator;
            }
        }
        return result;
    }

    public String getExtension()
    {
        final String[] split = StringUtil.split(this.name, FileSystem.extensionSeparator);
        if (split == null)
        {
            return null;
        }
        final int length = split.length;
        if (length == 1)
        {
            return "";
        }
        return split[length - 1];
    }

    public int getSize() throws FileSystemException
    {
        this.checkFileSystem();
        return this.fileSystem.getNodeSize(this.id);
    }

    public byte[] read() throws FileSystemException
    {
        this.checkFileSystem();
        return this.fileSystem.readNode(this.id);
    }

    public String readString() throws FileSystemException
    {
        try
        {
            // Bytes are decoded as UTF-8, so they round-trip with write(String) and
            // append(String).
            return new String(read(),"utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public int readInt() throws FileSystemException {
        // Decodes the leading int with Input; this pairs with write(int), which encodes through
        // Output.writeInt.
        final Input input = new Input(this.read());
        return input.readInt();
    }

    public ByteArrayInputStream readByteArrayInputStream() throws FileSystemException
    {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.read());
        try
        {
            // Closing a ByteArrayInputStream has no effect, so the returned stream can still be
            // read from the start.
            byteArrayInputStream.close();
        }
        catch (Exception ex)
        {
        }
        return byteArrayInputStream;
    }

    public DataInputStream readDataInputStream() throws FileSystemException {
        return new DataInputStream(this.readByteArrayInputStream());
    }

    public void write(final byte[] array) throws FileSystemException
    {
        this.checkFileSystem();
        this.fileSystem.writeNode(this.id, array);
    }

    public void write(String s) throws FileSystemException
    {
        try
        {
            this.fileSystem.writeNode(this.id, s.getBytes("utf-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    public void write(int value) throws FileSystemException {
        final Output output = new Output();
        output.writeInt(value);
        // Output must be a ByteArrayOutputStream, so this resolves to the overload that writes its
        // bytes.
        this.write(output);
    }

    public void write(ByteArrayOutputStream byteArrayOutputStream) throws FileSystemException
    {
        this.write(byteArrayOutputStream.toByteArray());
    }

    public void append(final byte[] array) throws FileSystemException
    {
        final Output output = new Output();
        // The whole current content is read and written back with the new bytes after it, so a
        // 3-byte file appended with 2 bytes is rewritten as 5 bytes.
        output.write(this.read());
        output.write(array);
        this.write(output);
    }

    public void append(ByteArrayOutputStream byteArrayOutputStream) throws FileSystemException
    {
        this.append(byteArrayOutputStream.toByteArray());
    }

    public void append(final String s) throws FileSystemException
    {
        // Encodes as UTF-8, matching write(String) and readString.
        try
        {
            this.append(s.getBytes("utf-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }
}
