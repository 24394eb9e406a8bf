/*
 * Part of the backend stand-in (see BackendServer): the programme guide over today's programmes
 * of the data set, in the guide's form (times as UTC "yyyy-MM-dd'T'HH:mm:ss"). The schedule
 * (channelId, startDateTime, endDateTime) answers {"Channel":{"Program":[...]}} with the channel's
 * programmes that overlap the period; now/next answers {"Channel":[{"ChannelId","Now":[...],
 * "Next":[...]}]} for every channel. Programmes name their channel by its feed id.
 */
package com.solvodor.duview.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class EpgHandler extends Route {

    private final DataSet data;
    private final boolean nowNext;

    /** nowNext: the now/next service; else the schedule of one channel. */
    EpgHandler(DataSet data, boolean nowNext) {
        this.data = data;
        this.nowNext = nowNext;
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    void serve(Request request) throws Exception {
        List<JSONObject> programs = data.getPrograms();
        if (nowNext) {
            long now = System.currentTimeMillis();
            JSONArray channels = new JSONArray();
            for (JSONObject channel : data.getChannels()) {
                String id = DataSet.plainId(channel.getString("id"));
                JSONObject current = null;
                JSONObject next = null;
                for (JSONObject program : programs) {
                    if (!program.getString("channelId").equals(id)) {
                        continue;
                    }
                    if (program.getLong("start") <= now && now < program.getLong("end")) {
                        current = program;
                    } else if (current != null && next == null) {
                        next = program;
                    }
                }
                JSONObject entry = new JSONObject().put("ChannelId", DataSet.ID_BASE + id);
                entry.put("Now", current != null ? new JSONArray().put(guide(current)) : new JSONArray());
                entry.put("Next", next != null ? new JSONArray().put(guide(next)) : new JSONArray());
                channels.put(entry);
            }
            request.reply(200, new JSONObject().put("Channel", channels));
            return;
        }
        String channelId = request.param("channelId");
        if (channelId == null) {
            throw new Request.BadRequest("channelId is required");
        }
        long from = time(request.param("startDateTime"), Long.MIN_VALUE);
        long to = time(request.param("endDateTime"), Long.MAX_VALUE);
        JSONArray list = new JSONArray();
        for (JSONObject program : programs) {
            if (program.getString("channelId").equals(DataSet.plainId(channelId))
                    && program.getLong("end") > from && program.getLong("start") <= to) {
                list.put(guide(program));
            }
        }
        request.reply(200, new JSONObject().put("Channel", new JSONObject().put("Program", list)));
    }

    private static long time(String text, long fallback) throws Request.BadRequest {
        if (text == null) {
            return fallback;
        }
        try {
            return utcFormat().parse(text).getTime();
        } catch (ParseException e) {
            throw new Request.BadRequest("date-time must be yyyy-MM-dd'T'HH:mm:ss: " + text);
        }
    }

    private static JSONObject guide(JSONObject program) throws JSONException {
        SimpleDateFormat format = utcFormat();
        return new JSONObject()
                .put("ProgramId", program.getString("programId"))
                .put("ChannelId", DataSet.ID_BASE + program.getString("channelId"))
                .put("Title", program.getString("title"))
                .put("ShortDescription", "")
                .put("PublishedStartTime", format.format(new Date(program.getLong("start"))))
                .put("PublishedEndTime", format.format(new Date(program.getLong("end"))));
    }
}
