package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.DRMError;

/** What the download manager tells a content of its download (relayed to the application's listener). */
public interface InternalDownloadEventListener {
	void started(int bytesToDownload, int estimatedSize, int progressPercentage);

	void segmentDownloaded(int index, int total, int bytesDownloaded, int estimatedSize);

	void stopped(int bytesDownloaded, int estimatedSize, int progressPercentage);

	void complete(int duration, int estimatedSize);

	void error(DRMError error);
}
