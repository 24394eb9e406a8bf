package com.obmelia.drmagent.v2.internal;

/** The player a content is played with; the native id goes to the native layer. */
public enum PlayerType {
	EXOPLAYER(1),
	NEXPLAYER(2);

	private final int nativeId;

	PlayerType(int nativeId) {
		this.nativeId = nativeId;
	}

	public int getNativeId() {
		return nativeId;
	}

	/**
	 * Whether the content plays in the agent's own media player (retrieveMediaPlayer, which builds
	 * the ExoPlayer-based player) rather than through a URI that open() hands to another player.
	 */
	public static boolean isNativePlayer(PlayerType playerType) {
		return playerType == EXOPLAYER;
	}
}
