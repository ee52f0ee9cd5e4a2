/*
 * Reads a resource package. After the header is handled by AModel, inflate reads a table of names
 * and cumulative end offsets, then cuts each entry's bytes from the stream in order and passes
 * them to M.instance.getResource, storing non-null results by name. The static getModelByName and
 * getModelsByNames read the same layout straight from a stream, skipping the header fields
 * themselves, so they can fetch chosen entries without building the whole package. Entry lengths
 * are always derived as differences between consecutive offsets.
 */
package com.ea.engine.model;

import com.ea.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 资源对象的集合
 */
public class PackageModel extends AModel implements ModelConstants {

	public static final int HEADER = 0x5041434B;

	public static final int END = 0x50454E44;

	/** 压缩包内对象 */
	private Hashtable models;

	/** 索引表的长度 */
	public int tableLen;

	private PackageModel() {}

	public PackageModel(String location) throws Exception {
		super(location);
	}

	public PackageModel(byte[] bytes) throws Exception {
		super(bytes);
	}

	public PackageModel(InputStream in) throws Exception {
		super(in);
	}

	public PackageModel(DataInputStream in, boolean localised) throws Exception {
		super(in, localised);
	}

	public static PackageModel createBlankModel(String id) {
		PackageModel newOne = new PackageModel();
		newOne.id = id;
		return newOne;
	}

	public Hashtable getModels() {
		return models;
	}

	/**
	 * Unknown names give null; before inflate has run, models is null.
	 */
	public AModel getModelByName(String id) {
		return (AModel) models.get(id);
	}

	public int getHeader() {
		return HEADER;
	}

	public int getEnd() {
		return END;
	}

	protected final void inflate(DataInputStream in) throws Exception {
		this.tableLen = in.readInt();
		// 获取资源表
		int num = in.readShort();
		String[] names = new String[num];
		int[] idxs = new int[num];
		for (int i = 0; i < num; i++) {
			names[i] = in.readUTF();
			idxs[i] = in.readInt();
		}
		// 解析每个资源
		this.models = new Hashtable();
		for (int i = 0; i < num; i++) {
			// Example: offsets 100 and 250 give blocks of 100 and 150 bytes.
			byte[] bytes = readBlock(in, (i == 0) ? idxs[i] : (idxs[i] - idxs[i - 1]));
			AModel model = M.instance.getResource(names[i], bytes);
			if (model == null) {
				// A null result leaves the name out of the table. Its bytes have already been
				// consumed, so later entries stay aligned.
				continue;
			}
			models.put(names[i], model);
		}
	}

	/**
	 * 读取指定长度的数据
	 * @param in 输入流
	 * @param length 数据长度
	 * @return 数据
	 */
	private static byte[] readBlock(DataInputStream in, int length) throws IOException {
		// Negative lengths fail, short reads are looped over, and an early end of stream throws
		// EOFException.
		if (length < 0) {
			throw new IOException("invalid length " + length);
		}
		int chunkSize = Math.min(length, 4096);
		ByteArrayOutputStream block = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			block.write(chunk, 0, n);
			remaining -= n;
		}
		return block.toByteArray();
	}

	/**
	 * 从jar里面获取单个模块
	 * @param packPath 程序包路径
	 * @param name 模块名字
	 * @return 模块
	 */
	public static AModel getModelByName(String packPath, String name) {
		// Returns null when the stream cannot be opened. The finally block closes the stream
		// whether extraction succeeds or throws.
		InputStream is = M.getInputStreamFromJar(packPath);
		if (is == null) {
			return null;
		}
		try {
			return getModelByName(is, name);
		}
		finally {
			try {
				is.close();
			}
			catch (IOException e) {}
		}
	}

	/**
	 * 从包里提取出某个模块
	 * @param is 程序包输入流
	 * @param name 模块名字
	 * @return 提取的模块
	 */
	public static AModel getModelByName(InputStream is, String name) {
		try {
			DataInputStream dis = null;
			if (is instanceof DataInputStream) {
				dis = (DataInputStream) is;
			}
			else {
				dis = new DataInputStream(is);
			}
			//================HEAD BEGIN===============
			if (dis.readInt() != HEADER) {
				// A stream that does not start with HEADER gives null rather than an exception.
				return null;
			}
			// Header fields not needed here are read only to move past them: length, id, version,
			// mode0, mode and tableLen, as AModel and inflate read them.
			dis.readInt();
			dis.readUTF();
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readInt();
			//================HEAD END================
			// 获取资源
			int num = dis.readShort();
			int lastIdx = 0;
			int length = -1;
			// 分析分配表，找出要取的对象，并取出相关信息
			for (int i = 0; i < num; i++) {
				String modelId = dis.readUTF();
				int idx = dis.readInt();
				// Once the entry is found, length stays set and lastIdx stops moving, so lastIdx
				// holds the end of the preceding entry, which is where the wanted one starts. The
				// loop still reads the rest of the table to reach the data. Example: if a ends at
				// 100 and b at 250, asking for b gives length 150 and lastIdx 100.
				if (length == -1 && name.equals(modelId)) {
					length = idx - lastIdx;
				}
				if (length == -1) {
					lastIdx = idx;
				}
			}
			if (length == -1) {
				return null;
			}
			// Skips from the start of the data to the wanted entry; for the first entry, lastIdx
			// is 0.
			dis.skip(lastIdx);
			byte[] bytes = readBlock(dis, length);
			// 从资源管理器里面获取对象
			AModel model = M.instance.getResource(name, bytes);
			return model;
		}
		catch (Exception e) {
			// Any read or load failure is logged and turned into null.
			Log.error("获取模块异常", e);
			return null;
		}
	}

	public static AModel[] getModelsByNames(InputStream is, String[] names) {
		if (is == null) {
			return null;
		}
		try {
			DataInputStream dis = null;
			if (is instanceof DataInputStream) {
				dis = (DataInputStream) is;
			}
			else {
				dis = new DataInputStream(is);
			}
			if (dis.readInt() != HEADER) {
				return null;
			}
			// One slot per requested name, in the same order; names that are not found leave null.
			AModel[] models = new AModel[names.length];
			dis.readInt();
			dis.readUTF();
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readInt();
			// 获取头部
			String[] entryNames = null;
			int[] idx = null;
			int num = dis.readShort();
			entryNames = new String[num];
			idx = new int[num];
			for (int i = 0; i < num; i++) {
				entryNames[i] = dis.readUTF();
				idx[i] = dis.readInt();
			}
			// Entries are visited in table order. names is cleared slot by slot as matches are
			// found, so the caller's array ends up altered, and the loop stops once every name is
			// null.
			for (int i = 0; i < num; i++) {
				boolean end = true;
				boolean needInit = false;
				int nIdx = 0;
				for (int j = 0; j < names.length; j++) {
					if (names[j] != null) {
						end = false;
					}
					// A name listed twice is matched only once, so its second slot stays null and
					// the scan runs on to the last entry.
					if (names[j] != null && entryNames[i].equals(names[j])) {
						nIdx = j;
						names[j] = null;
						needInit = true;
						break;
					}
				}
				if (end) {
					break;
				}
				int len = 0;
				if (i == 0) {
					len = idx[i];
				}
				else {
					len = idx[i] - idx[i - 1];
				}
				if (needInit) {
					// The stream itself goes to getResource rather than a block of len bytes, so
					// reading of the next entry starts wherever that call leaves the stream.
					models[nIdx] = M.instance.getResource(entryNames[i], dis);
				}
				else {
					// Unwanted entries are passed over by their length.
					dis.skip(len);
				}
			}
			return models;
		}
		catch (Exception e) {
			Log.error("PackageModel.getModelsByNames", e);
			return null;
		}
	}
}
