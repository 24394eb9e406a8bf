/*
 * A timer task that, on each run, passes its stored start position to the owning manager's
 * onProgressTick, unless it has been detached or the user is dragging the seek bar.
 */
package com.solvodor.duview.player.panframe;

import java.util.TimerTask;

public class ProgressUpdateTask extends TimerTask {
    private PanoramaPlayerViewManager owner;
    private int position;

    public ProgressUpdateTask(PanoramaPlayerViewManager owner) {
        position = 0;
        this.owner = owner;
    }

    /**
     * Clears the owner first, so a run that is already queued does nothing.
     */
    public void detach() {
        owner = null;
        cancel();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void run() {
        PanoramaPlayerViewManager current = owner;
        if (current != null && current.isProgressUpdatesEnabled())
            current.onProgressTick(position);
    }
}
