/*
 * Loads, caches and fetches typed model resources through one shared instance. A request path is
 * resolved by checking the in-memory caches, then a FileSystem-backed store, then the jar,
 * optionally the sd card, and finally the server. For a server fetch, a blank model of the right
 * kind is cached at once and handed to the request as its listener. Streams become models in
 * createModel, which dispatches on a header int, and packs are cached entry by entry. Permanent
 * and temporary tables share keys taken from the last path segment, while named groups hold
 * bounded sets of models; the store's FileSystem is mounted once and reused until closeFileSystem.
 */
package com.ea.engine.model;

import com.ea.engine.game._2d2.DBoard;
import com.ea.engine.worker.Worker;
import com.ea.io.net.Protocol;
import com.ea.util.Log;
import com.ea.util.MathUtil;
import com.ea.util.structure.Attribute;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.brisatec.File;
import org.brisatec.FileSystem;
import org.brisatec.FileSystemException;

public class M implements ModelConstants {
	/**
	 * Shared instance; the static jar helpers use its class to look up classpath resources.
	 */
	public static final M instance = new M();
	public static boolean saveServerResource2Rms = false;
	/**
	 * Models waiting for the background loader, which walks the queue by index and clears it once
	 * it reaches the end.
	 */
	private Vector backgroundQueue = new Vector();
	/**
	 * Non-null while a background loader runs; getResourceBackground starts a new thread only when
	 * this is null.
	 */
	public Thread backgroundThread;
	/**
	 * Holds models whose cacheLevel is MODE_CACHE_LEVEL1; freeExpiredCache, removeResource and
	 * cleanCache only touch temporaryCache, so entries here stay.
	 */
	private Hashtable permanentCache = new Hashtable();
	/**
	 * Every other cached model, keyed by toCacheKey, and the only table that eviction works on.
	 */
	private Hashtable temporaryCache = new Hashtable();
	/**
	 * Stored in bytes; setCacheMaxSize takes kilobytes, and 1024 KB gives this default of 1048576.
	 */
	private int cacheMaxSize = 1024 * 1024;
	private int currentCacheSize = 0;
	/**
	 * Idle limit in milliseconds (ten minutes); freeExpiredCache drops a temporary model whose
	 * lastGetTime is at least this old.
	 */
	private int idleTimeMax = 1000 * 60 * 10;
	public static boolean foregroundloading = false;

	/**
	 * Maps a group name to its own Hashtable of path to model, created on first use in
	 * getGroupResource.
	 */
	private Hashtable groupCaches = new Hashtable();
	/**
	 * Per-group maximum count; getGroupResource throws for a group whose value is not positive.
	 */
	private Attribute groupMaxSizes = new Attribute();

	public static final String RES_FOLDER = "resor";
	public static boolean needCheckSdcard = false;
	public Protocol singleProtocol;
	public Protocol batchProtocol;

	/**
	 * The URL prefix (cache, jar, rms or file) picks the source, and a ".pack" segment means the
	 * last segment names an entry inside that pack; an unknown prefix gives null.
	 */
	public AModel getResourceByUrl(String relativeUrl, boolean catchResult) {
		AModel result = null;
		int indexUri = relativeUrl.lastIndexOf('/');
		// With no ".pack", indexOf gives -1 and lastIndexOf from a negative start also gives -1,
		// so the URL is a single file. For "jar/ui/UI.pack/btn.png", indexPack is 6, packUrl is
		// "jar/ui/UI.pack" and resFile is "btn.png".
		int indexPack = relativeUrl.lastIndexOf('/',
				relativeUrl.indexOf(".pack"));
		String resFile = relativeUrl.substring(indexUri + 1);
		if (indexPack == -1) //single file
		{
			if (relativeUrl.startsWith("cache")) {
				result = getResourceFromCache(relativeUrl);
			} else if (relativeUrl.startsWith("jar")) {
				result = getResourceFromJar(relativeUrl, catchResult);
			} else if (relativeUrl.startsWith("rms")) {
				result = getResourceFromRms(relativeUrl, catchResult);
			} else if (relativeUrl.startsWith("file")) {
				result = getResourceFromSdcard(relativeUrl, catchResult);
			}
		} else //pack
		{
			String packUrl = relativeUrl.substring(0, indexUri);
			if (relativeUrl.startsWith("cache")) {
				// The pack itself is looked up first; if it is not cached, the entry is tried
				// under its own name, because cacheResourceTree stores pack entries by entry name.
				PackageModel packResource = (PackageModel) getResourceFromCache(packUrl);
				result = packResource == null ? getResourceFromCache(resFile)
						: packResource.getModelByName(resFile);
			} else {
				InputStream in = null;
				if (relativeUrl.startsWith("jar")) {
					in = getInputStreamFromJar(packUrl);
				} else if (relativeUrl.startsWith("rms")) {
					in = getInputStreamFromRms(packUrl);
				} else if (relativeUrl.startsWith("file")) {
					in = getInputStreamFromSdcard(packUrl);
				}
				// No stream from the chosen source means nothing to read, so nothing is cached.
				if (in == null) {
					return null;
				}
				try {
					// Only the named entry is built from the pack stream and, when catchResult is
					// set, cached under the entry name.
					result = PackageModel.getModelByName(in, resFile);
					if (catchResult) {
						cacheResourceTree(resFile, result);
					}
				} finally {
					// The stream is closed even when the pack read throws; that exception still
					// reaches the caller.
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * 读取指定的包资源文件，并检查RMS中的资源是否更新过
	 * 
	 * @param packPath
	 * @return 读取成功后的PackageModel
	 */
	public PackageModel getPackageResource(String packPath) {
		// The pack goes through the full lookup chain with caching; then each entry name is tried
		// in the store, and a hit replaces that entry in the pack's own table, so stored copies
		// win over jar copies.
		PackageModel clientPack = (PackageModel) getResource(packPath);
		// 优先读取RMS中的资源
		Hashtable models = clientPack.getModels();
		for (Enumeration en = models.keys(); en.hasMoreElements();) {
			String resPath = (String) en.nextElement();
			AModel rs = getResourceFromRms(resPath, true);
			if (rs == null) {
				continue;
			}
			// Only existing keys are written, so the key set being enumerated does not change.
			models.put(resPath, rs);
		}
		return clientPack;
	}

	public AModel getResource(String url) {
		return getResource(url, true);
	}

	public AModel getResource(String name, String defClientDef) {
		// A local copy is cloned as is; otherwise the default resource is cloned, given name's
		// cache key, cached under name and requested from the server, so the caller gets a usable
		// placeholder at once.
		AModel clientDefaultRes = getClientResource(name);
		AModel res;
		if (clientDefaultRes == null) {
			clientDefaultRes = getClientResource(defClientDef);
			res = clientDefaultRes.clone(null, true);
			res.id = toCacheKey(name);
			cacheResourceTree(name, res);
			requestFromServer(res);
		} else {
			res = clientDefaultRes.clone(null);
		}
		return res;
	}

	/**
	 * 获取资源，优先级：cache->rms->jar文件->服务器
	 * 
	 * @param resourceName
	 * @param catchResult
	 * @return
	 */
	public AModel getResource(String resourceName, boolean catchResult) {
		return findResource(resourceName, true, catchResult);
	}

	/**
	 * Returns a cached model, or a blank one that is cached and queued at once so a background
	 * thread reads its data from the store or the jar.
	 */
	public AModel getResourceBackground(String resPath) {
		AModel res = getResourceFromCache(resPath);
		if (res != null) {
			return res;
		}
		res = getBlankModel(resPath);
		cacheResourceTree(resPath, res);
		backgroundQueue.addElement(res);
		if (backgroundThread == null) {
			backgroundThread = new Thread(new Runnable() {
				public final void run() {
					// The queue size is checked again on each pass, so models queued while the
					// thread runs are loaded too.
					for (int i = 0;; i++) {
						AModel res = null;
						// The queue is emptied and the thread reference cleared under the queue
						// lock once no model is left, so a model queued meanwhile is either
						// loaded here or starts a new thread.
						synchronized (backgroundQueue) {
							// Emptying the queue and clearing the thread reference under the lock
							// means a model queued at the same moment either gets seen here or
							// starts a new thread.
							if (i >= backgroundQueue.size()) {
								backgroundQueue.removeAllElements();
								backgroundThread = null;
								break;
							}
						}
						try {
							// Pauses 60 ms before each model.
							Thread.sleep(60);
							res = (AModel) backgroundQueue.elementAt(i);
							// res.id is the cache key set by getBlankModel, so the store and jar
							// are searched by the file name alone.
							InputStream data = getInputStreamFromRmsOrJar(res.id);
							res.init(data, true);
						} catch (Exception e) {
							// A failure is logged and the loop moves on to the next model.
							Log.error("getResourceBackground " + res, e);
						}
					}
				}
			});
			backgroundThread.start();
		}
		// The blank model is returned before its data has been read.
		return res;
	}

	/**
	 * 只读取手机近端资源文件，不从服务器下载
	 * 
	 * @param dlResPath
	 * @return
	 */
	public AModel getClientResource(String dlResPath) {
		return getClientResource(dlResPath, true);
	}

	/**
	 * 只读取手机近端资源文件，不从服务器下载
	 * 
	 * @param dlResPath
	 * @param catchResult
	 * @return
	 */
	public AModel getClientResource(String dlResPath, boolean catchResult) {
		// Same lookup chain as getResource, but the server step is skipped; a miss is only logged.
		AModel model = findResource(dlResPath, false, catchResult);
		if (model == null) {
			Log.warn("未获取客户端资源 " + dlResPath);
		}
		return model;
	}

	/**
	 * 读取包内文件中指定的资源，优先级：cache->jar的包内文件->服务器
	 * 
	 * @param packResIds
	 * @param relativeUrl
	 *            jar/UI.pack
	 * @return
	 */
	public AModel[] getResourceFromPack(String[] packResIds, String relativeUrl) {
		// The result is aligned index by index with packResIds, and null ids stay null.
		AModel[] imgs = new AModel[packResIds.length];
		boolean packResFromCache = true;
		String[] resIds = new String[packResIds.length];
		// Working copy of the ids, in which ids already found in the cache are set to null so the
		// pack read skips them.
		System.arraycopy(packResIds, 0, resIds, 0, packResIds.length);
		// 优先cache中的
		for (int i = 0, j = packResIds.length; i < j; i++) {
			if (packResIds[i] != null) {
				imgs[i] = getResourceFromCache(packResIds[i]);
				if (imgs[i] != null) {
					resIds[i] = null;
				} else {
					packResFromCache = false;
				}
			}
		}
		// This is also true when every id is null, which returns an all-null array without opening
		// the jar.
		if (packResFromCache) {
			return imgs;
		}
		// 从jar里读取任何可获取到的图片
		InputStream packFileInputStream = getInputStreamFromJar(relativeUrl);
		try {
			// The models come back aligned with resIds by index; a null array or slot means the
			// pack lacked that name.
			AModel[] pngsFromJar = PackageModel.getModelsByNames(
					packFileInputStream, resIds);
			// 最终检查，如图片还是空，就尝试从服务器下载
			for (int i = 0, j = imgs.length; i < j; i++) {
				if (imgs[i] != null) {
					continue;
				}
				// Missing from both the cache and the pack: the server path returns a cached blank
				// placeholder.
				if (pngsFromJar == null || pngsFromJar[i] == null) {
					if (packResIds[i] != null) {
						imgs[i] = getResourceFromServer(packResIds[i], true);
					}
				} else {
					imgs[i] = pngsFromJar[i];
				}
			}
			return imgs;
		} finally {
			try {
				// The jar stream can be null when the pack is not in the jar.
				if (packFileInputStream != null) {
					packFileInputStream.close();
				}
			} catch (IOException e) {

			}
		}
	}

	/**
	 * 首先读取Cache中，没有则读取本地，没有则到服务器上下载，资源为Model
	 * 
	 * @param resourcePath
	 * @param getFromServer
	 *            是否从服务器抓取
	 * @param cacheResult
	 * @return
	 */
	private AModel findResource(String resourcePath, boolean getFromServer,
			boolean cacheResult) {
		// Null path gives null at once, before any source is touched.
		if (resourcePath == null) {
			return null;
		}
		// 从缓存中抓取
		AModel clientResource = getResourceFromCache(resourcePath);
		if (clientResource != null) {
			Log.innerDebug("获取到缓存资源 " + resourcePath);
			return clientResource;
		}
		// 从RMS中抓取
		clientResource = getResourceFromRms(resourcePath, cacheResult);
		if (clientResource != null) {
			if (Log.infoEnable()) {
				Log.info("获取到rms资源 " + resourcePath);
			}
			return clientResource;
		}
		// 从JAR中抓取
		clientResource = getResourceFromJar(resourcePath, cacheResult);
		if (clientResource != null) {
			if (Log.infoEnable()) {
				Log.info("获取到Jar资源 " + resourcePath);
			}
			return clientResource;
		}
		// The sd card is only consulted when needCheckSdcard is set.
		if (needCheckSdcard) {
			// 从sdcard中获取
			clientResource = getResourceFromSdcard(resourcePath, cacheResult);
			if (clientResource != null) {
				if (Log.infoEnable()) {
					Log.info("获取到sdcard资源 " + resourcePath);
				}
				return clientResource;
			}
		}
		// 从服务器端获取
		if (getFromServer) {
			clientResource = getResourceFromServer(resourcePath, cacheResult);
		}
		return clientResource;
	}

	/**
	 * 根据数据生成某种类型的Model对象
	 * 
	 * @param data
	 *            数据
	 * @return 返回生成的Model对象
	 */
	public AModel getResource(byte[] data) {
		// The null path means the model is built but not cached.
		return getResource(null, data);
	}

	/**
	 * 根据数据生成某种类型的Model对象
	 * 
	 * @param data
	 *            数据
	 * @return 返回生成的Model对象
	 */
	public AModel getResource(String resourcePath, byte[] data) {
		return getResource(resourcePath, AModel.createStream(data));
	}

	/**
	 * 根据流生成某种类型的Model对象
	 * 
	 * @param in
	 *            流
	 * @return 返回生成的Model对象
	 */
	public AModel getResource(InputStream in) {
		return getResource(null, in);
	}

	/**
	 * 方法第一个参数是请求资源路径，如果不为null，则在StandardPngModel时拿来使用，
	 * 另外，如果读取pack的方式，会对每个包内文件进行cache操作，则实在不是作为id
	 * 
	 * @param resourcePath
	 * @param in
	 * @return
	 */
	public AModel getResource(String resourcePath, InputStream in) {
		// A ".png" path means the stream has no header int, so the type is passed in; other
		// streams carry their own header. With a non-null path the result is cached (a pack entry
		// by entry), and any exception is logged and gives null.
		AModel retModel = null;
		try {
			if (resourcePath != null && resourcePath.endsWith(".png")) {
				retModel = createModel(in, StandardPngModel.HEADER);
			} else {
				retModel = createModel(in, -1);
			}
			if (resourcePath != null) {
				cacheResourceTree(resourcePath, retModel);
			}
		} catch (Exception e) {
			Log.error("getResource异常 " + resourcePath, e);
		}
		return retModel;
	}

	/**
	 * 根据流生成某种类型的Model对象
	 * 
	 * @param in
	 *            流
	 * @param type
	 *            类型头，-1表示从流中读取
	 * @return 返回生成的Model对象
	 */
	private static AModel createModel(InputStream in, int type)
			throws Exception {
		// When type is -1 the stream is framed as header int, body and end int. With an explicit
		// type neither header nor end tag is read, and the constructors that take a flag get
		// !readInt, which is true.
		DataInputStream dis = (in instanceof DataInputStream) ? (DataInputStream) in
				: new DataInputStream(in);
		AModel retModel = null;
		boolean readInt = type == -1;
		// Recorded before reading only so the error message can report it.
		int available = dis.available();
		boolean needReadEnd = true;
		try {
			type = readInt ? dis.readInt() : type;
			switch (type) {
			case PackageModel.HEADER:
				// 生成图片包对象
				retModel = new PackageModel(dis, !readInt);
				break;
			case StandardPngModel.HEADER:
				// 生成标准图片对象
				retModel = new StandardPngModel(dis);
				break;
			case CutePngModel.HEADER:
				// 生成cute_png对象
				retModel = new CutePngModel(dis, !readInt);
				break;
			case CuteXmlModel.HEADER:
				// 生成cute_xml对象
				retModel = new CuteXmlModel(dis, !readInt);
				break;
			case PatternModel.HEADER:
				// 生成Pattern对象
				retModel = new PatternModel(dis, !readInt);
				break;
			case AnimationModel.HEADER:
				// 生成Aniamtion对象
				retModel = new AnimationModel(dis, !readInt);
				break;
			case PropertyModel.HEADER:
				// 生成属性配置文件对象
				retModel = new PropertyModel(dis, !readInt);
				break;
			case BinaryStreamModel.HEADER:
			case BinaryStreamModel.HEADER_BINARYXML:
			case BinaryStreamModel.HEADER_GZIPCSS:
				// 生成二进制流对象
				retModel = new BinaryStreamModel(dis, !readInt);
				break;
			case DBoard.HEADER:
				retModel = new DBoard(dis, !readInt);
				break;
			default:
				// An unknown header returns null and leaves the end tag unread.
				needReadEnd = false;
				break;
			}
		} catch (Exception e) {
			// After a failure the end tag is not read; the exception is rethrown with the header,
			// the available count and readInt in its message.
			needReadEnd = false;
			throw new Exception("createModel with header " + type + ","
					+ available + "," + readInt + "," + e.toString());
		} finally {
			try {
				// The end tag is read only when the header came from the stream and a model was
				// built; an error here is only logged, so the model is still returned.
				if (readInt && needReadEnd)
					dis.readInt();// read end tag;
			} catch (Exception e) {
				Log.error("EOF with header " + type, e);
			}
		}
		return retModel;
	}

	// *************************************************************
	// ******************** cache*********************************
	// *************************************************************
	public int getCurrentCache() {
		return 0;
	}

	public void setCacheMaxSize(int maxSize_k) {
		// Kilobytes to bytes: 512 becomes 524288.
		cacheMaxSize = maxSize_k << 10;

	}

	public int getCacheMaxSize() {
		return cacheMaxSize;
	}

	public void setIdleTimeMax(int maxTime_s) {
		// Seconds to milliseconds: 600 becomes 600000.
		idleTimeMax = maxTime_s * 1000;
	}

	public void onRemove(int poolId) {
	}

	public boolean run(int poolId) {
		return false;
	}

	public void cacheResource(String resPath, AModel res) {
		// lastGetTime is stamped even for a null path, although nothing is cached then.
		res.lastGetTime = System.currentTimeMillis();
		if (resPath == null) {
			return;
		}
		// All sources share one key space, so "jar/a/x.png" and "rms/x.png" both map to "x.png"
		// and the later put replaces the earlier one.
		String id = toCacheKey(resPath);
		if (res.cacheLevel == AModel.MODE_CACHE_LEVEL1) {
			permanentCache.put(id, res);
		} else {
			temporaryCache.put(id, res);
		}
	}

	public void tryFreeExpiredCache() {
		// Eviction runs only when free memory is below the isMemoryLow threshold.
		if (isMemoryLow()) {
			freeExpiredCache();
		}
	}

	public void freeExpiredCache() {
		int tmpCacheSize = temporaryCache.size();
		if (Log.innerDebugEnable()) {
			Log.innerDebug("尝试释放资源共" + tmpCacheSize);
		}
		Enumeration en = temporaryCache.elements();
		while (en.hasMoreElements()) {
			AModel res = (AModel) en.nextElement();
			// A temporary model is dropped if it is marked, idle for at least idleTimeMax, or at
			// level 2 or 0, so only unmarked, recently used models at another level survive.
			if (res.removeMark
					|| System.currentTimeMillis() - res.lastGetTime >= idleTimeMax
					|| res.cacheLevel == AModel.MODE_CACHE_LEVEL2
					|| res.cacheLevel == AModel.MODE_CACHE_LEVEL0) {
				// Removal goes through toCacheKey(res.id), which gives the same key under which
				// the model was stored.
				removeResource(res.id);
				if (Log.innerDebugEnable()) {
					Log.innerDebug("移除资源 " + res);
				}
			} else {
				if (Log.innerDebugEnable()) {
					Log.innerDebug("保留资源 " + res);
				}
			}
		}
		if (Log.innerDebugEnable()) {
			Log.innerDebug("第一次释放资源缓存由" + tmpCacheSize + "个释放到"
					+ temporaryCache.size() + "个");
		}
		// Second pass: if memory is still low, the whole temporary table is cleared.
		tryCleanCache();
	}

	private static boolean isMemoryLow() {
		// Threshold of 200 KB, that is 204800 free bytes.
		return Runtime.getRuntime().freeMemory() < 200 * 1024;
	}

	/**
	 * A pack is not stored itself; each entry is cached under its own name, recursing so nested
	 * packs are flattened. A model at MODE_CACHE_LEVEL0 is never stored.
	 */
	private void cacheResourceTree(String resPath, AModel res) {
		if (resPath == null || res == null) {
			return;
		}
		try {
			if (res instanceof PackageModel) {
				PackageModel tmpPm = (PackageModel) res;
				Hashtable models = tmpPm.getModels();
				if (models != null) {
					Enumeration names = models.keys();
					// Keys and values of the same table are walked in step, pairing each name with
					// its model by position.
					Enumeration resources = models.elements();
					while (names.hasMoreElements()) {
						cacheResourceTree((String) names.nextElement(),
								(AModel) resources.nextElement());
					}
				}
			} else {
				if (res.cacheLevel != AModel.MODE_CACHE_LEVEL0) {
					cacheResource(resPath, res);
				}
			}
		} catch (Exception e) {
			// A failure is logged rather than thrown, so caching never stops a lookup.
			Log.error("tryCacheResource " + resPath + " " + res.id, e);
		}
	}

	public AModel getResourceFromCache(String resPath) {
		// The permanent table is checked first, and each hit calls reuse on the model.
		String key = toCacheKey(resPath);
		AModel res = (AModel) permanentCache.get(key);
		if (res == null) {
			res = (AModel) temporaryCache.get(key);
		}
		if (res != null) {
			res.reuse();
		}
		return res;
	}

	public boolean removeResource(String resPath) {
		String key = toCacheKey(resPath);
		// Only the temporary table is touched; the result tells whether an entry was there.
		AModel res = (AModel) temporaryCache.remove(key);
		if (res != null) {
			return true;
		}
		return false;

	}

	public void cleanCache() {
		temporaryCache.clear();
	}

	public void tryCleanCache() {
		if (isMemoryLow()) {
			cleanCache();
		}
	}

	// *************************************************************
	// ******************** cache group *********************************
	// *************************************************************
	public void setGroupResourceMaxSize(String groupName, int count) {
		groupMaxSizes.setIntValue(groupName, count);
	}

	public void cleanAllGroupResources() {
		groupCaches.clear();
	}

	public void cleanGroupResources(String groupName) {
		groupCaches.remove(groupName);
	}

	public AModel getGroupResource(String groupName, String resPath,
			boolean random) {
		// Without a default path, misses load through the full lookup chain, server included.
		return getGroupResource(groupName, resPath, random, null);
	}

	public AModel getGroupResource(String groupName, String resPath,
			boolean random, String defResPath) {
		// The limit must be set with setGroupResourceMaxSize before first use, or this throws.
		int groupSizeMax = groupMaxSizes.getIntValue(groupName);
		if (groupSizeMax <= 0) {
			throw new RuntimeException(groupName + "缓存资源组大小非法或未指定");
		}
		Hashtable group = (Hashtable) groupCaches.get(groupName);
		if (group == null) {
			group = new Hashtable();
			groupCaches.put(groupName, group);
		}
		AModel ret = (AModel) group.get(resPath);
		if (ret != null) {
			ret.reuse();
			return ret;
		}
		// When the group is full and random is set, the first marked model found is replaced by a
		// freshly loaded resPath; if none is marked, a model at a random position below the limit
		// is returned and resPath is not added. With random false the group keeps growing past the
		// limit.
		if (group.size() >= groupSizeMax && random) {
			if (random) {
				// The group holds at least groupSizeMax models here, so an index in [0,
				// groupSizeMax) always matches one of them.
				int targetIndex = MathUtil.nextInt(groupSizeMax);
				int i = 0;
				Enumeration keys = group.keys();
				for (Enumeration en = group.elements(); en.hasMoreElements(); i++) {
					AModel res = (AModel) en.nextElement();
					Object key = keys.nextElement();
					if (res.removeMark) {
						group.remove(key);
						if (defResPath == null) {
							ret = getResource(resPath, true);
						} else {
							ret = getResource(resPath, defResPath);
						}
						group.put(resPath, ret);
						// The replaced model is also dropped from the temporary cache by its id.
						removeResource(res.id);
						break;
					} else {
						if (i == targetIndex) {
							ret = res;
						}
					}
				}
			}
		} else {
			if (defResPath == null) {
				ret = getResource(resPath, true);
			} else {
				ret = getResource(resPath, defResPath);
			}
			group.put(resPath, ret);
		}
		return ret;
	}

	/**
	 * 对缓存资源组中的指定key资源，加上删除标记，在获取聚靓组资源时，才会真正被删除
	 * 
	 * @param groupName
	 * @param resPath
	 */
	public void removeMarkGroupResource(String groupName, String resPath) {
		// Only sets the mark; getGroupResource removes a marked model once its group is full.
		Hashtable group = (Hashtable) groupCaches.get(groupName);
		if (group == null) {
			return;
		}
		AModel ret = (AModel) group.get(resPath);
		if (ret != null) {
			ret.removeMark();
		}
	}

	public AModel getResourceRandomFromGroupCache(String groupName, String key) {
		// Values are copied into a Vector so one can be picked by index; a missing or empty group
		// gives null.
		Vector tmpResources = new Vector();
		Hashtable group = (Hashtable) groupCaches.get(groupName);
		if (group == null) {
			return null;
		}
		for (Enumeration en = group.elements(); en.hasMoreElements();) {
			AModel res = (AModel) en.nextElement();
			tmpResources.addElement(res);
		}
		if (tmpResources.size() == 0) {
			return null;
		}
		return (AModel) tmpResources.elementAt(MathUtil
				.nextInt(tmpResources.size()));
	}

	// *************************************************************
	// ******************** rms*********************************
	// *************************************************************
	private static String definitionTag = "";
	/**
	 * When true, jar lookups skip the folder named by definitionTag.
	 */
	private static boolean ignoreDefinition = false;
	/**
	 * Mounted store, set by getFileSystem and cleared by closeFileSystem.
	 */
	private static FileSystem rmsFileSystem = null;
	/**
	 * Base name of the store file system and also the folder used on the sd card.
	 */
	public static String RMS_DATABASE = "modeldb";

	/**
	 * Writes under RES_FOLDER, the same path getInputStreamFromRms reads, so saved data is found
	 * by later store lookups; FileSystemException is logged as a warning, anything else as an
	 * error, and both return false.
	 */
	public synchronized boolean saveResourceToRms(String resPath, byte[] data) {
		FileSystem fs = null;
		File f = null;
		try {
			fs = getFileSystem();
			f = fs.makeFile(RES_FOLDER + "/" + resPath);
			f.write(data);
			return true;
		} catch (FileSystemException e) {
			Log.warn("保存 " + resPath + " 到rms异常 " + fs + " " + f, e);
		} catch (Exception e) {
			Log.error("保存 " + resPath + " 到rms异常 " + fs + " " + f, e);
		}
		return false;
	}

	/**
	 * Writes at the store root, outside RES_FOLDER; read back with getRootInputStreamFromRms.
	 */
	public synchronized boolean saveRootFileToRms(String root, byte[] data) {
		try {
			FileSystem fs = getFileSystem();
			File f = fs.makeFile(root);
			f.write(data);
			return true;
		} catch (FileSystemException e) {
			Log.warn("保存Root " + root + " 到rms异常", e);
		} catch (Exception e) {
			Log.error("保存Root " + root + " 到rms异常", e);
		}
		return false;
	}

	/**
	 * Returns -1 on success, otherwise the library's error code.
	 */
	public synchronized int deleteAllResource() {
		try {
			getFileSystem().deleteTree("/" + RES_FOLDER);
			return -1;
		} catch (FileSystemException e) {
			Log.debug("删除rms资源异常", e);
			return e.errorCode;
		}
	}

	/**
	 * Sets the sync flag and, when turning it on, syncs the resource folder right away.
	 */
	public synchronized boolean syncRmsResource(boolean sync) {
		try {
			getFileSystem().setNeedSync(sync);
			if (sync) {
				getFileSystem().syncDirectory("/" + RES_FOLDER);
			}
			return true;
		} catch (Exception e) {
			Log.debug("syncRmsResource异常 " + sync, e);
		}
		return false;
	}

	/**
	 * A ".png" file is stored without a header, so its type is fixed. Its id keeps the slash
	 * before the last segment ("a/x.png" gives "/x.png", no slash gives the whole path), which
	 * toCacheKey removes when the id is used as a key.
	 */
	public synchronized AModel getResourceFromRms(String resPath,
			boolean cacheResult) {
		InputStream in = getInputStreamFromRms(resPath);
		if (in == null) {
			return null;
		}
		AModel res = null;
		try {
			int type = -1;
			if (resPath.endsWith(".png")) {
				type = StandardPngModel.HEADER;
			}
			res = createModel(in, type);
			if (resPath.endsWith(".png")) {
				res.id = resPath.substring(Math.max(0, resPath.lastIndexOf('/')));
			}
			if (cacheResult) {
				// createModel may return null for an unknown header; cacheResourceTree ignores
				// null.
				cacheResourceTree(resPath, res);
			}
		} catch (Exception e) {
			Log.error("getResourceFromRms异常" + resPath, e);
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
			}
		}
		return res;
	}

	/**
	 * Same steps as getResourceFromRms, reading from the jar with the definition folder tried
	 * first.
	 */
	public AModel getResourceFromJar(String resPath, boolean cacheResult) {
		InputStream in = getInputStreamFromJar(resPath);
		if (in == null) {
			return null;
		}
		AModel res = null;
		try {
			int type = -1;
			if (resPath.endsWith(".png")) {
				type = StandardPngModel.HEADER;
			}
			res = createModel(in, type);
			if (resPath.endsWith(".png")) {
				res.id = resPath.substring(Math.max(0, resPath.lastIndexOf('/')));
			}
			if (cacheResult) {
				cacheResourceTree(resPath, res);
			}
		} catch (Exception e) {
			Log.error("getResourceFromJar异常 " + resPath, e);
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
			}
		}
		return res;
	}

	/**
	 * Same steps as getResourceFromRms, reading from the sd card folder.
	 */
	private AModel getResourceFromSdcard(String resPath, boolean cacheResult) {
		InputStream in = getInputStreamFromSdcard(resPath);
		if (in == null) {
			return null;
		}
		AModel res = null;
		try {
			int type = -1;
			if (resPath.endsWith(".png")) {
				type = StandardPngModel.HEADER;
			}
			res = createModel(in, type);
			if (resPath.endsWith(".png")) {
				res.id = resPath.substring(Math.max(0, resPath.lastIndexOf('/')));
			}
			if (cacheResult) {
				cacheResourceTree(resPath, res);
			}
		} catch (Exception e) {
			Log.error("getResourceFromSdcard异常 " + resPath, e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
			}
		}
		return res;
	}

	public AModel getResourceFromCacheOrServer(String resPath) {
		AModel ret = getResourceFromCache(resPath);
		if (ret == null) {
			ret = getResourceFromServer(resPath);
		}
		return ret;
	}

	public AModel getResourceFromServer(String resPath) {
		return getResourceFromServer(resPath, true);
	}

	public AModel getResourceFromServer(String resPath, boolean cacheResult) {
		// The blank model is cached before the request, so later lookups of the path find this
		// placeholder instead of sending new requests.
		AModel res = getBlankModel(resPath);
		if (cacheResult) {
			cacheResourceTree(resPath, res);
		}
		requestFromServer(res);
		return res;
	}

	public AModel getBlankModel(String resPath) {
		AModel res = null;
		// The extension picks the blank model type; an unsupported extension is logged and gives
		// null, which requestFromServer then skips.
		if (resPath.endsWith(".pack")) {
			res = PackageModel.createBlankModel(resPath);
		} else if (resPath.endsWith(".png")) {
			res = StandardPngModel.createBlankModel(resPath);
		} else if (resPath.endsWith(".cpng")) {
			res = CutePngModel.createBlankModel(resPath);
		} else if (resPath.endsWith(".anmt")) {
			res = AnimationModel.createBlankModel(resPath);
		} else if (resPath.endsWith(".bprp")) {
			res = PropertyModel.createBlankModel(resPath);
		} else if (resPath.endsWith(".cxml")) {
			res = CuteXmlModel.createBlankModel(resPath);
		} else if (resPath.endsWith(".patn")) {
			res = PatternModel.createBlankModel(resPath);
		} else if (resPath.endsWith(".bxml")) {
			res = BinaryStreamModel.createBlankModel(resPath);
		} else {
			Log.error("不支持的Model类型" + resPath);
		}
		if (res != null) {
			res.id = toCacheKey(resPath);
		}
		return res;
	}

	private static String toCacheKey(String resourcePath) {
		// "a/b/c.png" gives "c.png"; with no slash lastIndexOf gives -1, so the whole string is
		// kept.
		return resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
	}

	/**
	 * 尝试从服务器单独获取该路径的资源
	 * 
	 * @param target
	 */
	private void requestFromServer(AModel target) {
		if (target == null) {
			return;
		}
		if (Log.infoEnable()) {
			Log.info("尝试从服务器单独获取" + definitionTag + "资源 " + target.id);
		}
		try {
			// singleProtocol must be set before any server fetch; otherwise the
			// NullPointerException is caught here and logged.
			Protocol protocol = singleProtocol.protocolHandle
					.createProtocol(singleProtocol);
			// The request carries the id and then the definition tag, and the target model is
			// registered as its listener.
			protocol.writeUTF(target.id);
			protocol.writeUTF(definitionTag);
			protocol.setListener(target).send();
		} catch (Exception e) {
			Log.error("从服务器获取" + target.id + "异常", e);
		}
	}

	/**
	 * 尝试从服务器年批量获取资源
	 * 
	 * @param targets
	 */
	public void getResourceFromServer(AModel[] targets) {
		// One separate request is sent for each model.
		for (int i = 0; i < targets.length; i++) {
			requestFromServer(targets[i]);
		}
	}

	public static void setDefinitionTag(String tag) {
		definitionTag = tag;
	}

	public static void setIgnoreDefinition(boolean b) {
		ignoreDefinition = b;
	}

	/**
	 * 获取从jar包中获取文件流
	 * 
	 * @param relativePath
	 *            相对路径
	 * @return InputStream jar内指定文件的输入流
	 */
	public final static InputStream getInputStreamFromJar(String relativePath) {
		try {
			// A leading slash makes the lookup start at the classpath root. With tag "hd",
			// "ui/a.png" tries "/hd/ui/a.png" first and then "/ui/a.png".
			relativePath = (relativePath.startsWith("/") ? relativePath : "/"
					+ relativePath);
			InputStream in = null;
			if (!ignoreDefinition && !"".equals(definitionTag)) {
				// 获取特定的清晰的图片
				in = instance.getClass().getResourceAsStream(
						"/" + definitionTag + relativePath);
			}
			if (in == null) {
				// 获取标准定义的图片
				in = instance.getClass().getResourceAsStream(relativePath);
			}
			if (in == null && Log.innerDebugEnable()) {
				Log.innerDebug(relativePath + " 资源在jar内未找到");
			}
			return in;
		} catch (Exception ex) {
			Log.error("获取jar流异常 " + relativePath, ex);
		}
		return null;
	}

	public final static InputStream getInputStreamFromSdcard(String relativePath) {
		try {
			// Checks that the FileConnection API exists; if not, the Throwable is caught below and
			// null is returned.
			Class.forName("javax.microedition.io.file.FileConnection");
			relativePath = (relativePath.startsWith("/") ? relativePath : "/"
					+ relativePath);
			InputStream in = null;
			FileConnection fc = null;
			try {
				fc = (FileConnection) Connector.open("file:///sdcard/"
						+ RMS_DATABASE + relativePath);
				if (!fc.exists()) {
					return null;
				}
				in = fc.openInputStream();
				if (in == null && Log.innerDebugEnable()) {
					Log.innerDebug(relativePath + " 资源在sdcard内未找到");
				}
			} catch (Exception ex) {
				Log.error("获取sdcard流异常 " + relativePath, ex);
			} finally {
				try {
					if (fc != null) {
						fc.close();
					}
				} catch (IOException e) {
				}
			}
			return in;
		} catch (Throwable t) {
		}
		return null;
	}

	/**
	 * 将指定的jar包中文件读入内存中
	 * 
	 * @param relativePath
	 * @return
	 */
	public final static byte[] getDataFromJar(String relativePath) {
		InputStream in = getInputStreamFromJar(relativePath);
		if (in != null) {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// Reads in 1 KB chunks until read returns 0 or -1; an IOException gives null
				// instead of partial data.
				int length = in.read(buffer);
				while (length > 0) {
					baos.write(buffer, 0, length);
					length = in.read(buffer);
				}
			} catch (IOException ex) {
				Log.error("getDataFromJar", ex);
				return null;
			} finally {
				try {
					baos.close();
					in.close();
				} catch (IOException e) {
				}
				;
			}
			return baos.toByteArray();
		}
		return null;
	}

	/**
	 * 从rms中获取文件的输入流
	 * 
	 * @param relativePath
	 *            rms内resor目录下文件的相对路径
	 * @return InputStream 指定的文件进入rms文件后的输入流
	 */
	public synchronized final static InputStream getInputStreamFromRms(
			String relativePath) {
		try {
			relativePath = (relativePath.startsWith("/") ? relativePath : "/"
					+ relativePath);
			// "a/x.png" becomes "/resor/a/x.png"; a missing file or any failure gives null.
			relativePath = "/" + M.RES_FOLDER + relativePath;
			FileSystem fs = getFileSystem();
			if (!fs.fileExists(relativePath)) {
				return null;
			}
			return fs.getFile(relativePath).readDataInputStream();
		} catch (Exception ex) {
			if (Log.innerDebugEnable()) {
				Log.innerDebug("get " + relativePath + " From Rms ", ex);
			}
			return null;
		}
	}

	/**
	 * Same as getInputStreamFromRms but without the RES_FOLDER prefix; pairs with
	 * saveRootFileToRms.
	 */
	public synchronized final static InputStream getRootInputStreamFromRms(
			String relativePath) {
		try {
			relativePath = (relativePath.startsWith("/") ? relativePath : "/"
					+ relativePath);
			FileSystem fs = getFileSystem();
			if (!fs.fileExists(relativePath)) {
				return null;
			}
			return fs.getFile(relativePath).readDataInputStream();
		} catch (Exception ex) {
			if (Log.innerDebugEnable()) {
				Log.innerDebug("get " + relativePath + " From Rms ", ex);
			}
			return null;
		}
	}

	public static final synchronized FileSystem getFileSystem()
			throws FileSystemException {
		if (rmsFileSystem != null) {
			return rmsFileSystem;
		}
		String[] systems = FileSystem.list();
		int flagIdx = 0;
		// Among listed names containing RMS_DATABASE, the highest "#n" suffix is kept, and a name
		// without a suffix stops the scan. "modeldb#2" and "modeldb#5" give "modeldb#5"; if
		// "modeldb" comes first, flagIdx stays 0.
		for (int fsi = 0; fsi < systems.length; fsi++) {
			if (systems[fsi].indexOf(RMS_DATABASE) != -1) {
				int si = systems[fsi].indexOf("#");
				if (si != -1) {
					int tmpIdx = Integer.parseInt(systems[fsi]
							.substring(si + 1));
					flagIdx = flagIdx < tmpIdx ? tmpIdx : flagIdx;
				} else {
					break;
				}
			}
		}
		String fileSystem = RMS_DATABASE
				+ (flagIdx > 0 ? ("#" + flagIdx) : "");
		try {
			rmsFileSystem = getFileSystem(fileSystem);
		} catch (FileSystemException ex) {
			// If mounting fails, that file system is killed and the next suffix is made:
			// "modeldb#5" becomes "modeldb#6". A second failure propagates to the caller.
			try {
				FileSystem.kill(fileSystem);
			} catch (Exception e2) {
				Log.warn("FileSystem.kill " + fileSystem, e2);
			}
			fileSystem = RMS_DATABASE + "#" + (++flagIdx);
			Log.warn("getFileSystem " + fileSystem, ex);
			rmsFileSystem = getFileSystem(fileSystem);
		}
		return rmsFileSystem;
	}

	public static final FileSystem getFileSystem(String fileSystemName)
			throws FileSystemException {
		FileSystem fs;
		// Mounts an existing file system and creates a missing one.
		if (FileSystem.exists(fileSystemName)) {
			fs = FileSystem.mount(fileSystemName);
		} else {
			fs = FileSystem.make(fileSystemName);
		}
		return fs;
	}

	public static final boolean closeFileSystem() {
		try {
			if (rmsFileSystem != null) {
				rmsFileSystem.unmount();
				// Cleared after unmount so the next getFileSystem scans and mounts again.
				rmsFileSystem = null;
			}
			return true;
		} catch (Exception e) {
			Log.warn("closeFileSystem", e);
		}
		return false;
	}

	public static final InputStream getInputStreamFromRmsOrJar(String url) {
		// Tried in the order store, jar, then sd card when needCheckSdcard is set; null if none
		// has the file.
		InputStream in = getInputStreamFromRms(url);
		if (in != null) {
			if (Log.infoEnable()) {
				Log.info("获取到rms流 " + url);
			}
			return in;
		}
		in = getInputStreamFromJar(url);
		if (in != null) {
			if (Log.infoEnable()) {
				Log.info("获取到jar流 " + url);
			}
			return in;
		}
		if (needCheckSdcard) {
			in = getInputStreamFromSdcard(url);
			if (in != null) {
				if (Log.infoEnable()) {
					Log.info("获取到sdcard流 " + url);
				}
				return in;
			}
		}
		return in;
	}

	public static final boolean workerAvailable(int len) {
		String workerName = Worker.mainWorker.getClass().getName();
		// A worker class name ending in "Worker" passes; otherwise the class file resource must
		// report exactly len available bytes, and a missing resource or an IOException gives
		// false.
		if (workerName.endsWith("Worker")) {
			return true;
		}
		InputStream in = instance.getClass().getResourceAsStream(
				workerName + ".class");
		try {
			boolean correct = in == null ? false : (in.available() == len);
			return correct;
		} catch (IOException e) {
			Log.warn("workerAvailable", e);
		}
		return false;
	}

	static {
		byte[] t = "0123456789abcdef".getBytes();
	}
}
