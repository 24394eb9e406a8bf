/*
 * Declares the listener that a content's Download and Play session reports progress to: started,
 * per-segment, stopped, complete and error calls, each carrying the content plus int byte counts,
 * sizes, percentages or segment index and total.
 */
package com.obmelia.drmagent.v2.download;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;

/** Runs the agent's Download and Play sessions. */
public interface DownloadManager {

	/** Hears of a content's download progress. */
	interface DownloadEventListener {
		void started(DRMContent content, int bytesToDownload, int estimatedSize, int progressPercentage);

		void segmentDownloaded(DRMContent content, int index, int total, int bytesDownloaded, int estimatedSize);

		void stopped(DRMContent content, int bytesDownloaded, int estimatedSize, int progressPercentage);

		void complete(DRMContent content, int duration, int estimatedSize);

		void error(DRMContent content, DRMError error);
	}
}
