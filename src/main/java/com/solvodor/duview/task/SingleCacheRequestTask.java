/*
 * Starts one HTTP GET from the inherited url and params after calling prepareRequest, keeping the
 * subtask in the inherited requestTask field.
 */
package com.solvodor.duview.task;

import com.solvodor.duview.utils.DebugLog;

public class SingleCacheRequestTask extends HttpTask {
  public SingleCacheRequestTask(ResultListener listener, Class modelClass, String requestUrl, RequestParams params) {
    super(listener, modelClass, requestUrl, params);
  }

  @Override
  protected void onExecute() {
    if(logEnabled) {
      DebugLog.logDebugValue("TaskSingleReqCache", this, "onExecute");
    }
    // Called before url and params are read, so whatever it sets on them goes into the request.
    prepareRequest();

    requestTask = new GetRequestTask(url, params);
    runSubTask(requestTask);
  }
}
