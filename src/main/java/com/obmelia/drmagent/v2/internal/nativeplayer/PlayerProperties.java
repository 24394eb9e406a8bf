/*
 * Supplies typed, named settings with built-in defaults, read from the device properties of the
 * agent configuration held in DRMAgentUtils. Each PropertyKey pairs a string name with a default
 * of its type; getProperty looks the name up in the configuration and falls back to that default,
 * while hasProperty reports only whether the name is present. The nested interfaces just group
 * keys by area (MP4, player extensions and buffers, Smooth Streaming, HLS, general HTTP, caching,
 * download and object pools). ExoPlayerBuffer and HlsBitrate re-expose existing key groups under
 * other names through inheritance, so they share the same key instances.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import com.obmelia.drmagent.v2.internal.DRMAgentUtils;

public final class PlayerProperties
{
	/**
	 * Identifies one setting: the name is the lookup key in the device properties, and the default
	 * is what getProperty returns when no value is configured. The type parameter only guides the
	 * cast in getProperty and is not checked against the stored value.
	 */
	public static final class PropertyKey<T>
	{
		public String name;
		T defaultValue;

		public PropertyKey(String name, T defaultValue)
		{
			this.name = name;
			this.defaultValue = defaultValue;
		}
	}

	/**
	 * Returns the configured value for the key, or its default when there is no configuration or
	 * the lookup yields null. For example, with no configuration loaded,
	 * SmoothStreamingKeys.MAX_HTTP_RETRIES gives 3.
	 */
	public static <T> T getProperty(PropertyKey<T> key)
	{
		Object value;

		// Before a configuration is set, every key resolves to its default.
		if (DRMAgentUtils.agentConfig == null)
		{
			value = key.defaultValue;
		}
		else
		{
			value = DRMAgentUtils.agentConfig.getDeviceProperties().get(key.name);

			// A null lookup result, whether the name is absent or mapped to null, is treated the
			// same way and falls back to the default.
			if (value == null)
			{
				value = key.defaultValue;
			}
		}

		// The cast is unchecked because of type erasure: a stored value of another type is not
		// rejected here and only fails with a ClassCastException where the caller uses it as T.
		return (T) value;
	}

	/**
	 * Checks for the name itself rather than its value, so it can tell an explicitly configured
	 * value from an unset one, even when the configured value equals the default; it is false
	 * whenever no configuration exists.
	 */
	public static boolean hasProperty(PropertyKey<?> key)
	{
		if (DRMAgentUtils.agentConfig == null)
		{
			return false;
		}
		else
		{
			return DRMAgentUtils.agentConfig.getDeviceProperties().containsKey(key.name);
		}
	}

	/**
	 * Fields declared in these interfaces are implicitly public, static and final, so each key is
	 * a shared constant.
	 */
	public interface Mp4Keys
	{
		PropertyKey<Integer> MINIMUM_FRAGMENT_LENGTH = new PropertyKey<Integer>("mp4.minumum-fragment-length", 0);
		PropertyKey<Boolean> FORCE_URI_RESOLVING = new PropertyKey<Boolean>("mp4.force-uri-resolving", false);
	}

	public interface ExoPlayerSettings
	{

		interface ExoPlayerExtensionKeys
		{
			PropertyKey<Boolean> USE_ANDROID_DRM_API = new PropertyKey<Boolean>("exoplayer.extensions.use-android-drm-api", false);
			PropertyKey<Boolean> logFrameReleaseTimes = new PropertyKey<Boolean>("exoplayer.extensions.log-frame-release-times", false);
			PropertyKey<Boolean> reuseAndroidDrmMediaCryptoApi = new PropertyKey<Boolean>("exoplayer.extensions.reuse-android-drm-mediacrypto-api", true);
		}

		interface ExoPlayerBufferKeys
		{
			PropertyKey<Integer> minimalBufferSize = new PropertyKey<Integer>("exoplayer.buffers.minimal-buffer-size", 2000);
			PropertyKey<Integer> minimalRebufferSize = new PropertyKey<Integer>("exoplayer.buffers.minimal-rebuffer-size", 5000);
		}
	}

	/** The buffer keys under the name the player helper uses. */
	public interface ExoPlayerBuffer
	{
		/**
		 * Inheriting from the settings interface makes minimalBufferSize and minimalRebufferSize
		 * reachable under this name as the very same PropertyKey objects, so both names read the
		 * same configured values.
		 */
		interface ExoPlayerBufferKeys extends ExoPlayerSettings.ExoPlayerBufferKeys {}
	}

	/** The HLS bitrate keys under the name the player helper uses. */
	public interface HlsBitrate
	{
		/**
		 * Same approach as the buffer keys, re-exposing the HLS bitrate estimate keys without
		 * duplicating their names or defaults.
		 */
		interface HlsBitrateKeys extends HlsKeys.HlsBitrateKeys {}
	}

	public interface SmoothStreamingKeys
	{
		PropertyKey<Float> VARIANT_PLAYLIST_BANDWIDTH_MULTIPLIER = new PropertyKey<Float>("smoothstreaming.variant-playlist-bandwidth-multiplier", 1.0f);

		PropertyKey<Integer> NUM_SECONDS_PER_SEGMENT = new PropertyKey<Integer>("smoothstreaming.num-seconds-per-segment", 7);

		PropertyKey<Integer> DOWNLOAD_THREAD_RATIO = new PropertyKey<Integer>("smoothstreaming.download-thread-ratio", 100);
		PropertyKey<Integer> MAX_HTTP_RETRIES = new PropertyKey<Integer>("smoothstreaming.max-http-retries", 3);

		PropertyKey<Float> THROUGHPUT_MULTIPLIER = new PropertyKey<Float>("smoothstreaming.throughput-multiplier", 1.0f);
		/**
		 * The default works out to 1024 × 128 = 131072.
		 */
		PropertyKey<Integer> TYPICAL_INITIAL_BANDWIDTH = new PropertyKey<Integer>("smoothstreaming.typical-initial-bandwidth", 1024 * 128);
		PropertyKey<Float> BANDWIDTH_REDUCING_FACTOR = new PropertyKey<Float>("smoothstreaming.bandwidth-reducing-factor", 0.1f);
		PropertyKey<Float> SPIKE_WEIGHT = new PropertyKey<Float>("smoothstreaming.spike-weight", 0.95f);
		PropertyKey<Integer> SPIKES_COUNT = new PropertyKey<Integer>("smoothstreaming.spikes-count", 2);
		PropertyKey<Integer> SPIKE_DEVIATION = new PropertyKey<Integer>("smoothstreaming.spike-deviation", 30);
		PropertyKey<Integer> DROPS_COUNT = new PropertyKey<Integer>("smoothstreaming.drops-count", 2);
		PropertyKey<Integer> DROP_DEVIATION = new PropertyKey<Integer>("smoothstreaming.drop-deviation", 20);
		PropertyKey<Integer> FLOATING_AVERAGE_NUM_SEGMENTS = new PropertyKey<Integer>("smoothstreaming.floating-average-num-segments", 3);
		PropertyKey<Integer> MAXIMUM_NUM_CACHED_SEGMENTS = new PropertyKey<Integer>("smoothstreaming.maximum-num-cached-segments", 3);
	}

	public interface HlsKeys
	{

		interface HlsExtensionKeys
		{
			PropertyKey<Integer> forceLicenseRenewalThreshold = new PropertyKey<Integer>("hls.extensions.force-license-renewal-threshold", 15000);
			PropertyKey<Boolean> USE_OCTOSHAPE_HACKS = new PropertyKey<Boolean>("hls.extensions.use-octoshape-hacks", false);
			PropertyKey<Boolean> rewritePlaylistUrls = new PropertyKey<Boolean>("hls.extensions.rewrite-playlist-urls", false);
		}

		PropertyKey<Float> BANDWIDTH_MULTIPLIER = new PropertyKey<Float>("hls.bandwidth-multiplier", 1.0f);
		PropertyKey<Integer> TARGET_LIVE_DURATION = new PropertyKey<Integer>("hls.target-live-duration", 40);
		PropertyKey<Boolean> SKIP_SEGMENTS_IN_LIVE = new PropertyKey<Boolean>("hls.skip-segments-in-live", true);

		interface HlsBitrateKeys
		{
			PropertyKey<Boolean> forceInitialValue = new PropertyKey<Boolean>("hls.bitrate-estimate.force-initial-value", false);
			PropertyKey<Long> initialForcedValue = new PropertyKey<Long>("hls.bitrate-estimate.initial-forced-value", 250000L);
			PropertyKey<Integer> numSamplesThreshold = new PropertyKey<Integer>("hls.bitrate-estimate.num-samples-threshold", 10);
			PropertyKey<Long> lowerValueThreshold = new PropertyKey<Long>("hls.bitrate-estimate.lower-value-threshold", 75000L);
		}
	}

	public interface GeneralKeys
	{
		interface HttpKeys
		{
			PropertyKey<Boolean> SEND_AKAMAI_CACHE_DEBUG_HEADERS = new PropertyKey<Boolean>("general.http.send-akamai-cache-debug-headers", false);
			/**
			 * With a null default, getProperty returns null when the host is not configured, so
			 * callers must handle null.
			 */
			PropertyKey<String> PROXY_HOST = new PropertyKey<String>("general.http.proxy-host", null);
			/**
			 * The default of -1 is returned whenever no port is configured.
			 */
			PropertyKey<Integer> PROXY_PORT = new PropertyKey<Integer>("general.http.proxy-port", -1);
			PropertyKey<Boolean> ACCEPT_UNSUPPORTED_BYTE_RANGE_SERVERS = new PropertyKey<Boolean>("general.http.accept-unsupported-byte-range-servers", false);
		}

		PropertyKey<Boolean> USE_IN_MEMORY_MEDIA_CACHE = new PropertyKey<Boolean>("general.use-in-memory-media-cache", false);
		PropertyKey<Boolean> LOG_CLASS_METHOD_NAMES = new PropertyKey<Boolean>("general.log-class-method-names", false);
		PropertyKey<Integer> HDCP_CHECK_PROCESS_INTERVAL = new PropertyKey<Integer>("general.hdcp-check-process-interval", 5000);

		interface DownloadAndPlayKeys
		{
			PropertyKey<Integer> MAX_RETRIES = new PropertyKey<Integer>("general.download-and-play.max-retries", 36);
			PropertyKey<Boolean> SLEEP_ON_ERROR = new PropertyKey<Boolean>("general.download-and-play.sleep-on-error", false);
			PropertyKey<Integer> SLEEP_TIME_ON_ERROR = new PropertyKey<Integer>("general.download-and-play.sleep-time-on-error", 5);
			PropertyKey<Integer> NUM_DOWNLOAD_THREADS = new PropertyKey<Integer>("general.download-and-play.num-download-threads", 3);
			PropertyKey<Integer> NUM_DOWNLOAD_JOB_THREADS = new PropertyKey<Integer>("general.download-and-play.num-download-job-threads", 2);

			PropertyKey<Integer> CACHE_SHAKEDOWN_INTERVAL = new PropertyKey<Integer>("general.download-and-play.cache-shakedown-interval", 5);
			PropertyKey<Boolean> PERFORM_VALIDATION = new PropertyKey<Boolean>("general.download-and-play.perform-validation", false);
			PropertyKey<Boolean> REMOVE_QUERYSTRING_PARAMS = new PropertyKey<Boolean>("general.download-and-play.remove-querystring-params", false);
		}

		interface CacheKeys
		{
			PropertyKey<Boolean> clearCachedLiveRootMediaDescriptorsOnRelease = new PropertyKey<Boolean>("general.cache.clear-cached-live-root-media-descriptors-on-release", true);
			PropertyKey<Boolean> COMPRESS_CACHED_ITEMS = new PropertyKey<Boolean>("general.cache.compress-cached-items", false);
			PropertyKey<Boolean> ENABLE_MANIFEST_CACHING = new PropertyKey<Boolean>("general.cache.enable-manifest-caching", true);
		}

		interface ObjectPoolKeys
		{
			PropertyKey<Integer> BYTE_BUFFER_DEFAULT_SIZE = new PropertyKey<Integer>("general.object-pools.byte-buffer-default-size", 5120000);
			/**
			 * The default works out to 1024 × 250 = 256000.
			 */
			PropertyKey<Integer> BYTE_ARRAY_DEFAULT_SIZE = new PropertyKey<Integer>("general.object-pools.byte-array-default-size", 1024 * 250);
		}
	}
}
