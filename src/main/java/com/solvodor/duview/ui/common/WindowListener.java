/*
 * Listener told when PlayerPagerFragment panels are added, removed, selected, or switched between
 * minimized and maximized, plus a refresh signal.
 */
package com.solvodor.duview.ui.common;

public interface WindowListener {
	public void onPanelAdded(PlayerPagerFragment window);

	public void onPanelRemoved(PlayerPagerFragment window);

	public void onPanelStateChanged(PlayerPagerFragment window, WindowState state);

	public void onPanelSelected(PlayerPagerFragment window);

	public enum WindowState {
		MINIMIZED, MAXIMIZED
	}

	public void onRefresh();
}
