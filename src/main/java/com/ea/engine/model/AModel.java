/*
 * Base class for binary resources: it parses a framed record, hands the payload to a subclass, and
 * tracks cache and reuse state. Every constructor that reads data goes through init. Init checks
 * the start mark from getHeader and reads the common fields and payload in getDataStream. It then
 * passes the decoded payload to the subclass's inflate, checks the end mark from getEnd, and fires
 * the one-shot init callback. As a ProtocolListener it can also be filled from a server reply,
 * optionally saving the raw bytes to RMS and caching itself through M.instance.
 */
package com.ea.engine.model;

import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolListener;
import com.ea.util.CallbackListener;
import com.ea.util.Encoder;
import com.ea.util.GZIP;
import com.ea.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

public abstract class AModel implements ProtocolListener {

    public int fileLength;
    public String id;
    public int version; // 版本号
    // gzip and encryption mode
    public static final byte MODE_WITH_GZIP = 32 << 1;
    public static final byte MODE_WITH_ENCRY = MODE_WITH_GZIP >> 1;

    public static final byte MODE_CACHE_LEVEL0 = 0; //不緩存
    public static final byte MODE_CACHE_LEVEL1 = 0x01; //一級緩存
    public static final byte MODE_CACHE_LEVEL2 = 0x02; //二級緩存
    public static final byte MODE_CACHE_LEVEL3 = 0x03; //三級緩存
    /**
     * Masks the low two bits of mode0; for example, mode0 0x41 gives cache level 1 with the gzip
     * bit set.
     */
    public static final byte MODE_CACHE_LEVELMARK = 0x03; // 緩存標記

    public byte mode0;
    public byte mode;
    protected int byteSize;
    public long lastGetTime;
    //設置移除標記
    protected boolean removeMark = false;
    //默认使用Level2
    public byte cacheLevel = MODE_CACHE_LEVEL2;
    private boolean emptyFlag = false;
    public static final int LISTENER_INITOVER = 1;
    private CallbackListener callbackListener;

    public AModel() {
        // A model made this way reports isNull until init finishes parsing data.
        emptyFlag = true;
    }

    public AModel(String fullModelName) throws Exception {
        // 调用数据方式进行初始化
        InputStream is = null;
        try {
            is = M.getInputStreamFromRmsOrJar(fullModelName);
            init(is, true);
        } finally {
            try {
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }
    /**
     * 通用帧头处理类
     *
     * @param value
     */
    public AModel(byte[] value) throws Exception {
        this(createStream(value));
    }

    public static ByteArrayInputStream createStream(byte[] value) {
        ByteArrayInputStream i = new ByteArrayInputStream(value);
        try {
            // Closing a ByteArrayInputStream has no effect, so the returned stream still reads all
            // of value.
            i.close();

        } catch (Exception ex) {
        }
        return i;
    }

    /**
     * 通用帧头处理类
     *
     * @param is
     * @throws java.lang.Exception
     */
    public AModel(InputStream is) throws Exception {
        //默认使用header，end 标志必须存在
        this(is, true);
    }

    public AModel(AModel asset) {
    }

    /**
     * @param useHeaderEndMark 是否读取并校验开始和结束标记
     */
    public AModel(InputStream is, boolean useHeaderEndMark) throws Exception {
        init(is, useHeaderEndMark);
    }

    protected void init(InputStream is, boolean useHeaderEndMark) throws Exception {
        lastGetTime = System.currentTimeMillis();
        DataInputStream dis;
        if (is instanceof DataInputStream) {
            dis = (DataInputStream) is;
        } else {
            dis = new DataInputStream(is);
        }
        // 数据头部分
        int startMark;
        // The mark is only read when marks are in use, so with useHeaderEndMark false the stream
        // must start at the file length field.
        if (useHeaderEndMark && (startMark = dis.readInt()) != getHeader()) {
            throw new Exception("非法开始标记 " + startMark);
        }
        // 数据体部分--继承类实现
        inflate(getDataStream(dis));
        // 数据尾部分
        int endMark;
        // getDataStream consumed exactly the payload bytes from dis, so the end mark is read right
        // after them however much inflate read from its own stream.
        if (useHeaderEndMark && (endMark = dis.readInt()) != getEnd()) {
            throw new Exception("非法结束标记 " + endMark);
        }
        // Only reached after both marks match; an exception leaves emptyFlag unchanged and fires
        // no callback.
        emptyFlag = false;
        onInited();
    }

    public int getDataLength() throws UnsupportedEncodingException {
        // Subtracts the framing around the payload: the two mark ints, the fileLength int, the UTF
        // length prefix, the id's UTF-8 bytes, and the version, mode0 and mode bytes. For example,
        // fileLength 100 and id "ab" give 100-8-4-2-2-3 = 81 payload bytes.
        return fileLength - 8 - 4 - 2 - id.getBytes("UTF-8").length - 1 - 1 - 1;
    }

    public abstract int getHeader();

    public abstract int getEnd();

    protected abstract void inflate(DataInputStream dis) throws Exception;

    /**
     * 设置移除标记
     */
    public void removeMark() {
        removeMark = true;
    }

    //清除移除标记并刷新获取时间
    public void reuse() {
        removeMark = false;
        lastGetTime = System.currentTimeMillis();
    }

    public void setCallbackListener(CallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    // 处理服务器返回值
    public boolean procSucc(Protocol client) {
        try {
            //根据配置文件是否保存到本地rms
            if (M.saveServerResource2Rms && id != null && !"".equals(id)) {
                //存储到本地rms
                DataInputStream dis = client.getInputStream();
                // The whole received body is read, then reset rewinds the stream so init below
                // parses it again from the start.
                byte[] data = new byte[client.content.getRecvSize()];
                dis.readFully(data);
                dis.reset();
                //存储整个二进制流
                M.instance.saveResourceToRms(id, data);
            }
            init(client.getInputStream(), true);
            //缓存资源
            M.instance.cacheResource(null, this);
        } catch (Throwable ex) {
            Log.error("从服务器获得Model " + id + "解析异常", ex);
        }
        return true;
    }

    public boolean procError(Protocol client) {
        Log.warn("从服务器未获得Model " + id);
        return true;
    }

    public void onInited() {
        if (callbackListener != null) {
            callbackListener.callback(LISTENER_INITOVER, null, this);
            // Cleared after one call, so a later init does not notify again.
            callbackListener = null;
        }
    }

    public Image getImage() {
        throw new RuntimeException(this.getClass().getName() + " 未实现getImage方法，可能不是与图片相关的资源");
    }

    public void setImage() {
    }

    /**
     * file length int id utf mode obj
     *
     * @param dis
     * @return
     * @throws java.lang.Exception
     */
    protected final DataInputStream getDataStream(DataInputStream dis) throws Exception {
        fileLength = dis.readInt();
        id = dis.readUTF();
        version = dis.readUnsignedByte();
        mode0 = dis.readByte();
        //cacheLevel拿到低两位 第一位 和 第二位
        cacheLevel = (byte) (mode0 & MODE_CACHE_LEVELMARK);
        mode = dis.readByte();
        byte[] data = readBytes(dis, getDataLength());
        if ((mode0 & MODE_WITH_GZIP) == MODE_WITH_GZIP) {
            // Decompression runs before the encryption step, so with both bits set the inflated
            // payload is then passed through Encoder, keyed by the id's UTF-8 bytes.
            data = GZIP.inflate(data);
            //gzip 解压缩后长度变化，重置fileLength
            fileLength += data.length - getDataLength();
        }
        if ((mode0 & MODE_WITH_ENCRY) == MODE_WITH_ENCRY) {
            data = Encoder.encry(data, id.getBytes("UTF-8"), 0);
        }
        return new DataInputStream(createStream(data));
    }

    private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
        if (length < 0) {
            throw new IOException("非法数据长度 " + length);
        }
        // Reads in chunks of at most 4096 bytes; a negative length is rejected, and a stream that
        // ends early throws EOFException instead of returning a partial array.
        int chunk = Math.min(length, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = length;
        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public boolean isNull() {
        return emptyFlag;
    }

    public final AModel clone(AModel asset) {
        return clone(asset, false);
    }

    // clone
    public AModel clone(AModel asset, boolean onlySimple) {
        if (asset == null) {
            return null;
        }
        // Only these four fields are copied into the given object, which is returned; cacheLevel,
        // modes and subclass data stay as they were.
        asset.fileLength = fileLength;
        asset.id = id;
        asset.version = version;
        asset.emptyFlag = emptyFlag;
        return asset;
    }

    public String toString() {
        return super.toString() + "^id=" + id + "^cache=" + cacheLevel;
    }
}
