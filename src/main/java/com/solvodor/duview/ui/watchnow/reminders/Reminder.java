package com.solvodor.duview.ui.watchnow.reminders;

/**
 * One programme reminder of a user. The programme id is its key in the ReminderStore and on the
 * reminders service. The start is kept as the local date-time "yyyy-MM-dd'T'HH:mm:ss" that the
 * list, the alert and the deep links read (a space in place of the T, as the programme actions
 * send it, is taken as the same time).
 */
public class Reminder {

    private final String userId;
    private final String channelId;
    private final String programId;
    private final String programTitle;
    private final String startTime;

    public Reminder(String userId, String channelId, String programId, String programTitle, String startTime) {
        this.userId = userId;
        this.channelId = channelId;
        this.programId = programId;
        this.programTitle = programTitle;
        this.startTime = startTime == null ? "" : startTime.trim().replace(' ', 'T');
    }

    public Reminder(Reminder other) {
        this(other.userId, other.channelId, other.programId, other.programTitle, other.startTime);
    }

    public String getKey() {
        return programId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getProgramId() {
        return programId;
    }

    public String getProgramTitle() {
        return programTitle;
    }

    public String getTitle() {
        return programTitle;
    }

    public String getStartTime() {
        return startTime;
    }

    /** The start as the watch and the notification data carry it ("startDateTime"). */
    public String getStartDateTime() {
        return startTime;
    }
}
