/*
 * Fetches a JSON list of entries into the value held by cacheManager, using a stored file copy
 * while it is fresh enough and otherwise requesting it over HTTP and saving the new text.
 * onExecute starts either a file read or a GET request, and onResult routes each finished subtask,
 * by reference, to a handler that starts the next subtask or finishes. The stored-copy path is:
 * read the file, parse its "entries", then refresh from the network if it is too old or
 * unparsable. The network path is: GET, parse "entries", write changed non-empty text to storage,
 * then publish the parsed result.
 */
package com.solvodor.duview.task;

import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.JsonPersistable;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.utils.DebugLog;

import java.util.Date;

public class CacheRequestTask extends Task {
  private RequestParams requestParams;
  private String requestUrl;
  private JsonParseTask entriesTask;
  private JsonParseTask refreshTask;
  private PutDataToStorageTask storeTask;
  private BaseRequestTask networkTask;
  /**
   * Freshness limit for the stored copy, in milliseconds; a negative value skips the file read
   * entirely, leaving cacheReadTask null.
   */
  private long maxAgeMillis = -1;
  private FileLoadTask cacheReadTask;
  private MvpObject2 cacheManager;

  public CacheRequestTask(ResultListener listener, MvpObject2 cacheManager, long maxAgeMillis, String requestUrl, RequestParams params) {
    super(listener);
    this.maxAgeMillis = maxAgeMillis;
    this.requestUrl = requestUrl;
    this.requestParams = params;
    this.cacheManager = cacheManager;
  }

  @Override
  protected void onExecute() {
    if(DEBUG) {
      DebugLog.logDebugValue("TaskReqCache", this, "onExecute");
    }
    // a negative max age skips the stored copy and goes straight to the network
    if(maxAgeMillis >= 0) {
      // The file is keyed by the cache manager's name, the same name the store step writes to.
      cacheReadTask = new FileLoadTask(cacheManager.getName(), PayloadType.String);
      runSubTask(cacheReadTask);
    } else {
      networkTask = new GetRequestTask(requestUrl, requestParams);
      runSubTask(networkTask);
    }
  }

  @Override
  public void onResult(Task t, boolean isThumb) {
    super.onResult(t, isThumb);
    if(DEBUG) {
      DebugLog.logDebugValue("TaskReqCache", this, "onReturnFromTask");
    }
    super.onResult(t, isThumb);

    // Thumb results and anything arriving after cancellation are ignored; a subtask not held in
    // one of these fields matches no branch and so does nothing here.
    if(!isThumb && !isCancelled()) {
      if(t == networkTask) {
        parseNetworkResponse();
      } else if(t == entriesTask) {
        handleEntriesParsed();
      } else if(t == storeTask) {
        storeResultAndFinish();
      } else if(t == cacheReadTask) {
        handleCacheLookup();
      } else if(t == refreshTask) {
        handleRefreshCheck();
      }
    }
  }

  private void parseNetworkResponse() {
    if(networkTask.hasError()) {
      fail(new HttpResponse(networkTask.getText()));
    } else if(networkTask.getText().contains("responseCode")) {
      fail(new HttpResponse(networkTask.getText()));
    } else {
      entriesTask = new JsonParseTask((JsonPersistable)cacheManager.getValue(), networkTask.getText(), "entries");
      runSubTask(entriesTask);
    }
  }

  private void handleEntriesParsed() {
    if(entriesTask.hasError()) {
      runSubTask(entriesTask.getFailureTask());
    } else {
      String newData = ((JsonPersistable)entriesTask.getResult()).toJsonString();
      // When the freshly serialized entries equal the stored file text, the write is skipped; with
      // no file read (negative max age) the comparison is bypassed.
      if(cacheReadTask != null && newData.equals(cacheReadTask.getText())) {
        finish();
      } else if(newData.isEmpty() || newData.equals("{error}")) {
        finish();
      } else {
        storeTask = new PutDataToStorageTask(cacheManager.getName(), newData);
        runSubTask(storeTask);
      }
    }
  }

  private void storeResultAndFinish() {
    // The parsed value is published only once the write subtask has returned, so the file and the
    // in-memory value come from the same text.
    cacheManager.setValue(entriesTask.getResult());
    finish();
  }

  private void handleCacheLookup() {
    if(cacheReadTask.hasError()) {
      networkTask = new GetRequestTask(requestUrl, requestParams);
      runSubTask(networkTask);
    } else {
      String cacheData = cacheReadTask.getText();
      // An empty or null stored text counts as a miss and falls back to the network.
      if(cacheData != null && cacheData.length() > 0) {
        refreshTask = new JsonParseTask((JsonPersistable)cacheManager.getValue(), cacheData, "entries");
        runSubTask(refreshTask);
      } else {
        networkTask = new GetRequestTask(requestUrl, requestParams);
        runSubTask(networkTask);
      }
    }
  }

  private void handleRefreshCheck() {
    // Age comes from the file's last-modified time; with maxAgeMillis 60000 and a file written
    // 90000 ms ago, expired is true and a network refresh follows.
    boolean expired = (new Date().getTime() - cacheReadTask.getLastModified()) > maxAgeMillis;
    if(!refreshTask.hasError()) {
      // A parsable stored copy is installed even when it is expired, so the holder has data while
      // the refresh runs.
      cacheManager.setValue(refreshTask.getResult());
    } else {
      // An unparsable stored copy is treated as expired regardless of its age.
      expired = true;
    }

    if(expired) {
      networkTask = new GetRequestTask(requestUrl, requestParams);
      runSubTask(networkTask);
    } else {
      finish();
    }
  }
}
