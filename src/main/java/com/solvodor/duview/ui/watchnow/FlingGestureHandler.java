/*
 * Turns touch input on the channel list into horizontal movement. onTouch feeds events to a
 * GestureDetector, which calls back onScroll to move the list by the finger's distance,
 * onSingleTapUp to select a program at the tap's screen position, and onFling to start a Scroller.
 * The fling then plays out step by step on the main looper, and each step scrolls the list by the
 * Scroller's progress since the previous step.
 */
package com.solvodor.duview.ui.watchnow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.TaggedLock;

import java.util.concurrent.locks.ReentrantLock;

public class FlingGestureHandler implements GestureDetector.OnGestureListener {

	private static String TAG = FlingGestureHandler.class.getSimpleName();
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private EpgChannelsList channelsList;
	private int maxX = Integer.MAX_VALUE;
	/**
	 * Static, so one value is shared by every handler; this class only reads it, as the fling's
	 * starting position.
	 */
	protected static int totalOffset = 0;
	private int flingOffset = 0;
	private int flingStartOffset = 0;
	private Handler handler = new Handler(Looper.getMainLooper());
	private final ReentrantLock lock = new TaggedLock();
	
	public FlingGestureHandler(Context context, EpgChannelsList channelsList) {
		this.channelsList = channelsList;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
		// Read once here, so a later change to the list's maxOffset does not move the fling's
		// upper bound.
		maxX = this.channelsList.maxOffset;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	

	public boolean onTouch(MotionEvent event) {
		return (gestureDetector.onTouchEvent(event));
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		DebugLog.logDebug(TAG, "start of fling: TOTAL_OFFSET" + totalOffset + "  mMaxX: " + maxX);
		// Horizontal-only fling that starts at totalOffset, runs at half the gesture velocity and
		// clamps its end position to the range 0 to maxX.
		scroller.fling(totalOffset, 0, (int)velocityX /2, 0, 0, this.maxX, 0, 0);
		flingStartOffset = totalOffset;
		continueFling();
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
		DebugLog.logDebug(TAG, "onScroll - scroll distance = " + distanceX);
		channelsList.scrollByOffset((int) (-distanceX));
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Raw coordinates are relative to the screen, not to this view.
		int xPos = (int) (e.getRawX());
		int yPos = (int) (e.getRawY());
		channelsList.selectProgram(xPos, yPos);
		return false;
	}
	private void continueFling() {

		if (isFlinging()) {
			
			scroller.computeScrollOffset();
			int newFlingPos = scroller.getCurrX();

			
			// Example: starting at 100, a step reaching 160 scrolls the list by 60, and a
			// following step reaching 190 scrolls it by 30.
			int flingdelta = newFlingPos - flingStartOffset;

			DebugLog.logDebug(TAG, "before racalculation: TOTAL_OFFSET: " + totalOffset + " past newFlingPos: " + flingStartOffset + " flingdelta: " + flingdelta);

			// move the list by the distance flung since the last step
			flingStartOffset = newFlingPos;
			channelsList.scrollByOffset(flingdelta);
			DebugLog.logDebug(TAG, "Fling: " + flingOffset + " TOTAL_OFFSET: " + totalOffset);

			// schedule the next fling step
			handler.post(new Runnable() {
				@Override
				public void run() {
					continueFling();
				}
			});
		}
	}
	public boolean isFlinging() {
		return !scroller.isFinished();
	}
	

}
