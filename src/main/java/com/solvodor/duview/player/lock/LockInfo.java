/*
 * Holds one concurrency lock: a heartbeat interval, update and unlock URLs, lock id, client id,
 * sequence token and an encoded lock string. SmilParser fills most of these through the setters
 * from SMIL meta attributes. readJson and writeJson move the same seven fields to and from a
 * JSONObject under the same keys, which lets a lock be stored and restored. toJsonString wraps
 * writeJson for logging or persistence.
 */
package com.solvodor.duview.player.lock;

import com.solvodor.duview.model.JsonPersistable;
import com.solvodor.duview.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LockInfo implements JsonPersistable {
   private int heartbeat;
   private String updateUrl;
   private String unlockUrl;
   private String lockId;
   private String clientId;
   private String sequenceToken;
   private String lockEncr;

   /**
    * Parses the text with Integer.parseInt, so "30" stores 30, while a null, empty or non-numeric
    * value throws NumberFormatException and keeps the previous heartbeat.
    */
   public void setHeartbeat(String heartbeat) {
      this.heartbeat = Integer.parseInt(heartbeat);
   }

   public int getHeartbeat() {
      return this.heartbeat;
   }

   public void setUpdateUrl(String updateUrl) {
      this.updateUrl = updateUrl;
   }

   public String getUpdateUrl() {
      return this.updateUrl;
   }

   public void setUnlockUrl(String unlockUrl) {
      this.unlockUrl = unlockUrl;
   }

   public String getUnlockUrl() {
      return this.unlockUrl;
   }

   public void setLockId(String lockId) {
      this.lockId = lockId;
   }

   public String getLockId() {
      return this.lockId;
   }

   public void setClientId(String clientId) {
      this.clientId = clientId;
   }

   public String getClientId() {
      return this.clientId;
   }

   public void setSequenceToken(String sequenceToken) {
      this.sequenceToken = sequenceToken;
   }

   public String getSequenceToken() {
      return this.sequenceToken;
   }

   public void setLockEncr(String lockEncr) {
      this.lockEncr = lockEncr;
   }

   public String getLockEncr() {
      return this.lockEncr;
   }

   /**
    * Appends one labelled line per field after Object's default identity string; unlockUrl and
    * clientId are not part of the output.
    */
   public String toString() {
      String retVal = "" + super.toString();
      retVal = retVal + "\nheartBeat: " + this.heartbeat;
      retVal = retVal + "\nupdateURL: " + this.updateUrl;
      retVal = retVal + "\nid: " + this.lockId;
      retVal = retVal + "\nsequenceToken: " + this.sequenceToken;
      retVal = retVal + "\nlockEncr: " + this.lockEncr;
      return retVal;
   }

   /**
    * Overwrites all seven fields from the given object and ignores the extra argument; the key
    * names match those that writeJson uses.
    */
   public void readJson(JSONObject jobj, String extra) throws JSONException, InstantiationException, IllegalAccessException {
      this.heartbeat = AppUtils.getInt(jobj, "heartbeatSeconds");
      this.updateUrl = AppUtils.getString(jobj, "updateURL");
      this.unlockUrl = AppUtils.getString(jobj, "unlockURL");
      this.lockId = AppUtils.getString(jobj, "id");
      this.sequenceToken = AppUtils.getString(jobj, "sequenceToken");
      this.lockEncr = AppUtils.getString(jobj, "lockEncr");
      this.clientId = AppUtils.getString(jobj, "clientId");
   }

   public void writeJson(JSONObject jobj, String extra) throws JSONException, InstantiationException, IllegalAccessException {
      AppUtils.putValue(jobj, "heartbeatSeconds", this.heartbeat);
      AppUtils.putValue(jobj, "updateURL", this.updateUrl);
      AppUtils.putValue(jobj, "unlockURL", this.unlockUrl);
      AppUtils.putValue(jobj, "id", this.lockId);
      AppUtils.putValue(jobj, "sequenceToken", this.sequenceToken);
      AppUtils.putValue(jobj, "lockEncr", this.lockEncr);
      AppUtils.putValue(jobj, "clientId", this.clientId);
   }

   /**
    * Serialises through writeJson into a fresh object; any exception is caught and the literal
    * "{error}" is returned, so callers always get a string.
    */
   public String toJsonString() {
      JSONObject json = new JSONObject();

      try {
         this.writeJson(json, (String)null);
         return json.toString();
      } catch (Exception e) {
         return "{error}";
      }
   }
}
