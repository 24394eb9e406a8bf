/*
 * Parses a JSON response's "Actions" array into a list of Action objects. ActionList.readJson
 * walks the array and hands each element to a fresh Action's readJson, which copies whichever
 * known keys are present.
 */
package com.solvodor.duview.gamification;

import com.solvodor.duview.model.JsonPersistable;
import com.solvodor.duview.utils.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionList implements JsonPersistable {

    /**
     * the actions read from the "Actions" array.
     */
    private ArrayList<ActionList.Action> actions;

    /**
     * An inner, not static, class, so each Action belongs to an ActionList instance; readJson
     * creates them with a plain new inside that instance.
     */
    public class Action implements JsonPersistable{
        private String action;
        private String actionDescription;
        private String name;
        private int points;
        private Date created;

        public void setAction(String action){
            this.action = action;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setActionDescription(String actionDescription) {
            this.actionDescription = actionDescription;
        }

        public void setPoints(int points) {
            this.points = points;
        }

        public void setCreated(Date created){
            this.created = created;
        }

        /**
         * Each key is optional. A missing key leaves the field at its previous value (null or 0
         * for a fresh Action), and a points_awarded value that getInt cannot read as a number
         * throws JSONException.
         */
        @Override
        public void readJson(JSONObject obj, String substr) throws JSONException, InstantiationException, IllegalAccessException {
            if(obj.has("action"))
                setAction(obj.getString("action"));

            if(obj.has("action_description"))
                setActionDescription(obj.getString("action_description"));

            if(obj.has("name"))
                setName(obj.getString("name"));

            if(obj.has("points_awarded"))
                setPoints(obj.getInt("points_awarded"));

            // The created value must follow the pattern yyyy-MM-dd HH:mm:ss for
            // AppUtils.parseDate.
            if(obj.has("created"))
                setCreated(AppUtils.parseDate(obj.getString("created"), "yyyy-MM-dd HH:mm:ss"));
        }

        @Override
        public void writeJson(JSONObject obj, String substr) throws JSONException, InstantiationException, IllegalAccessException {

        }

        @Override
        public String toJsonString() {
            return null;
        }
    }

    public ActionList(){
        actions = new ArrayList<>();
    }

    @Override
    public void readJson(JSONObject obj, String substr) throws JSONException, InstantiationException, IllegalAccessException {
        // Without an "Actions" key nothing changes. The list is never cleared, so reading two
        // responses of 3 and 2 actions leaves 5 entries. An element that is not a JSON object
        // makes getJSONObject throw, and the actions already added stay in the list.
        if(obj.has("Actions")) {
            JSONArray acts = obj.getJSONArray("Actions");
            int count = acts.length();
            Action action;
            for (int i = 0; i < count; i++) {
                JSONObject act = acts.getJSONObject(i);
                action = new Action();
                action.readJson(act, "");
                actions.add(action);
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
}
