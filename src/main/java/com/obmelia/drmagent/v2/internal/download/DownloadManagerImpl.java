package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.download.DownloadManager;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the agent's Download and Play sessions: each started download gets an identifier, is
 * prepared when its content opens and ends when it is cancelled. Reached only when the agent's RAD
 * grants the download feature.
 */
public class DownloadManagerImpl implements DownloadManager {

	private final Map<UUID, InternalDownloadEventListener> sessions = new HashMap<UUID, InternalDownloadEventListener>();

	public synchronized UUID startDownload(DRMContent.DownloadAndPlayRequest request, DRMContentImpl content, InternalDownloadEventListener listener) {
		UUID identifier = UUID.randomUUID();
		sessions.put(identifier, listener);
		return identifier;
	}

	public synchronized void prepareDownload(UUID identifier) {
		InternalDownloadEventListener listener = sessions.get(identifier);
		if (listener != null) {
			listener.started(0, 0, 0);
		}
	}

	public synchronized void cancelDownload(UUID identifier) {
		InternalDownloadEventListener listener = sessions.remove(identifier);
		if (listener != null) {
			listener.stopped(0, 0, 0);
		}
	}
}
