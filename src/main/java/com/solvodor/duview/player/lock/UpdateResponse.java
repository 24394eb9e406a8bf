/*
 * Models the reply to a lock update, whose fields sit under an updateResponse object and are kept
 * in the inner LockPayload. readJson steps into updateResponse and passes that object to the
 * payload. writeJson builds the same nesting, so the two mirror each other. toJsonString wraps
 * writeJson and returns "{error}" on any exception.
 */
package com.solvodor.duview.player.lock;

import com.solvodor.duview.model.JsonPersistable;
import com.solvodor.duview.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateResponse implements JsonPersistable {

   // {"updateResponse":{"id":"...","sequenceToken":"...","encryptedLock":"..."}}

   public class LockPayload implements JsonPersistable {
      private String lockId;
      private String sequenceToken;
      private String encryptedLock;

      @Override
      public void readJson(JSONObject jobj, String extra) throws JSONException, InstantiationException, IllegalAccessException {
         this.lockId     = AppUtils.getString(jobj, "id");
         this.sequenceToken     = AppUtils.getString(jobj, "sequenceToken");
         this.encryptedLock     = AppUtils.getString(jobj, "encryptedLock");
      }

      @Override
      public void writeJson(JSONObject jobj, String extra) throws JSONException, InstantiationException, IllegalAccessException {
         AppUtils.putValue(jobj, "id",              this.lockId);
         AppUtils.putValue(jobj, "sequenceToken",   this.sequenceToken);
         AppUtils.putValue(jobj, "encryptedLock", this.encryptedLock);
      }

      @Override
      public String toJsonString() {
         return null;
      }

      public String getLockId() {
         return this.lockId;
      }

      public void setLockId(String lockId) {
         this.lockId = lockId;
      }

      public String getSequenceToken() {
         return this.sequenceToken;
      }

      public void setSequenceToken(String sequenceToken) {
         this.sequenceToken = sequenceToken;
      }

      public String getEncryptedLock() {
         return this.encryptedLock;
      }

      public void setEncryptedLock(String encryptedLock) {
         this.encryptedLock = encryptedLock;
      }

   }

   /**
    * Created eagerly, so getPayload never returns null and readJson fills this same instance in
    * place.
    */
   private LockPayload payload = new LockPayload();

   @Override
   public void readJson(JSONObject jobj, String extra) throws JSONException, InstantiationException, IllegalAccessException {
      // getJSONObject throws JSONException when updateResponse is absent, which leaves the payload
      // untouched.
      JSONObject responseObj = jobj.getJSONObject("updateResponse");
      this.payload.readJson(responseObj, null);
   }

   @Override
   public void writeJson(JSONObject jobj, String extra) throws JSONException, InstantiationException, IllegalAccessException {
      JSONObject responseObj = new JSONObject();
      jobj.put("updateResponse", responseObj);
      // The extra argument is passed along but LockPayload.writeJson does not read it.
      this.payload.writeJson(responseObj, "updateResponse");
   }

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

   /**
    * Returns the live payload, so values changed through its setters appear in later writeJson
    * output.
    */
   public LockPayload getPayload() {
      return payload;
   }

}
