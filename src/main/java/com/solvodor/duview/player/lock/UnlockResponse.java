/*
 * Maps the unlock reply, shaped like the sample below, which carries no data. readJson only needs
 * an unlockResponse object to be present, since getJSONObject throws JSONException if it is
 * missing. writeJson emits an empty one.
 */
package com.solvodor.duview.player.lock;

import com.solvodor.duview.model.JsonPersistable;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlockResponse  implements JsonPersistable {

   // {"unlockResponse":{}}

   @Override
   public void readJson(JSONObject jobj, String extra) throws JSONException, InstantiationException, IllegalAccessException {
      JSONObject unlockObj = jobj.getJSONObject("unlockResponse");
   }

   @Override
   public void writeJson(JSONObject jobj, String extra) throws JSONException, InstantiationException, IllegalAccessException {
      jobj.put("unlockResponse", new JSONObject());
   }

   /**
    * Returns "{error}" instead of throwing when serialisation fails.
    */
   @Override
   public String toJsonString() {
      JSONObject json = new JSONObject();

      try {
         writeJson(json, null);
         return json.toString();
      }catch(Exception e){
         return "{error}";
      }
   }
}
