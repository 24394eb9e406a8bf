package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.drmagent.v2.DRMCacheInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent's media cache: HTTP responses kept under a key made from their request, and the
 * cache information of Download and Play contents.
 */
public final class CacheHelper {

	/** Directory of the cache files. */
	public static String cacheDir = System.getProperty("java.io.tmpdir");

	private static final Map<String, CachedMediaContent> contents = new HashMap<String, CachedMediaContent>();
	private static final Map<String, CachedMediaInfo> infos = new HashMap<String, CachedMediaInfo>();

	private CacheHelper() {
	}

	/** A key from the request's parts (the null ones left out). */
	public static String createCacheKey(String first, String second, String third) {
		return digest(first + "\n" + (second == null ? "" : second) + "\n" + (third == null ? "" : third));
	}

	/** The key of a content's cache information. */
	public static String getCacheKey(String uri) {
		return digest(uri);
	}

	private static String digest(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static CachedMediaContent createEntry(String cacheKey, String type, int responseCode, String responseHeaders, int size, Object body) {
		CachedMediaContent content = new CachedMediaContent();
		content.cacheName = cacheKey;
		content.type = type;
		content.responseCode = responseCode;
		content.responseHeaders = responseHeaders;
		content.setResponseBodySize(size);
		if (body instanceof ByteBuffer) {
			content.setBuffer((ByteBuffer) body);
		} else {
			content.setData((byte[]) body);
		}
		return content;
	}

	public static synchronized void store(CachedMediaContent content) {
		contents.put(content.cacheName, content);
	}

	public static synchronized CachedMediaContent getCachedContent(String cacheKey) {
		return contents.get(cacheKey);
	}

	/** Whether a response is cached under the key. */
	public static synchronized boolean isAvailable(String cacheKey) {
		return contents.containsKey(cacheKey);
	}

	/** Whether anything (a response or a content's cache information) is cached under the key. */
	public static synchronized boolean isCached(String cacheKey) {
		return contents.containsKey(cacheKey) || infos.containsKey(cacheKey);
	}

	public static synchronized void storeCacheInfo(String cacheKey, CachedMediaInfo info) {
		infos.put(cacheKey, info);
	}

	public static synchronized DRMCacheInfo readCacheInfo(String cacheKey) {
		CachedMediaInfo info = infos.get(cacheKey);
		return info == null ? null : info.toDRMCacheInfo();
	}

	/** Every cached item is held in memory, whole. */
	public static synchronized boolean checkIntegrity(String cacheKey, boolean overrideLiveDescriptor) {
		return isCached(cacheKey);
	}

	/** The key a player reading the request (its content's URI and the request's identity) uses. */
	public static String acquire(String contentUri, String ident, String extra) {
		return createCacheKey(contentUri, ident, extra);
	}

	/** Every item is stored whole, so a key is ready as soon as it exists or is still to be fetched. */
	public static boolean isReady(String cacheKey) {
		return true;
	}

	/** The cached response of the key (the whole response; a range is read from it by the caller). */
	public static synchronized CachedMediaContent open(String cacheKey, DataSpec dataSpec) {
		return contents.get(cacheKey);
	}

	/** Lets go of a response that was read. */
	public static void release(String cacheKey) {
	}

	public static synchronized void deleteCache(String cacheKey, boolean includeFiles) {
		contents.remove(cacheKey);
		infos.remove(cacheKey);
		if (includeFiles) {
			deleteCacheFile(cacheKey);
		}
	}

	public static void deleteCacheFile(String cacheName) {
		new File(cacheDir, cacheName).delete();
	}
}
