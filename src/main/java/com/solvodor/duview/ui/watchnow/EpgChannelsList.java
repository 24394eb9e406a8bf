/*
 * Shows the programme guide as a vertical list of channel rows. Each row holds an EpgProgramsList
 * (id epg_channel) laid out along a 24-hour strip that is totalWidth pixels wide. Horizontal
 * scroll lives in the static FlingGestureHandler.totalOffset. The current-time position, channel
 * column width, timeline visibility and selected id are static too, so all instances share them
 * until reset. Touches go both to the RecyclerView and to the fling handler. scrollByOffset clamps
 * the shift, lays out the columns and hour header again, and moves the timeline marker by the same
 * amount.
 */
package com.solvodor.duview.ui.watchnow;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvodor.duview.R;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.util.Calendar;
import java.util.Date;

public class EpgChannelsList extends RecyclerView {
    public static final String TAG = EpgChannelsList.class.getSimpleName();
    public static boolean debugEnabled = DebugLog.debugLogging;
    public static boolean verboseEnabled = DebugLog.featureFlags;

    /**
     * Pixel width of the whole 24-hour strip; computeDimensions sets it once.
     */
    public static int totalWidth = 0;

    /**
     * Pixel position of the current time along the strip, before scrolling; -1 until
     * updateTimeline runs.
     */
    protected static int nowPosition = -1;
    protected static int channelColumnWidth = -1;
    protected static int timelineVisibility = View.VISIBLE;
    public static String selectedProgramId = "";

    public static int maxChannels = 10;

    private EpgTimeHours timeHours;
    private View timelineView;

    private OnItemClickListener selectionListener;
    float dragStartX = Float.NaN, dragStartY = Float.NaN;
    float dragX = Float.NaN, dragY = Float.NaN;
    float dragDeltaX = Float.NaN, dragDeltaY = Float.NaN;

    private Handler handler = new Handler(Looper.getMainLooper());

    public EpgProgram selectedProgram = null;
    protected int maxOffset = Integer.MAX_VALUE;
    /**
     * Static, so one handler serves every instance: each attribute constructor replaces it, and
     * any detach clears it.
     */
    protected static FlingGestureHandler flingHandler;

    /**
     * channelColumnWidth is recomputed on every call as the logo height plus both side margins.
     * totalWidth is computed only while still 0, as 48 half-hour cells; for example, a 100 px cell
     * gives 4800.
     */
    public static void computeDimensions(Context context) {
        channelColumnWidth = -1;

        Resources res = context.getResources();
        if (channelColumnWidth == -1) {
            channelColumnWidth = (int) res.getDimension(R.dimen.epg_channel_image_height);
            channelColumnWidth += (int) res.getDimension(R.dimen.epg_channel_logo_marginLeftRight) * 2;

        }
        if (totalWidth == 0) {
            totalWidth = (int) res.getDimension(R.dimen.epg_hourbar_cellWidth) * 48;
        }
    }


    public EpgChannelsList(Context context) {
        super(context);
    }

    /**
     * Only this constructor computes dimensions. It also creates flingHandler.
     */
    public EpgChannelsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        computeDimensions(context);
        maxOffset = totalWidth;
        flingHandler = new FlingGestureHandler(context,this);
    }

    public EpgChannelsList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result1 = super.dispatchTouchEvent(ev);

        // Rebuilt here because onDetachedFromWindow clears the static handler.
        if (flingHandler == null) {
            flingHandler = new FlingGestureHandler(getContext(), this);
        }
        // The fling handler sees every event, whatever the RecyclerView did with it; the result is
        // true if either one consumed the event.
        boolean result2 = flingHandler.onTouch(ev);

        return result1 | result2;
    }

    /**
     * The static state outlives any view, so this must be called to start a fresh guide at scroll
     * offset 0.
     */
    public static void reset() {
        timelineVisibility = VISIBLE;
        selectedProgramId = "";
        FlingGestureHandler.totalOffset = 0;
        nowPosition = -1;
    }

    public void setEpgChannelListener(OnItemClickListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Returns true at the first row whose column holds a program under the point, and false when
     * no row does.
     */
    public boolean selectProgram(int touchX, int touchY) {
        boolean result = false;
        if (verboseEnabled) {
            DebugLog.logDebugValue(TAG, this, "selectProgram  X = "+touchX+" Y = "+touchY);
        }
        for (int index = 0; index < getChildCount(); index++) {
            View cell = getChildAt(index);

            EpgProgramsList epgChildColumn = (EpgProgramsList) cell.findViewById(R.id.epg_channel);

            if (AppUtils.isPointInView(touchX, touchY, epgChildColumn)) {
                // index of the program under the touch point, -1 if there is none
                int position = epgChildColumn.getChildPositionAt(touchX, touchY);
                if (position != -1) {
                    EpgProgram programView = (EpgProgram)epgChildColumn.notifyScroll(position);
                    ProgramInfo pi = programView.getProgram();
                    // The previous selection is cleared first so only one program is shown as
                    // selected.
                    if (selectedProgram != null) {
                        selectedProgram.setSelected(false);
                    }
                    selectedProgramId = pi.getProgramId();
                    selectedProgram = programView;
                    selectedProgram.setSelected(true);
                    if (selectionListener != null) {
                        selectionListener.onItemClick(cell, selectedProgram.getProgram(),
                                pi.isLive(),position);

                    }

                    return true;
                }
            }
        }
        return result;
    }


    public void setEpgTimeHoursView(View view) {
        if (view instanceof EpgTimeHours) {
            timeHours = (EpgTimeHours) view;
            timeHours.updateScrollRange();
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) timeHours.getLayoutParams();
            // Starts the hour header at the program area, pulled left by half the marker bump
            // width. Example: a 120 px column and a 20 px bump give 110.
            params.leftMargin = channelColumnWidth;
            int leftMargin = (int) getResources().getDimension(R.dimen.epg_timeline_bump_width) / 2;
            params.leftMargin -= leftMargin;
            timeHours.setLayoutParams(params);
        }

    }

    public void setEpgTimelineView(View view) {
        timelineView = view;
    }



    // provide drawing position for timeline
    public void updateTimeline(Date now) {
        // Seconds since midnight are scaled to strip pixels. Example: 12:00:00 is 43200 s, which
        // on a 4800 px strip is 2400.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        int offset = 0;
        offset += calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60;
        offset += calendar.get(Calendar.MINUTE) * 60;
        offset += calendar.get(Calendar.SECOND);

        nowPosition = (int) (offset * (double) totalWidth / (60.0 * 60.0 * 24.0));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) timelineView.getLayoutParams();
        int leftMargin = (int) getResources().getDimension(R.dimen.epg_timeline_bump_width) / 2;

        // Screen x of the marker centre: strip position plus channel column, minus scroll.
        // Example: 2400 + 120 - 2000 = 520.
        int doubleOffset = nowPosition + channelColumnWidth;
        doubleOffset -= FlingGestureHandler.totalOffset;

        params.leftMargin = doubleOffset - leftMargin;
        params.rightMargin = doubleOffset + leftMargin;
        timelineView.setLayoutParams(params);

        // The marker is hidden when it would sit over or left of the channel column.
        if (doubleOffset <= channelColumnWidth) {
            timelineView.setVisibility(View.INVISIBLE);
        } else {
            timelineView.setVisibility(timelineVisibility);
        }
        // Every program cell is invalidated so it redraws against the new nowPosition.
        for (int index = 0; index < getChildCount(); index++) {
            View cell = getChildAt(index);
            View epgChildColumn = cell.findViewById(R.id.epg_channel);
            if (epgChildColumn instanceof ViewGroup) {
                ViewGroup epgGroup = (ViewGroup) epgChildColumn;
                for (int subIndex = 0; subIndex < epgGroup.getChildCount(); subIndex++) {
                    View horizontalCell = epgGroup.getChildAt(subIndex);
                    horizontalCell.invalidate();
                }
            }
        }
    }

    /**
     * Rebinds each visible column's channel with the new date.
     */
    public void updateProgramsDate(Date now) {
        for (int index = 0; index < getChildCount(); index++) {
            View cell = getChildAt(index);
            View epgChildColumn = cell.findViewById(R.id.epg_channel);
            if (epgChildColumn instanceof EpgProgramsList) {
                EpgProgramsList chanelsColumn = (EpgProgramsList) epgChildColumn;
                chanelsColumn.setChannel(chanelsColumn.getChannelMedia(),now);
            }
        }

    }

    /**
     * 
     * @param contentId media id for the requested channel scheduler.
     * @return view associated with scheduler
     */
    public View findChannelView(String contentId) {
        // Only rows currently attached as children are searched, so a channel that is off screen
        // gives null.
        for (int index = 0; index < getChildCount(); index++) {
            View cell = getChildAt(index);
            View epgChildColumn = cell.findViewById(R.id.epg_channel);
            if (epgChildColumn instanceof EpgProgramsList) {
                EpgProgramsList chanelsColumn = (EpgProgramsList) epgChildColumn;
                if (chanelsColumn.getChannelMedia().getContentId().equals(contentId)) {
                    return getChildAt(index);
                }
            }
        }
        return null;
    }

    public void scrollToNow() {
        // Centres the marker: its centre x less half the list width is scrolled away. Example: a
        // centre of 900 and a width of 1000 give scrollByOffset(-400).
        handler.post(() -> {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) timelineView.getLayoutParams();
            int leftMargin = (int) getResources().getDimension(R.dimen.epg_timeline_bump_width) / 2;
            int now = params.leftMargin + leftMargin;
            now -= getWidth() / 2;
            scrollByOffset(-now);
        });
    }


    /**
     * A positive xOffset moves toward the start of the day. The new offset is clamped at 0, and
     * the shift is then reduced if the strip's remaining width would fall short of the visible
     * program area. Example: strip 4800, list 1120, column 120 (area 1000), offset 3700, xOffset
     * -200: tot is 900, so 102 is added, the shift becomes -98 and totalOffset becomes 3798. The
     * applied shift is returned and is also subtracted from totalOffset.
     */
    protected int computeScrollShift(int xOffset) {
        int shift;
        int newOffset = FlingGestureHandler.totalOffset - xOffset;
        if (newOffset < 0) {
            newOffset = 0;
        }
        shift = FlingGestureHandler.totalOffset - newOffset;
        // confine scrolling to visible range
        int right = getWidth() - channelColumnWidth;
        if (totalWidth > right) {
            int tot =  totalWidth - FlingGestureHandler.totalOffset + shift;
            if (tot < right) {
                int rightShift = right - tot + 2;
                shift += rightShift;
            }
        }
        FlingGestureHandler.totalOffset -= shift;
        return  shift;
    }

    /**
     * NowNextGridView columns and the hour header are asked for a new layout after the offset
     * changes.
     */
    protected void refreshLayouts() {
        for (int index = 0; index < getChildCount(); index++) {
            View cell = getChildAt(index);
            View epgChildColumn = cell.findViewById(R.id.epg_channel);
            if (epgChildColumn instanceof NowNextGridView) {
                ((NowNextGridView) epgChildColumn).requestLayout();
            }
        }
        // reset time line headers
        if (timeHours != null) {
            timeHours.requestLayout();
        }

    }


    /**
     * Moves the marker by the shift actually applied and hides it once its centre reaches the
     * channel column.
     */
    protected void shiftTimeline(int shift) {
        if (timelineView != null) {
            //update timeline
            if (shift != 0) {
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) timelineView.getLayoutParams();
                params.leftMargin += shift;
                params.rightMargin += shift;
                timelineView.setLayoutParams(params);
                int leftMargin = (int) getResources().getDimension(R.dimen.epg_timeline_bump_width) / 2;
                if (params.leftMargin + leftMargin <= channelColumnWidth) {
                    timelineView.setVisibility(View.INVISIBLE);
                } else {
                    timelineView.setVisibility(timelineVisibility);
                }
            }
        }
    }

    public void scrollByOffset(final int x) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (verboseEnabled) {
                    DebugLog.logDebugValue(TAG, this, "before TOTAL_OFFSET = " + FlingGestureHandler.totalOffset);
                }
                // totalOffset is updated here before the layouts are refreshed, and the marker
                // then moves by the returned shift.
                int shift = computeScrollShift(x);
                if (verboseEnabled) {
                    DebugLog.logDebugValue(TAG, this, "after TOTAL_OFFSET = " + FlingGestureHandler.totalOffset);
                }

                refreshLayouts();

                shiftTimeline(shift);
            }
        });
    }

    /**
     * Stored statically, so getProgramOffset returns -1 while the timeline is hidden; both the
     * timeline and hour views must already be set.
     */
    public void setTimelineVisibility(int visibility) {
        timelineVisibility = visibility;
        timelineView.setVisibility(timelineVisibility);
        timeHours.setHighlighted(visibility == VISIBLE);
    }

    /**
     * Maps the program's on-screen left and right into strip coordinates by adding the scroll. It
     * returns how far now lies past the left edge, or -1 when now falls outside the program or the
     * timeline is hidden. Example: left 200, right 500, offset 2000 and now 2400 give 200.
     */
    public static int getProgramOffset(View program) {
        int offset = -1;
        if (timelineVisibility == View.VISIBLE) {
            // only highlight if timeline is visible
            int okLeft = program.getLeft();
            int left = okLeft + FlingGestureHandler.totalOffset;
            int right = program.getRight() + FlingGestureHandler.totalOffset;
            boolean isActive = left <= nowPosition && nowPosition <= right;

            int posMilli = nowPosition - left;
            if (isActive) {
                offset = posMilli;
            }
        }
        return offset;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // dispatchTouchEvent rebuilds the handler on the next touch.
        flingHandler = null;
    }
}
