/*
 * Builds a Wear data request listing the program now playing on each matched channel, taken from
 * the cached on-now/next guide object. When that object has no value yet, the task starts
 * WhatsOnNowTask with itself as listener and finishes later in onResult. Otherwise it packs the
 * data and completes at once. The packed PutDataMapRequest is kept in putRequest and returned by
 * getResult, so it is set only after populateOnNowResponse has run.
 */
package com.solvodor.duview.wear;

import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.ItemList;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpOnNowNext;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.ui.watchnow.WhatsOnNowTask;
import com.solvodor.duview.utils.AppUtils;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class OnNowWearTask extends Task implements ResultListener{

    private PutDataMapRequest putRequest;

    public  OnNowWearTask(ResultListener listener){
        super(listener);
    }

    public void loadOnNowData(){
        String key = AppUtils.getConfigValue("channels.map");
        MvpObject2 channelmap = MvpObject2.getOrCreateCached(key);
        //load channel map
        Map map = (Map)channelmap.getValue();
        key = AppUtils.getConfigValue("EPG:WhatsOnNow-Next");
        MvpObject2 whatsonnownext = MvpObject2.getOrCreateCached(key);

        if(whatsonnownext != null) {
            // No value yet, so completion is deferred to onResult. This task completes when
            // WhatsOnNowTask returns, with no channel list if that task returns an error.
            if(whatsonnownext.getValue() == null){
                //ask the on now task to fetch the value
                WhatsOnNowTask refresh = WhatsOnNowTask.getInstance(this);
                refresh.execute();
            }else {
                populateOnNowResponse(whatsonnownext);
                taskCompleted();
            }
        }
    }

    @Override
    protected void onExecute() {
        loadOnNowData();
    }

    public PutDataMapRequest getPutRequest() {
        return putRequest;
    }

    @Override
    public Object getResult(){ return getPutRequest();}

    /**
     * Each call replaces putRequest, so the last call wins. The TIME stamp makes each put differ
     * from the previous item at the same path, so a repeated request still shows as a change on
     * the watch. The list key is added only when the guide value is non-null. Channels that are
     * null or have no current program are skipped, so the list can be shorter than the matched
     * channels.
     */
    private void populateOnNowResponse(MvpObject2 whatsonnownext){
        //create the put request to get the response
        putRequest = PutDataMapRequest.create("/WEAR_ON_NOW_RESPONSE");
        DataMap map = putRequest.getDataMap();
        map.putLong("TIME", System.currentTimeMillis());

        if(whatsonnownext.getValue() != null) {
            ItemList<MvpOnNowNext.MvpOnNowNextChannel> nextChannels = ((MvpOnNowNext) whatsonnownext.getValue()).getMatchedChannels();
            // toffset is the local zone offset plus any daylight-saving offset, in milliseconds,
            // and is added to both published times. For example, a +1 hour zone in summer gives
            // 3600000 + 3600000 = 7200000, so a start of 0 becomes 7200000.
            int toffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
            ArrayList<DataMap> results = new ArrayList<>();
            for(int i = 0; i < nextChannels.size(); i++ ) {
                MvpOnNowNext.MvpOnNowNextChannel nextChannel = nextChannels.getItem(i);
                if (nextChannel != null) {
                    ProgramInfo p = nextChannel.getNowPlaying();
                    if (p != null) {
                        DataMap oParam = new DataMap();
                        oParam.putLong("startDateTime", p.getPublishedStart() + toffset);
                        oParam.putLong("endDateTime", p.getPublishedEnd() + toffset);
                        oParam.putString("channelId", p.getChannelId());
                        oParam.putString("title", p.getTitle());
                        oParam.putString("description", p.getShortDescription());

                        results.add(oParam);
                    }
                }
            }
            map.putDataMapArrayList("WEAR_ON_NOW_LIST_PARAM", results);
        }
    }

    @Override
    public void onResult(Task task, boolean isCache) {
        // On success the guide object should now hold a value, so loadOnNowData runs again and
        // takes its packing branch. Results from any other task type are ignored.
        if(task instanceof  WhatsOnNowTask && !task.hasError()){
            loadOnNowData();
        } else if (task instanceof  WhatsOnNowTask) {
            populateOnNowResponse(MvpObject2.getOrCreateCached(AppUtils.getConfigValue("EPG:WhatsOnNow-Next")));
            taskCompleted();
        }
    }
}
