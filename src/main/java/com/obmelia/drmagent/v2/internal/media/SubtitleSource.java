/*
 * Keeps subtitles per track and can parse SRT text into them. Tracks are matched with
 * SubtitleTrackHelper.isSame rather than map key equality. Once started, a background thread polls
 * every 200 ms for the position and the selected track. It reports the covering cue only when that
 * differs from the last one reported. All state is guarded by the object's monitor, and the
 * callback runs while the monitor is held.
 */
package com.obmelia.drmagent.v2.internal.media;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.subtitles.Interval;
import com.obmelia.drmagent.v2.subtitles.Subtitle;
import com.obmelia.drmagent.v2.utils.SubtitleTrackHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sideloaded subtitles of a content: kept per track, and, while started, the one covering the
 * playback position of the selected track handed to the callback whenever it changes.
 */
public class SubtitleSource {

	/** SRT cue timing: "00:00:01,000 --> 00:00:02,500". */
	private static final Pattern SRT_TIMING = Pattern.compile("(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");
	/**
	 * A change of cue can be reported up to this many milliseconds late.
	 */
	private static final long POLL_INTERVAL_MS = 200;

	/** What the source asks of, and tells, its content. */
	public interface SubtitleSourceCallback {
		DRMContent.SubtitleTrack getSubtitleTrack();

		long getCurrentPlaybackPosition();

		void onSubtitle(Subtitle subtitle);
	}

	/**
	 * Insertion-ordered; each key is the first track added among those that isSame treats as
	 * equal.
	 */
	private final Map<DRMContent.SubtitleTrack, List<Subtitle>> subtitles = new LinkedHashMap<DRMContent.SubtitleTrack, List<Subtitle>>();
	private boolean enabled = true;
	private SubtitleSourceCallback callback;
	private Thread thread;
	/**
	 * The subtitle last handed to the callback, or null since start or reset; compared by
	 * identity.
	 */
	private Subtitle shown;

	public synchronized boolean hasSubtitleTracks() {
		return !subtitles.isEmpty();
	}

	public synchronized boolean isEmpty() {
		return !hasSubtitleTracks();
	}

	public synchronized List<DRMContent.SubtitleTrack> getTracks() {
		return new ArrayList<DRMContent.SubtitleTrack>(subtitles.keySet());
	}

	public synchronized void addSubtitles(DRMContent.SubtitleTrack track, List<Subtitle> list) {
		find(track).addAll(list);
	}

	/** Adds the subtitles of an SRT document. */
	public synchronized void addSubtitles(DRMContent.SubtitleTrack track, byte[] data, long size) {
		List<Subtitle> list = find(track);
		// Decodes only the first size bytes, capped at the array length, and splits on blank lines
		// so each block is one cue. Blocks without a timing line are dropped. The cue text is
		// whatever follows the timing, so the index line before it is left out.
		for (String block : new String(data, 0, (int) Math.min(size, data.length), StandardCharsets.UTF_8).split("\\r?\\n\\s*\\r?\\n")) {
			Matcher timing = SRT_TIMING.matcher(block);
			if (timing.find()) {
				list.add(new Subtitle(new Interval(millis(timing, 1), millis(timing, 5)), block.substring(timing.end()).trim()));
			}
		}
	}

	public synchronized boolean removeSubtitles(DRMContent.SubtitleTrack track) {
		// Removes only the first matching track; returning at once avoids iterating on after the
		// removal.
		for (DRMContent.SubtitleTrack known : subtitles.keySet()) {
			if (SubtitleTrackHelper.isSame(known, track)) {
				subtitles.remove(known);
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public synchronized void setCallback(SubtitleSourceCallback callback) {
		this.callback = callback;
	}

	/** Forgets the subtitle shown, so the next one is handed on. */
	public synchronized void reset() {
		shown = null;
	}

	public synchronized void start() {
		// Calling start while a thread is running does nothing.
		if (thread == null) {
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The loop ends on interrupt, whether it is seen here or thrown by sleep.
						while (!Thread.currentThread().isInterrupted()) {
							dispatch();
							Thread.sleep(POLL_INTERVAL_MS);
						}
					} catch (InterruptedException ignored) {
					}
				}
			}, "SubtitleSource");
			thread.start();
		}
	}

	public synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			// Clearing the field makes an interrupted thread that reaches dispatch return without
			// reporting.
			thread = null;
		}
	}

	/** Stops and clears the subtitle shown. */
	public void disable() {
		SubtitleSourceCallback target;
		synchronized (this) {
			stop();
			// NO_SUBTITLE is sent only if something was shown, so nothing is cleared when nothing
			// was on screen.
			target = shown != null ? callback : null;
			shown = null;
			if (target != null) {
				target.onSubtitle(Subtitle.NO_SUBTITLE);
			}
		}
	}

	private void dispatch() {
		Subtitle next;
		SubtitleSourceCallback target;
		synchronized (this) {
			target = callback;
			// Skips the poll when there is no callback, while disabled, or when this thread is no
			// longer the running one after stop or a restart.
			if (target == null || !enabled || thread != Thread.currentThread()) {
				return;
			}
			next = Subtitle.NO_SUBTITLE;
			long position = target.getCurrentPlaybackPosition();
			DRMContent.SubtitleTrack selected = target.getSubtitleTrack();
			for (Map.Entry<DRMContent.SubtitleTrack, List<Subtitle>> entry : subtitles.entrySet()) {
				if (SubtitleTrackHelper.isSame(entry.getKey(), selected)) {
					for (Subtitle subtitle : entry.getValue()) {
						// Start is inclusive and end exclusive; with overlapping cues the last one
						// in list order wins, so cues 1000-3000 and 2000-4000 at position 2500
						// give the second.
						if (subtitle.mInterval.mStart <= position && position < subtitle.mInterval.mEnd) {
							next = subtitle;
						}
					}
				}
			}
			// Nothing is reported while the same cue stays current, nor NO_SUBTITLE before any cue
			// was shown.
			if (next == shown || (shown == null && next == Subtitle.NO_SUBTITLE)) {
				return;
			}
			shown = next;
			target.onSubtitle(next);
		}
	}

	/**
	 * Returns the list of a matching track, or registers the given track with a new empty list.
	 */
	private List<Subtitle> find(DRMContent.SubtitleTrack track) {
		for (Map.Entry<DRMContent.SubtitleTrack, List<Subtitle>> entry : subtitles.entrySet()) {
			if (SubtitleTrackHelper.isSame(entry.getKey(), track)) {
				return entry.getValue();
			}
		}
		List<Subtitle> list = new ArrayList<Subtitle>();
		subtitles.put(track, list);
		return list;
	}

	/**
	 * Combines hours, minutes, seconds and the fraction into milliseconds: 01:02:03,450 gives
	 * ((1*60+2)*60+3)*1000+450 = 3723450. The fraction is added as written, so ",45" counts as 45
	 * ms.
	 */
	private static long millis(Matcher m, int group) {
		return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
				+ Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(m.group(group + 3));
	}
}
