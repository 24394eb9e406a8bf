/*
 * Reads a score, a current level and a flat list of award details from one JSON response. Score
 * and level are read only when Response is "OK", while award details come from the "details"
 * object whatever the Response. The nested Level parses its own wrapper key from the same
 * top-level object, and each AwardDetail parses one entry of a details array.
 */
package com.solvodor.duview.gamification;

import com.solvodor.duview.model.JsonPersistable;
import com.solvodor.duview.utils.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamificationProfile implements JsonPersistable {

    private int score;
    private Level level;
    private ArrayList<AwardDetail> awardDetails;

    public class AwardDetail implements JsonPersistable{
        private int points;
        private int counts;
        private String name;
        private int currentAwardable;
        private boolean deleted = false;

        public AwardDetail(){ }

        public int getPoints(){
            return points;
        }

        public void setPoints(int points){
            this.points = points;
        }

        public void setCounts(int counts){
            this.counts = counts;
        }

        public String getName(){
            return name;
        }

        public void setName(String name){
            this.name = name;
        }

        public int getCurrentAwardable(){
            return currentAwardable;
        }

        public void setCurrentAwardable(int pts){
            this.currentAwardable = pts;
        }

        public boolean isDeleted(){
            return deleted;
        }

        private void setDeleted(boolean deleted){ this.deleted = deleted; }

        /**
         * Keys are optional, and missing ones leave fields as they were. deleted becomes true only
         * for the exact string "yes", so "YES" and "no" both give false.
         */
        @Override
        public void readJson(JSONObject obj, String substr) throws JSONException, InstantiationException, IllegalAccessException {
            if(obj.has("points"))
                setPoints(obj.getInt("points"));

            if(obj.has("counts"))
                setCounts(obj.getInt("counts"));

            if(obj.has("name"))
                setName(obj.getString("name"));

            if(obj.has("current_awardable"))
                setCurrentAwardable(obj.getInt("current_awardable"));

            if(obj.has("deleted")){
                if((obj.getString("deleted")).equals("yes"))
                    setDeleted(true);
                else
                    setDeleted(false);
            }
        }

        @Override
        public void writeJson(JSONObject obj, String substr) throws JSONException, InstantiationException, IllegalAccessException {

        }

        @Override
        public String toJsonString() {
            return null;
        }
    }

    public GamificationProfile(){
        awardDetails = new ArrayList<>();
    }

    @Override
    public void readJson(JSONObject obj, String substr) throws JSONException, InstantiationException, IllegalAccessException {
        // A null object is logged and ignored, leaving score, level and details unchanged.
        if(obj == null){
            DebugLog.logDebug("GamificationProfile", "::fromJson null json object. Will return");
            return;
        }
        else if(obj.has("Response") && (obj.getString("Response")).equals("OK")) {
            DebugLog.logDebug("GamificationProfile", "::fromJson ok json and ok response. Will gather the info");
            if (obj.has("Score"))
                setScore(obj.getInt("Score"));

            // Every OK response replaces level with a new Level, even without a "Level" key. In
            // that case the new Level keeps its default fields: null names and 0 points.
            level = new Level();
            level.readJson(obj, substr);
        }
        else{
            DebugLog.logDebug("GamificationProfile", "::fromJson passed json object has no response param or the response is not ok");
        }

        // Runs even when Response is missing or not OK. The list is cleared and rebuilt from every
        // array under details, and the keys themselves are dropped: {"a":[x,y],"b":[z]} gives
        // three entries, in the order keys() yields them. A value that is not an array, or an
        // element that is not an object, throws JSONException after the clear and leaves a partly
        // filled list.
        if(obj.has("details")){
            awardDetails.clear();
            JSONObject det = obj.getJSONObject("details");
            Iterator<String> it = det.keys();
            while(it.hasNext()){
                JSONArray ent = det.getJSONArray(it.next());
                for(int i = 0; i < ent.length(); i++){
                    AwardDetail de = new AwardDetail();
                    de.readJson(ent.getJSONObject(i), "");
                    awardDetails.add(de);
                }
            }
        }
    }

    @Override
    public void writeJson(JSONObject obj, String substr) throws JSONException, InstantiationException, IllegalAccessException {

    }

    @Override
    public String toJsonString(){
        return null;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * Returns the field itself, so changes a caller makes show up here, and the next readJson that
     * has details clears them.
     */
    public ArrayList<AwardDetail> getAwardDetails() {
        return awardDetails;
    }
}
