/*
 * Loads one video by id: a GET to the configured base URL with a "byId" parameter, then the first
 * element of the response's "entries" array is parsed into a new Video and stored in the shared
 * MvpObject2 entry named by cacheKey. The request is built in the constructor and started in
 * onExecute; onResult handles the request result and then the parse result. getResult reads the
 * cache entry rather than a field, so it returns whatever is cached under the key.
 */
package com.solvodor.duview.task;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleMediaTask extends Task {
  private static final String logTag = SingleMediaTask.class.getSimpleName();
  private JsonParseTask entryTask;
  private Video videoItem;
  /**
   * Key of the shared cache entry that every store here and getResult use.
   */
  private String cacheKey = "";
  private String contextName = "SINGLE_MEDIA_CONTEXT";
  private BaseRequestTask requestTask;

  public SingleMediaTask(String mediaId, String cacheKey) {
    super();
    this.cacheKey = cacheKey;

    RequestParams requestParams;
    requestParams = new RequestParams("1.2", "cjson");
    requestParams.put("byId", mediaId);

    requestTask = new GetRequestTask(this, AppConfig.getInstance().getBaseUrl(), requestParams);
  }

  @Override
  public Object getResult() {
    // Yields null after an error body or an empty entry list, since both paths store null.
    return MvpObject2.getCached(cacheKey).getValue();
  }

  @Override
  protected void onExecute() {
    if(DEBUG) {
      DebugLog.logDebugValue(logTag, this, "onExecute");
    }
    runSubTask(requestTask);
  }

  @Override
  public void onResult(Task t, boolean isThumb) {
    if(!isThumb && !isCancelled()) {
      if(t == requestTask) {
        if(requestTask.hasError()) {
          fail(new HttpResponse(requestTask.getText()));
        } else if(requestTask.getText().contains("responseCode")) {
          videoItem = null;
          MvpObject2.getCached(cacheKey).setValue(videoItem);
          fail(new HttpResponse(requestTask.getText()));
        } else {
          videoItem = new Video();
          String entryJson = parseFirstEntry(requestTask.getText());
          // An empty string means no first entry could be read; the task then stores null and
          // finishes without failing.
          if(!entryJson.isEmpty()) {
            entryTask = new JsonParseTask(videoItem, entryJson);
            runSubTask(entryTask);
          } else {
            videoItem = null;
            MvpObject2.getCached(cacheKey).setValue(videoItem);
            finish();
          }
        }
      } else if(t == entryTask) {
        if(entryTask.hasError()) {
          // On a parse error the cache is left unchanged and the parse task's own failure task is
          // run instead.
          runSubTask(entryTask.getFailureTask());
        } else {
          // Stores videoItem, the object that was handed to the parse task.
          MvpObject2.getCached(cacheKey).setValue(videoItem);
          finish();
        }
      }
    }
  }

  private String parseFirstEntry(String json) {
    String result = "";

    try {
      JSONObject smilJSONObject = new JSONObject(json);
      // For {"entries":[{...},{...}]} this yields the text of the first object; a missing key, a
      // non-object body or an empty array throws JSONException, leaving "".
      result = smilJSONObject.getJSONArray("entries").get(0).toString();
    } catch (JSONException e) {
      ThrowableExtension.printStackTrace(e);
    }

    return result;
  }
}
