/*
 * Holds one level's number, names and point range, and exposes them under two sets of getter
 * names. readJson fills them from a nested "Level" object inside whatever JSON it is given:
 * GamificationProfile passes it the whole response, and LevelList passes each array element.
 */
package com.solvodor.duview.gamification;

import com.solvodor.duview.model.JsonPersistable;

import org.json.JSONException;
import org.json.JSONObject;

public class Level  implements JsonPersistable {

    private String name;

    private String subname;

    /**
     * ptsFrom and ptsTo come from pts_from and pts_to. getInt also accepts numeric strings, and
     * any other value makes it throw JSONException.
     */
    private int ptsFrom;

    private int ptsTo;

    private int level;

    /**
     * Set only from JSON: true for the exact string "yes", false for any other string, and false
     * by default.
     */
    private boolean deleted = false;

    @Override
    public void readJson(JSONObject obj, String substr) throws JSONException, InstantiationException, IllegalAccessException {
        // Without a "Level" key inside obj nothing is set, so every field keeps its previous
        // value; a fresh Level stays at null names and 0 numbers.
        if(obj.has("Level")){
            JSONObject levelObj = obj.getJSONObject("Level");
            if(levelObj.has("level"))
                setLevel(levelObj.getInt("level"));

            if(levelObj.has("pts_from"))
                setPtsFrom(levelObj.getInt("pts_from"));

            if(levelObj.has("pts_to"))
                setPtsTo(levelObj.getInt("pts_to"));

            if(levelObj.has("name"))
                setName(levelObj.getString("name"));

            if(levelObj.has("subname"))
                setSubname(levelObj.getString("subname"));

            if(levelObj.has("deleted")){
                if((levelObj.getString("deleted")).equals("yes"))
                    setDeleted(true);
                else
                    setDeleted(false);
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

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getSubname() {
        return subname;
    }

    public void setSubname(String subname) {
        this.subname = subname;
    }

    public int getPtsFrom(){
        return ptsFrom;
    }

    public void setPtsFrom(int pts){
        this.ptsFrom = pts;
    }

    public int getPtsTo() {
        return ptsTo;
    }

    public void setPtsTo(int pts){
        ptsTo = pts;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    // The names the level screens read the same fields under.
    public int getNumber() {
        return level;
    }

    public String getLevelName() {
        return name;
    }

    public String getStatus() {
        return subname;
    }

    /**
     * getMinPoints and getMaxPoints return pts_from and pts_to exactly as read from JSON.
     */
    public int getMinPoints() {
        return ptsFrom;
    }

    public int getMaxPoints() {
        return ptsTo;
    }

    private void setDeleted(boolean deleted){
        this.deleted = deleted;
    }
}
