/*
 * Holds the observable display data for the media now playing: ids, title, thumbnail, time range
 * and episode position. updateFromEpisode fills it from an episode and the cached channel
 * schedule, finding the program on air now. While such a program is found, it re-runs itself every
 * minute on the main handler. Changing the media id rebuilds an EPG adapter, which
 * refreshFromSchedule and updateCurrentProgram use to step through programs as their published end
 * times pass. Observers see a change only when notifyObservers is called, which also sets the
 * changed flag.
 */
package com.solvodor.duview.player;

import android.os.Handler;
import android.os.Looper;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.watchnow.EpgListAdapter;
import com.solvodor.duview.ui.watchnow.EpgProgramsList;
import com.solvodor.duview.ui.watchnow.EpgProgramsTask;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

/**
 * Observable information about the currently playing media and program.
 */
public class PlayerInfo  extends Observable {

    //uid of the media
    private String mediaId = "";
    //uid of the program
    private String programName = "";
    //field used to display the channelImage
    private String subtitle = "";
    /**
     * Stored through setExtra; always set to an empty string in the code shown.
     */
    private String extra = "";
    private String channelImage = "";
    /**
     * Shown as placeholder text until the first update; resetFields replaces it with an empty
     * string.
     */
    private String title = "...loading...";
    private String description = "";
    private String shortDesc = "";

    /**
     * Start and end of the current program in milliseconds; 0 after a reset.
     */
    private long startMillis = 0;
    private long endMillis = 0;

    /**
     * Null until the first setDuration call; afterwards it holds text such as "45 min".
     */
    private String duration;

    //index in episode list
    private int position = 0;

    public void updateFromEpisode(Video episode) {
        // Every update starts from a reset. Setting the media id to empty first also guarantees
        // that the setMediaId call below counts as a change and rebuilds the schedule.
        resetFields();
        if(episode == null) {
            this.episode = null;
            // A null episode stops the periodic refresh, because refreshTask would otherwise keep
            // calling back with null.
            cancelRefresh();
        }
        if(episode != null) {
            this.episode = episode;
            final Date now = new Date();
            now.setTime(System.currentTimeMillis());
            String cacheKey = EpgProgramsTask.buildCacheKey(episode.getContentId(), now);
            // The schedule is looked up under a key built from the content id and the current
            // date, passed through the app config. getOrCreateTemporary returns an entry whose
            // value may still be null when no schedule has loaded.
            MvpObject2 mvpMedia = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(AppUtils.getConfigValue(cacheKey));
            ChannelSchedule mvp = (ChannelSchedule)mvpMedia.getValue();
            if (episode != null) {
                DebugLog.logDebug(TAG,"::updatePlayerInfo setting the mvpMedia");
                ProgramInfo mvpProgram;
                setMediaId(episode.getContentId());
                MediaFile thumb = episode.getPosterThumb();
                if (thumb != null) {
                    DebugLog.logDebug(TAG,"::updatePlayerInfo setting the channel image");
                    setSubtitle(thumb.getUrl());
                }
                // Requires a non-null rating, because getRating is called on it without a check.
                setChannelImage(episode.getRating().getRating());
                // With no schedule loaded, observers are not notified. Only the id and image
                // fields change, and they become visible on the next notify.
                if (mvp == null) {
                    DebugLog.logDebug(TAG,"::updatePlayerInfo the channel data is null so will send for the program");
                } else {
                    mvpProgram = mvp.findOnNowProgram();
                    if (mvpProgram != null) {
                        DebugLog.logDebug(TAG,"::updatePlayerInfo setting the mvpprogram");
                        setProgramName(mvpProgram.getProgramId());
                        setTitle(mvpProgram.getTitle());
                        long currentStart = mvpProgram.getCurrentStart();
                        long currentEnd = mvpProgram.getCurrentEnd();
                        // The program's current start and end times are shifted by the app's time
                        // zone offset before being stored and formatted.
                        long startMs = AppUtils.applyTimeZoneOffset(currentStart);
                        long endMs = AppUtils.applyTimeZoneOffset(currentEnd);
                        setStartMillis(startMs);
                        setEndMillis(endMs);
                        // Minutes are floored separately before subtracting. For example, a start
                        // 100 min 30 s into the epoch minute count and an end 145 min 10 s in give
                        // "45 min".
                        setDuration(((endMs / 1000 / 60) - (startMs / 1000 / 60)) + " min");
                        setDescription(mvpProgram.getShortDescription());
                        setShortDesc(AppUtils.formatTime(startMs, EpgProgramsList.timeFormat) + "-" + AppUtils.formatTime(endMs, EpgProgramsList.timeFormat));
                        setExtra("");
                        // The pending refresh is cancelled before a new one is posted, so only one
                        // refresh loop runs per PlayerInfo.
                        cancelRefresh();
                        handler.postDelayed(refreshTask,TimeUnit.MINUTES.toMillis(1));
                    }
                    //at this point if program is null no data is provided
                    if (mvpProgram == null) {
                        DebugLog.logDebug(TAG, "::updatePlayerInfo the channel is not null");
                        setTitle(MainApp.getAppResources().getString(R.string.no_information_provided));
                    }
                    notifyObservers();
                }
            } else {
                DebugLog.logDebug(TAG,"::updatePlayerInfo no mvpmedia soo will return");
            }
        }
    }


    private  Video episode;

    /**
     * Main-looper handler, so refreshes and the observer notifications they trigger run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public void cancelRefresh() {
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Re-runs the full update for the stored episode, which re-posts this task while a program is
     * still on air.
     */
    private Runnable refreshTask = ()-> {
        DebugLog.logDebug(TAG,"::refresh");
        updateFromEpisode(episode);
    };


    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String newSubTitle) {
        subtitle = newSubTitle;

    }


    public void setExtra(String extra) {
        this.extra = extra;
    }


    public void setChannelImage(String channelImage) {
        this.channelImage = channelImage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        DebugLog.logDebug(TAG,"::setTitle " + title);
        this.title = title;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        DebugLog.logDebug(TAG,"::setShortDesc " +shortDesc);
        this.shortDesc = shortDesc;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public final static String TAG = PlayerInfo.class.getSimpleName();

    /**
     * java.util.Observable delivers only when the changed flag is set, so it is set here on every
     * call; the flag clears itself after delivery.
     */
    @Override
    public void notifyObservers() {
        this.setChanged();
        super.notifyObservers();
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        // The argument must be non-null, since equals is called on it. Passing the same id leaves
        // the schedule and its index untouched.
        if(!mediaId.equals(this.mediaId)){
            this.mediaId = mediaId;
            rebuildSchedule();
        }
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Description and the stored episode are not cleared here; position goes back to 0.
     */
    public void resetFields() {
        setMediaId("");
        setProgramName("");
        setSubtitle("");
        setExtra("");
        setChannelImage("");
        setTitle("");
        setShortDesc("");
        setStartMillis(0);
        setEndMillis(0);
        setDuration("");
        setPosition(0);
    }

    //used to refresh the current running program information
    public void refreshFromSchedule(){
        // Without a media id there is no schedule to read, so it returns right away.
        if(mediaId == null || mediaId.equals("")) return;
        boolean update = updateCurrentProgram();
        if(update) {
            // Reads the program at the index that updateCurrentProgram just set or advanced.
            final ProgramInfo mvpProgram = (ProgramInfo)schedule.getItem(scheduleIndex);
            if (mvpProgram != null) {
                setProgramName(mvpProgram.getProgramId());
                setTitle(mvpProgram.getTitle());
                setShortDesc(mvpProgram.getShortDescription());
                // Uses the published start and end as stored, without the time zone offset that
                // updateFromEpisode applies.
                setStartMillis(mvpProgram.getPublishedStart());
                setEndMillis(mvpProgram.getPublishedEnd());
                setDuration(((mvpProgram.getPublishedEnd() / 1000 / 60) - (mvpProgram.getPublishedStart() / 1000 / 60)) + " min");
                setDescription(mvpProgram.getShortDescription());
                // This overwrites the short description set above, so the final shortDesc is the
                // "start-end" time range.
                setShortDesc(AppUtils.formatTime(mvpProgram.getPublishedStart(), EpgProgramsList.timeFormat) + "-" + AppUtils.formatTime(mvpProgram.getPublishedEnd(), EpgProgramsList.timeFormat));
                setExtra("");
            }
        }
    }

    ////////////////////////////////////
    //functions for EPG program data
    ////////////////////////////////////

    private EpgListAdapter schedule = null;


    /**
     * Index of the program on air in schedule; -1 means it must be found again by scanning from
     * the start.
     */
    private int scheduleIndex = -1;
    /**
     * Returns true when the current program index changed or was just found, and false when it
     * still holds, is unavailable, or fails.
     */
    private boolean updateCurrentProgram() {
        boolean updated = true;
        // The rebuild only creates an adapter when a media id is set; refreshFromSchedule checks
        // that before calling.
        if(schedule == null){
            rebuildSchedule();
        }
        long currentTime = System.currentTimeMillis();
        //check if current index needs to be  upated
        if(scheduleIndex == -1) {
            scheduleIndex = 0;
            try {
                ProgramInfo mvpProgram = (ProgramInfo) schedule.getItem(0);
                // Skips every program that has already ended. With end times 9:00, 10:00 and 11:00
                // at 10:15, the scan stops at index 2.
                while (mvpProgram.getPublishedEnd() < currentTime) {
                    ++scheduleIndex;
                    mvpProgram = (ProgramInfo) schedule.getItem(scheduleIndex);
                }
            }catch(Exception e){
                scheduleIndex = -1;
                return false;
            }
        } else {
            try {
                //check if we need to advance the program
                ProgramInfo pi = (ProgramInfo) schedule.getItem(scheduleIndex);
                // Moves ahead at most one program per call, so the minute-by-minute refresh is
                // expected to keep pace with the schedule.
                if (pi.getPublishedEnd() < currentTime) {
                    ++scheduleIndex;
                    updated = true;
                } else {
                    updated = false;
                }
            }catch (Exception e){
                DebugLog.logError(TAG,e.toString());
                return false;
            }
        }
        return updated;
    }

    /**
     * Restarts program tracking for the current media id against today's cached schedule. With an
     * empty id, the previous adapter and index stay as they were.
     */
    private void rebuildSchedule() {
        if(mediaId != null && !mediaId.equals("")){
            scheduleIndex = -1;
            Date now = Calendar.getInstance().getTime();
            String cacheKey = EpgProgramsTask.buildCacheKey(mediaId,now);
            MvpObject2 mvpSchedule =MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(AppUtils.getConfigValue(cacheKey));
            schedule =  new EpgListAdapter((ChannelSchedule)mvpSchedule.getValue());
        }
    }


}
