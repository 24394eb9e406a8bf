/*
 * Parses a JSON "Levels" array into a list of Level objects, handing each element to
 * Level.readJson, which reads only a nested "Level" object inside that element.
 */
package com.solvodor.duview.gamification;

import com.solvodor.duview.model.JsonPersistable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LevelList implements JsonPersistable {

    ArrayList<Level> levels;

    @Override
    public void readJson(JSONObject obj, String substr) throws JSONException, InstantiationException, IllegalAccessException {
        // levels is created only here. With no "Levels" key it keeps its old value, which is null
        // on a new LevelList; with the key, each read replaces the list rather than appending.
        if(obj.has("Levels")){
            levels = new ArrayList<>();
            JSONArray levs = obj.getJSONArray("Levels");
            int count = levs.length();
            for(int i = 0; i < count; i++){
                Level l = new Level();
                JSONObject t = levs.getJSONObject(i);
                l.readJson(t, "");
                levels.add(l);
            }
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
