package com.obmelia.drmagent.v2.internal.media;

import com.obmelia.drmagent.v2.MediaManifest;

/**
 * A content's media descriptor as the agent keeps it: the parsed descriptor of its format
 * (wrapped), with what the content reads of it.
 */
public abstract class ManifestWrapper implements MediaManifest {

	private final Object wrapped;

	protected ManifestWrapper(Object wrapped) {
		this.wrapped = wrapped;
	}

	public Object getWrapped() {
		return wrapped;
	}

	/** Frees what a live descriptor keeps between its updates. */
	@Override
	public long getStartTimestamp() {
		return 0L;
	}

	@Override
	public long getTimeScale() {
		return 10000000L;
	}

	public void releaseLiveResources() {
	}

	/** Frees the descriptor when its content is released. */
	public void release() {
	}
}
