/*
 * Implements the agent behind the factory's single instance. The constructor publishes the
 * configuration to DRMAgentUtils and opens a native agent context from the RAD data, whose handle
 * later calls pass back. For a URI, getDRMContent downloads the descriptor or the file head,
 * extracts a PlayReady header from a pssh box, a Smooth ProtectionHeader or an HLS EXT-X-KEY data
 * URI, and attaches a parsed manifest; acquireLicense then builds the challenge, finds the licence
 * address and runs the handler. The ref-counted HDMI receiver, the download manager and the
 * analytics reporter are shared by all contents and guarded by the agent's lock.
 */
package com.obmelia.drmagent.v2.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Base64;

import com.obmelia.drmagent.v2.AcquireLicenseRequest;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.InstallEntitlementRequest;
import com.obmelia.drmagent.v2.InstallEntitlementResponse;
import com.obmelia.drmagent.v2.PKIType;
import com.obmelia.drmagent.v2.SecureDeviceResult;
import com.obmelia.drmagent.v2.download.DownloadManager;
import com.obmelia.drmagent.v2.internal.countly.Analytics;
import com.obmelia.drmagent.v2.internal.countly.CountlyImpl;
import com.obmelia.drmagent.v2.internal.download.DownloadManagerImpl;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.media.hls.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.media.manifest.ClientManifestSource;
import com.obmelia.drmagent.v2.internal.media.manifest.HlsContentSource;
import com.obmelia.drmagent.v2.internal.nativeplayer.manifest.ClientManifest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The agent: holds the native agent context made from the application's RAD, opens contents, runs
 * licence acquisition through the content's handler and installs what the licence server answers.
 */
public class DRMAgentImpl implements DRMAgent {

	private static final String TAG = "DRMAgent";

	/** A Smooth Streaming descriptor's PlayReady header (base64). */
	private static final Pattern SMOOTH_PROTECTION_HEADER = Pattern.compile("<ProtectionHeader[^>]*>\\s*([A-Za-z0-9+/=\\s]+?)\\s*</ProtectionHeader>");
	/** An HLS playlist's PlayReady header (base64 data URI of an EXT-X-KEY). */
	private static final Pattern HLS_KEY_HEADER = Pattern.compile("#EXT-X-KEY:[^\\n]*URI=\"data:text/plain;(?:charset=UTF-16;)?base64,([^\"]+)\"");
	/** PlayReady's DRM system id, 9A04F079-9840-4286-AB92-E65BE0885F95. */
	private static final long PLAYREADY_SYSTEM_ID_HIGH = 0x9A04F07998404286L;
	private static final long PLAYREADY_SYSTEM_ID_LOW = 0xAB92E65BE0885F95L;
	/** The version of an HLS playlist. */
	private static final Pattern HLS_VERSION = Pattern.compile("#EXT-X-VERSION:(\\d+)");
	/** The licence server address inside a PlayReady header. */
	private static final Pattern LA_URL = Pattern.compile("<LA_URL>\\s*(.*?)\\s*</LA_URL>");

	private final Context context;
	private final DRMAgentConfiguration configuration;
	private final long nativeHandle;
	private boolean initialized;
	private int hdmiReceiverCount;
	private BroadcastReceiver hdmiReceiver;
	private DownloadManagerImpl downloadManager;
	/** The countly reporter of the configuration's analytics server, made at the first report. */
	private Analytics analytics;

	/**
	 * A null configuration is replaced by defaults (ExoPlayer, WARNING logging, 30 s time-outs).
	 * The configuration, offline flag and HTTP hooks go into DRMAgentUtils' static fields before
	 * the native context is made; a second agent would overwrite them, but the factory makes only
	 * one.
	 */
	public DRMAgentImpl(Context context, byte[] radData, DRMAgentConfiguration configuration) {
		DRMAgentUtils.checkNotNull("context", context);
		DRMAgentUtils.checkNotNull("radData", radData);
		this.context = context;
		this.configuration = configuration != null ? configuration : new DRMAgentConfiguration();
		DRMAgentUtils.agentConfig = this.configuration;
		DRMAgentUtils.offlineMode = this.configuration.isOfflineMode();
		DRMAgentUtils.urlRewriter = this.configuration.getHttpConnectionHelper();
		this.nativeHandle = DRMAgentNativeBridge.initialize(context, radData, this.configuration.getLogLevel(), false);
		this.initialized = true;
		if (this.configuration.getDRMLogCallback() != null) {
			DRMAgentLogger.setDRMLogCallback(this.configuration.getDRMLogCallback());
		}
		DRMAgentNativeBridge.printMiscellaneousInfo();
	}

	public final long getNativeHandle() {
		return nativeHandle;
	}

	public final boolean isInitialized() {
		return initialized;
	}

	@Override
	public DRMAgentConfiguration getDRMAgentConfiguration() {
		return configuration;
	}

	@Override
	public DRMContent getDRMContent(URI uri, DRMContentFormat format, DRMScheme scheme) {
		DRMAgentUtils.checkNotNull("uri", uri);
		List<DRMHeaderInfo> headers = new ArrayList<DRMHeaderInfo>();
		boolean hls = format == DRMContentFormat.HTTP_LIVE_STREAMING;
		boolean mp4 = format == DRMContentFormat.MP4 || format == DRMContentFormat.PIFF;
		boolean smooth = format == DRMContentFormat.SMOOTH_STREAMING;
		// The descriptor is fetched for PlayReady contents other than MP4 and PIFF, which carry
		// their header in the file, and for every HLS or Smooth content, which need it for the
		// manifest. So clear MPEG-DASH fetches nothing, clear HLS fetches its playlist, and
		// PlayReady MPEG-DASH fetches its manifest and searches it with the Smooth and HLS
		// patterns.
		String descriptor = (scheme == DRMScheme.PLAYREADY && !mp4) || hls || smooth ? readDescriptor(uri) : null;
		if (scheme == DRMScheme.PLAYREADY) {
			// A PlayReady content gets exactly one header entry and a clear one gets none;
			// acquireLicense reads the licence address from entry 0.
			headers.add(new DRMHeaderInfo(mp4 ? findPsshHeader(uri) : findPlayReadyHeader(uri, descriptor)));
		}
		DRMContentImpl content = prepare(new DRMContentImpl(uri, scheme, format, headers));
		if (hls) {
			content.setMediaManifest(new HlsContentSource(readMasterPlaylist(uri, descriptor)));
		} else if (smooth) {
			content.setMediaManifest(new ClientManifestSource(readClientManifest(uri, descriptor)));
		}
		return content;
	}

	@Override
	public DRMContent getDRMContent(byte[] header, DRMContentFormat format, DRMScheme scheme) {
		return prepare(new DRMContentImpl(format, scheme, header));
	}

	private DRMContentImpl prepare(DRMContentImpl content) {
		content.setAgent(this);
		content.setPlayerType(configuration.getPlayerType());
		content.setSessionID(UUID.randomUUID());
		return content;
	}

	/** A Smooth Streaming content's client manifest. */
	private ClientManifest readClientManifest(URI uri, String manifest) {
		try {
			// The text is non-null here because Smooth contents always fetch their descriptor;
			// parse failures of any kind become MEDIA_DESCRIPTOR_PARSE_ERROR, with the cause kept.
			return new ClientManifest(uri.toURL(), new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new DRMAgentException("Could not read the manifest: " + e.getMessage(), DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e);
		}
	}

	/** The media descriptor (manifest or playlist) at the address. */
	private String readDescriptor(URI uri) {
		try {
			URLConnection connection = uri.toURL().openConnection();
			// Configuration time-outs are in seconds, so the default 30 becomes 30000 ms.
			connection.setConnectTimeout(configuration.getHttpConnectionTimeout() * 1000);
			connection.setReadTimeout(configuration.getHttpConnectionDataTimeout() * 1000);
			InputStream in = connection.getInputStream();
			try {
				String descriptor = new String(DRMAgentNativeBridge.readBytes(in), StandardCharsets.UTF_8);
				return descriptor;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DRMAgentException("Could not read the media descriptor: " + e.getMessage(), DRMError.IO_ERROR, e);
		}
	}

	/**
	 * An HLS content's master playlist: its stream and rendition entries, with their playlists'
	 * addresses; it ends (is not live) when its first media playlist has an end-list tag.
	 */
	private HlsPlaylist2 readMasterPlaylist(URI uri, String playlist) {
		try {
			Matcher version = HLS_VERSION.matcher(playlist);
			// Without an EXT-X-VERSION tag the version is taken as 1, and every entry made below
			// inherits the master's version instead of reading its own.
			HlsPlaylist2 master = new HlsPlaylist2(uri.toURL(), version.find() ? Integer.parseInt(version.group(1)) : 1);
			String[] lines = playlist.split("\\r?\\n");
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i].trim();
				String target = null;
				if (line.startsWith("#EXT-X-STREAM-INF")) {
					// For a stream tag the URI is the next line that is neither blank nor a tag,
					// and i is left on it so the outer loop carries on after it. With
					// "#EXT-X-STREAM-INF:BANDWIDTH=800000", a blank line and "low/index.m3u8", the
					// target is "low/index.m3u8"; if the playlist ends first, the target stays
					// null.
					while (++i < lines.length && (lines[i].trim().isEmpty() || lines[i].trim().startsWith("#"))) {
					}
					target = i < lines.length ? lines[i].trim() : null;
				} else if (line.startsWith("#EXT-X-MEDIA:") && HlsPlaylist2.parseAttributes(line).containsKey("URI")) {
					target = HlsPlaylist2.parseAttributes(line).get("URI").unquoted();
				}
				if (target != null) {
					// Relative targets resolve against the master URI, so "low/index.m3u8" beside
					// ".../v/master.m3u8" becomes ".../v/low/index.m3u8"; the entry keeps its tag
					// line as content.
					HlsPlaylist2 entry = new HlsPlaylist2(uri.resolve(target).toURL(), master.version);
					entry.content = line;
					master.getVariants().add(entry);
				}
			}
			// Only the first entry's playlist is fetched to decide whether the stream ends; with
			// no entries, the text itself is treated as the media playlist. A failed fetch throws
			// DRMAgentException with IO_ERROR, which passes through the catch below.
			String media = master.getVariants().isEmpty() ? playlist : readDescriptor(master.getVariants().get(0).getUrl().toURI());
			// Either an end-list tag or a VOD playlist type marks the content as not live.
			master.endList = media.contains("#EXT-X-ENDLIST") || media.contains("#EXT-X-PLAYLIST-TYPE:VOD");
			return master;
		} catch (IOException | URISyntaxException | IllegalArgumentException e) {
			throw new DRMAgentException("Could not read the playlist: " + e.getMessage(), DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e);
		}
	}

	/**
	 * The PlayReady header of an MP4 (PIFF) file: the data of its PlayReady 'pssh' box, found in
	 * the file's first megabytes (its moov box).
	 */
	private byte[] findPsshHeader(URI uri) {
		// Only the first 4 MiB are read, so a pssh box that starts later is not found.
		byte[] head = new byte[4 * 1024 * 1024];
		int length = 0;
		try {
			URLConnection connection = uri.toURL().openConnection();
			connection.setConnectTimeout(configuration.getHttpConnectionTimeout() * 1000);
			connection.setReadTimeout(configuration.getHttpConnectionDataTimeout() * 1000);
			InputStream in = connection.getInputStream();
			try {
				for (int read; length < head.length && (read = in.read(head, length, head.length - length)) > 0; ) {
					length += read;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DRMAgentException("Could not read the media file: " + e.getMessage(), DRMError.IO_ERROR, e);
		}
		ByteBuffer data = ByteBuffer.wrap(head, 0, length);
		// The scan starts at 4 because a box type follows its 4-byte size, and it stops where
		// fewer than 32 bytes remain from the type.
		for (int at = 4; at + 32 <= length; at++) {
			// box: size, "pssh", version and flags, system id, [key ids,] data size, data
			if (head[at] == 'p' && head[at + 1] == 's' && head[at + 2] == 's' && head[at + 3] == 'h'
					&& data.getLong(at + 8) == PLAYREADY_SYSTEM_ID_HIGH && data.getLong(at + 16) == PLAYREADY_SYSTEM_ID_LOW) {
				int position = at + 24;
				if (head[at + 4] > 0) {
					// Versions above 0 list key ids first: a 4-byte count, then 16 bytes per id.
					// With 2 ids, position moves from at + 24 to at + 24 + 4 + 32 = at + 60.
					position += 4 + 16 * data.getInt(position);
				}
				int size = data.getInt(position);
				// A box whose data size is zero, negative or runs past the bytes read is skipped,
				// and the scan goes on.
				if (size > 0 && position + 4 + size <= length) {
					return Arrays.copyOfRange(head, position + 4, position + 4 + size);
				}
			}
		}
		throw new DRMAgentException("No PlayReady header in the media file " + uri, DRMError.DRM_INVALID_HEADER);
	}

	/** The PlayReady header in the content's media descriptor. */
	private static byte[] findPlayReadyHeader(URI uri, String descriptor) {
		Matcher smooth = SMOOTH_PROTECTION_HEADER.matcher(descriptor);
		Matcher hls = HLS_KEY_HEADER.matcher(descriptor);
		// A Smooth ProtectionHeader wins: the HLS pattern is tried only when there is no Smooth
		// match, and the first match of either counts.
		String encoded = smooth.find() ? smooth.group(1) : hls.find() ? hls.group(1) : null;
		if (encoded == null) {
			throw new DRMAgentException("No PlayReady header in the media descriptor of " + uri, DRMError.DRM_INVALID_HEADER);
		}
		return Base64.decode(encoded, Base64.DEFAULT);
	}

	/** The licence server address a PlayReady header names (UTF-16LE or UTF-8 XML), or null. */
	static String findLicenseServerUrl(byte[] header) {
		// Tries UTF-16LE first, then UTF-8; a header in the other encoding decodes to text without
		// the tag and falls through. The pattern trims whitespace around the address, and the
		// first LA_URL found is returned.
		for (String text : new String[] {new String(header, StandardCharsets.UTF_16LE), new String(header, StandardCharsets.UTF_8)}) {
			Matcher matcher = LA_URL.matcher(text);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return null;
	}

	@Override
	public void acquireLicense(final AcquireLicenseRequest request) {
		DRMAgentUtils.checkNotNull("request", request);
		final DRMContent content = request.getDRMContent();
		final DRMLicenseAcquisitionHandler handler = request.getDRMLicenseAcquisitionHandler();
		DRMAgentUtils.checkNotNull("drmContent", content);
		DRMAgentUtils.checkNotNull("licenseAcquisitionHandler", handler);

		// The challenge is built on the caller's thread even for async requests, and before the
		// address is checked.
		final byte[] challenge = content.retrieveChallenge(request.getCustomData());
		String url = request.getLaUrlOverride();
		// An override takes priority; otherwise only the first header of an agent-made content is
		// searched, so other DRMContent implementations need an override.
		if (url == null && content instanceof DRMContentImpl && !((DRMContentImpl) content).getHeaders().isEmpty()) {
			url = findLicenseServerUrl(((DRMContentImpl) content).getHeaders().get(0).headerData);
		}
		if (url == null) {
			throw new DRMAgentException("No licence server address for the content", DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE);
		}
		final URL licenseUrl;
		try {
			licenseUrl = new URL(url);
		} catch (IOException e) {
			throw new DRMAgentException("Invalid licence server address: " + url, DRMError.INVALID_PARAMETER, e);
		}
		Runnable acquisition = new Runnable() {
			@Override
			public void run() {
				// The handler is registered with the native bridge only while its acquireLicense
				// runs, and the finally removes it even when the handler throws.
				DRMAgentNativeBridge.setLicenseAcquisitionHandler(handler);
				try {
					DRMAgentLogger.d(TAG, "Acquiring licence from " + licenseUrl);
					handler.acquireLicense(content, licenseUrl, challenge);
				} finally {
					DRMAgentNativeBridge.unsetLicenseAcquisitionHandler();
				}
			}
		};
		// An async request starts a new thread per call and returns at once, so the handler's
		// exceptions end up on that thread; a sync request runs here, and they reach the caller.
		if (request.isUseAsync()) {
			new Thread(acquisition, "LicenseAcquisition").start();
		} else {
			acquisition.run();
		}
	}

	@Override
	public InstallEntitlementResponse installEntitlement(InstallEntitlementRequest request) {
		DRMAgentUtils.checkNotNull("request", request);
		// The entitlement is read fully into memory so its byte count can be passed along with a
		// stream over the same bytes.
		byte[] data = DRMAgentNativeBridge.readBytes(request.getInputStream());
		return DRMAgentNativeBridge.installLicense(nativeHandle, new ByteArrayInputStream(data), data.length,
				request.getDRMEntitlementType(), request.getCustomData());
	}

	@Override
	public void installPKI(PKIType pkiType, InputStream inputStream) {
		DRMAgentNativeBridge.installPKI(context, pkiType, inputStream);
	}

	@Override
	public UUID getPlayReadyDeviceID() {
		return DRMAgentNativeBridge.getPlayReadyDeviceID();
	}

	@Override
	public SecureDeviceResult performSecureDeviceCheck() {
		DRMAgentNativeBridge.ensureCanPerformSecureDeviceCheck(nativeHandle, context);
		return DRMAgentNativeBridge.performSecureDeviceCheck(context);
	}

	/**
	 * Tells the native layer of the HDMI output while contents are open: the first content
	 * registers the receiver, the last one to close removes it.
	 */
	final synchronized void registerHdmiReceiver() {
		// Post-increment: only the step from 0 to 1 creates and registers a receiver; later
		// contents just raise the count.
		if (hdmiReceiverCount++ == 0) {
			hdmiReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Output states count from 1: 1 for no external output, 2 for HDMI.
					DRMAgentNativeBridge.setAVOutputState(intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1 ? 2 : 1, false);
				}
			};
			// ACTION_HDMI_AUDIO_PLUG is a sticky broadcast, so registering delivers the current
			// plug state at once; plug state 1 maps to output state 2, anything else to 1.
			context.registerReceiver(hdmiReceiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
		}
	}

	final synchronized void unregisterHdmiReceiver() {
		// A call at zero is ignored, so the count never goes negative; the receiver is removed
		// only on the step from 1 to 0.
		if (hdmiReceiverCount > 0 && --hdmiReceiverCount == 0) {
			context.unregisterReceiver(hdmiReceiver);
			hdmiReceiver = null;
		}
	}

	final synchronized DownloadManager getDownloadManager() {
		if (downloadManager == null) {
			downloadManager = new DownloadManagerImpl();
		}
		return downloadManager;
	}

	/** Nothing else reports for the agent; the countly reporter itself sends a playback once a month. */
	final boolean isAnalyticsActive() {
		return false;
	}

	/** A content's playback report goes to the configuration's countly server as the month's playback event; null without one. */
	final synchronized AnalyticsReporter getAnalytics() {
		// The reporter is created once, on the first call made while a server address is
		// configured; the app key may be null. Without an address nothing is created and null is
		// returned.
		if (analytics == null && configuration.getAnalyticsServerUrl() != null) {
			analytics = new CountlyImpl(context, configuration.getAnalyticsServerUrl(), configuration.getAnalyticsAppKey());
		}
		return analytics == null ? null : analytics::recordMonthlyPlayback;
	}

	final Map<String, String> getAdditionalAnalyticsParameters() {
		return Collections.emptyMap();
	}

	/** Where the content's playback parameters are reported. */
	interface AnalyticsReporter {
		void report(Map<String, String> parameters);
	}
}
