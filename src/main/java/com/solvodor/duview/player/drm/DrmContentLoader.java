package com.solvodor.duview.player.drm;

import android.content.Context;

import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMScheme;

import java.net.URI;
import java.util.Locale;

/**
 * Describes a stream for the DRM agent: its format, from the address, and its scheme. The
 * DRMContent itself is made on first use by {@link DRMContentInfo#getDrmContent(Context)}.
 */
public class DrmContentLoader {

	/**
	 * @param offline true for a protected media file (PlayReady), false for a clear one
	 */
	public static DRMContentInfo open(Context context, URI uri, boolean offline) {
		DRMContentInfo info = new DRMContentInfo();
		info.contentLocation = uri;
		info.drmContentFormat = formatOf(uri);
		info.drmScheme = offline ? DRMScheme.PLAYREADY : DRMScheme.CLEARTEXT;
		info.isClearText = !offline;
		info.streamLive = false;
		return info;
	}

	private static DRMContentFormat formatOf(URI uri) {
		String path = String.valueOf(uri.getPath()).toLowerCase(Locale.US);
		if (path.endsWith(".mpd")) {
			return DRMContentFormat.MPEG_DASH;
		} else if (path.endsWith("/manifest") || path.contains(".ism")) {
			return DRMContentFormat.SMOOTH_STREAMING;
		} else if (path.endsWith(".mp4")) {
			return DRMContentFormat.MP4;
		}
		return DRMContentFormat.HTTP_LIVE_STREAMING;
	}
}
