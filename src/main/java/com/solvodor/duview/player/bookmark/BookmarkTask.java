/*
 * Builds and runs bookmark web requests (refresh, list, get, save, remove and remove-all), each
 * one as a GetRequestTask sub-task. Each public request method records a RequestType, stores its
 * request in pendingTask and calls execute; onExecute runs that sub-task and onResult dispatches
 * on the recorded type. For refresh, list and get, a successful response is parsed by a
 * JsonParseTask through the shared JsonResponseParser, and a second onResult, from that parse
 * task, finishes the request, with refresh and list first storing their value in the MvpObject2
 * callback. Save, remove and remove-all end on the request response alone. pendingTask and
 * requestType are overwritten on each call, so one instance carries one request at a time.
 */
package com.solvodor.duview.player.bookmark;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.task.BaseRequestTask;
import com.solvodor.duview.task.GetRequestTask;
import com.solvodor.duview.task.JsonParseTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkTask extends Task
{
    private static String TAG = BookmarkTask.class.getSimpleName();
    /**
     * The media URL or id passed to fetch, save or remove; subclasses can read it through
     * getBookmarkUrl.
     */
    private String bookmarkUrl = "";
    private RequestType requestType;
    private JsonResponseParser responseParser;
    /**
     * The parse sub-task; the handlers tell it apart from pendingTask by reference identity.
     */
    private JsonParseTask responseTask;
    private Task pendingTask;
    /**
     * Refresh and list responses write their value here, so those two requests need a non-null
     * callback.
     */
    private MvpObject2 callback;
    /**
     * The full URL including the query string, built by fetch, save and remove; it falls back to
     * the bare end point when the query string cannot be built.
     */
    public String requestUrl = "";

    public BookmarkTask(ResultListener listener, MvpObject2 callback)
    {
        super(listener);
        this.callback = callback;
        // One parser per task, shared by every parse sub-task that this task runs.
        responseParser = new JsonResponseParser(this);
    }

    /**
     * Gives subclasses the parser that holds the data from the most recent parse sub-task.
     */
    protected JsonResponseParser getResponseParser()
    {
        return responseParser;
    }

    protected String getBookmarkUrl()
    {
        return bookmarkUrl;
    }

    /**
     * Requests entries by a fixed context; the parsed current id is stored in the callback.
     */
    public void refreshBookmark() {
        if(DebugLog.debugLogging) DebugLog.logDebug(TAG, "::executeRefreshBookmark");
        setRequestType(RequestType.REFRESH);
        String url = AppConfig.getInstance().getBookmarkRefreshUrl();
        RequestParams params = new RequestParams();
        params.put("schema", "1.0");
        params.put("form", "json");
        params.put("fields", "id,context,description,title,updated");
        params.put("account", AppConfig.getInstance().getAccountId());
        params.put("token", AuthData.loadCurrent().getToken());
        params.put("byContext", "AlcatelLucent_bookmarks");
        pendingTask = new GetRequestTask(this, url, params);
        execute();
    }

    /**
     * requests a list of ids for bookmarks for this media
     */
    public void fetchBookmarkList()
    {
        // Filtered by the user list id from BookmarkManager. The parsed list of ids goes to the
        // callback, or an empty list if the request fails.
        if(DebugLog.debugLogging) DebugLog.logDebug(TAG, "::executeGetBookmarkList");
        setRequestType(RequestType.GET_LIST);
        String url = AppConfig.getInstance().getBookmarkBaseUrl();
        String listId = BookmarkManager.INSTANCE.getUserListId();
        RequestParams params = new RequestParams("1.0", "json");
        params.put("fields", "aboutId,id,context,_title,description,updated");
        params.put("account", AppConfig.getInstance().getAccountId());
        params.put("byUserListId", listId);
        params.put("token", AuthData.loadCurrent().getToken());
        pendingTask = new GetRequestTask(this, url, params);
        execute();
    }

    /**
     * fetches the bookmarks of the given media
     * @param bookmarkId
     */
    public void fetchBookmark(String bookmarkId)
    {
        if(DebugLog.debugLogging) DebugLog.logDebug(TAG, "::executeGetBookmark");
        setRequestType(RequestType.GET);
        bookmarkUrl = bookmarkId;
        String url = AppConfig.getInstance().getBookmarkBaseUrl();
        RequestParams params = new RequestParams();
        params.put("schema", "1.0");
        params.put("form", "json");
        params.put("fields", "id,aboutId,index,description,title,updated");
        params.put("account", AppConfig.getInstance().getAccountId());
        params.put("token", AuthData.loadCurrent().getToken());
        // Only the text after the last slash is kept. For example, "a/b/123" gives lastIndex 3 and
        // the suffix "123", while an id with no slash gives -1, so the whole string is used.
        int lastIndex = bookmarkId.lastIndexOf("/");
        String urlId = "urn:theplatform:pdk:media:" + bookmarkId.substring(lastIndex + 1);
        params.put("byAboutId", urlId);
        // Uses an empty list id when nothing is cached under this key.
        String listId = MvpObject2.getCached("BOOKMARK_USER_LIST_MVPOBJECT_ID") == null? "" : (String)MvpObject2.getCached("BOOKMARK_USER_LIST_MVPOBJECT_ID").getValue();

        params.put("byUserListId", listId);
        try
        {
            // The full URL is kept only in requestUrl; the sub-task receives url and params
            // separately.
            this.requestUrl = url + params.toQueryString();

        } catch (Exception e)
        {
            this.requestUrl = url;
            ThrowableExtension.printStackTrace(e);
        }

        pendingTask = new GetRequestTask(this, url, params);
        execute();
    }

    /**
     * saved the given value as a bookmark for the media id
     * @param bookmarkUrl
     * @param position
     */
    public void saveBookmark(String bookmarkUrl, int position)
    {
        if(DebugLog.debugLogging) DebugLog.logDebug(TAG, "::executeSetBookmark");
        setRequestType(RequestType.SET);
        this.bookmarkUrl = bookmarkUrl;
        String url = AppConfig.getInstance().getBookmarkBaseUrl();
        RequestParams params = new RequestParams();
        params.put("schema", "1.0");
        params.put("form", "json");
        params.put("method", "post");
        params.put("account", AppConfig.getInstance().getAccountId());
        params.put("token", AuthData.loadCurrent().getToken());
        // The position is sent as the _title text, so 95 becomes "95".
        params.put("_title", "" + position);
        int lastIndex = bookmarkUrl.lastIndexOf("/");
        String urlId = "urn:theplatform:pdk:media:" + bookmarkUrl.substring(lastIndex + 1);
        params.put("_aboutId", urlId);
        String listId = (String)MvpObject2.getOrCreateCached("BOOKMARK_USER_LIST_MVPOBJECT_ID").getValue();
        params.put("_userListId", listId);
        try
        {
            this.requestUrl = url + params.toQueryString();

        } catch (UnsupportedEncodingException e)
        {
            this.requestUrl = url;
            ThrowableExtension.printStackTrace(e);
        }
        pendingTask = new GetRequestTask(this, url, params);
        execute();
    }

    /**
     * removes the bookmark at the end point
     * @param bookmarkUrl
     * @param endPoint
     */
    public void removeBookmark(String bookmarkUrl, String endPoint)
    {
        if(DebugLog.debugLogging) DebugLog.logDebug(TAG, "::executeDeleteBookmark");
        setRequestType(RequestType.DELETE);
        this.bookmarkUrl = bookmarkUrl;
        // Sent to the given end point rather than to the configured base URL.
        String url = endPoint;
        RequestParams params = new RequestParams();
        params.put("schema", "1.0");
        params.put("form", "json");
        params.put("method", "delete");
        params.put("account", AppConfig.getInstance().getAccountId());
        params.put("token", AuthData.loadCurrent().getToken());
        int lastIndex = bookmarkUrl.lastIndexOf("/");
        String urlId = "urn:theplatform:pdk:media:" + bookmarkUrl.substring(lastIndex + 1);
        params.put("_aboutId", urlId);
        String listId = MvpObject2.getCached("BOOKMARK_USER_LIST_MVPOBJECT_ID") == null? "" : (String)MvpObject2.getCached("BOOKMARK_USER_LIST_MVPOBJECT_ID").getValue();
        params.put("_userListId", listId);
        try
        {
            this.requestUrl = url + params.toQueryString();

        } catch (UnsupportedEncodingException e)
        {
            this.requestUrl = url;
            ThrowableExtension.printStackTrace(e);
        }

        // the request url carries the token, so only the end point is logged
        DebugLog.logDebug(TAG,"::executeDeleteBookmark the URL="+url);
        pendingTask = new GetRequestTask(this, url, params);

        execute();
    }
    /**
     * Sends only schema, form and token to the delete-all URL, with no media or list filter.
     */
    public void deleteAllBookmarks()
    {
        setRequestType(RequestType.DELETE_ALL);
        String token = AuthData.loadCurrent().getToken();
        String url = AppConfig.getInstance().getDeleteAllUrl();
        RequestParams params = new RequestParams();
        params.put("schema", "1.0");
        params.put("form", "json");
        params.put("token", token);
        pendingTask = new GetRequestTask(this, url, params);
        execute();
    }
    public RequestType getRequestType()
    {
        return requestType;
    }


    protected void setRequestType(RequestType requestType)
    {
        this.requestType = requestType;
    }

    @Override
    protected void onExecute()
    {
        if(debugEnabled) DebugLog.logDebugValue(TAG, this, "onExecute");
        // Runs the request stored by the most recent public request method.
        runSubTask(pendingTask);
    }

    @Override
    public void onResult(Task task, boolean cancelled)
    {
        if(DebugLog.debugLogging) DebugLog.logDebug(TAG, "::onReturnFromTask");
        // Called once for the request sub-task and, where one is run, once more for the parse
        // sub-task. When cancelled is true, every handler returns without finishing or failing.
        switch (getRequestType())
        {
            case GET_LIST:
                processGetListResponse(task, cancelled);
                break;
            case REFRESH:
                processRefreshResponse(task, cancelled);
                break;
            case GET:
                processGetResponse(task, cancelled);
                break;

            case SET:
                processSetResponse(task, cancelled);
                break;

            case DELETE:
                processDeleteResponse(task, cancelled);
                break;
            case DELETE_ALL:
                processDeleteAllResponse(task, cancelled);
                break;
                default:
                break;
        }
    }

    /**
     * processes responses to refresh request
     * @param task the subTask
     * @param cancelled whether this task was cancelled
     */
    private void processRefreshResponse(Task task, boolean cancelled)
    {
        if(DebugLog.debugLogging) DebugLog.logDebug(TAG, "::processRefreshResponse");
        if(!cancelled)
        {
            if(task.hasError())
            {
                // failed
                fail(task.getError());
                return;
            }
            // After an error, the task has already failed, so the code below is not reached.
            if(task == pendingTask)
            {
                // parse the json
                responseTask = new JsonParseTask(responseParser, ((BaseRequestTask)task).getText());
                runSubTask(responseTask);
            }
            else if(task == responseTask)
            {
                // The parse result is cast back to JsonResponseParser, and its current id is
                // stored.
                callback.setValue((Object) ((JsonResponseParser)responseTask.getResult()).getCurrentId() );
                finish();
            }
        }
    }

    /**
     * processes responses to get list request
     * @param task the subTask
     * @param cancelled whether this task was cancelled
     */
    private void processGetListResponse(Task task, boolean cancelled)
    {
        if(DebugLog.debugLogging) DebugLog.logDebug(TAG, "::processGetListResponse");
        if(!cancelled)
        {
            if(task.hasError())
            {
                // failed
                ArrayList<String> list = new ArrayList<>();
                // The callback is given an empty list before the failure is reported.
                callback.setValue(list);
                fail(task.getError());
            }
            else if(task == pendingTask)
            {
                // parse the json
                responseTask = new JsonParseTask(responseParser, ((BaseRequestTask)task).getText());
                runSubTask(responseTask);
            }
            else if(task == responseTask)
            {
                ArrayList<String> existingIds = ((JsonResponseParser)responseTask.getResult()).getIds();
                callback.setValue(existingIds);
                finish();
            }
        }
    }
    /**
     * processes responses to get request
     * @param task the subTask
     * @param cancelled whether this task was cancelled
     */
    private void processGetResponse(Task task, boolean cancelled)
    {
        if(DebugLog.debugLogging) DebugLog.logDebug(TAG, "::processGetResponse");
        if(!cancelled)
        {
            if(task.hasError())
            {
                // failed
                fail(task.getError());
            }
            else if(task == pendingTask)
            {
                // parse the json
                responseTask = new JsonParseTask(responseParser, ((BaseRequestTask)task).getText());
                runSubTask(responseTask);
            }
            else if(task == responseTask)
            {
                // Nothing is copied out here; the parsed data stays in responseParser, where
                // getResponseParser can reach it.
                finish();
            }
        }
    }

    /**
     * processes responses to saveBookmark request
     * @param task
     * @param cancelled
     */
    private void processSetResponse(Task task, boolean cancelled)
    {
        if(DebugLog.debugLogging) DebugLog.logDebug(TAG, "::processSetResponse");
        if(!cancelled)
        {
            if(task.hasError())
            {
                // failed
                DebugLog.logDebug(TAG,"::processSetResponse error on task:"+task.getErrorMessage());
            }
            // Finishes even after an error, which is only logged.
            finish();
        }
    }

    /**
     * processes responses to deleteBookmark request
     * @param task the subTask
     * @param cancelled whether this task was cancelled
     */
    private void processDeleteResponse(Task task, boolean cancelled)
    {
        if(DebugLog.debugLogging) DebugLog.logDebug(TAG, "::processDeleteResponse");
        if(!cancelled)
        {
            if(task.hasError())
            {
                // failed
                DebugLog.logDebug(TAG,"::processDeleteResponse error on task:"+task.getErrorMessage());
                fail(task.getError());
                return;
            }
            // Logs the raw response body before finishing.
            DebugLog.logDebug(TAG,"::processDeleteResponse server response: "+((BaseRequestTask)task).getText());
            finish();
        }
    }
    private void processDeleteAllResponse(Task task, boolean cancelled)
    {
        if(DebugLog.debugLogging) DebugLog.logDebug(TAG, "::processDeleteResponse");
        if(!cancelled)
        {
            if(task.hasError())
            {
                // failed
                DebugLog.logDebug(TAG,"::processDeleteResponse error on task:"+task.getErrorMessage());
                fail(task.getError());
                return;
            }
            try {
                JSONObject bmObject = new JSONObject (((BaseRequestTask)task).getText());
                // Finishes only when the JSON has a top-level Response key. Other valid JSON leads
                // to neither finish nor fail, while text that cannot be parsed still finishes.
                if (bmObject.has("Response"))
                    finish();
            }
            catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                finish();
            }
        }

    }

    /**
     * Chooses which process method onResult hands a sub-task result to.
     */
    public enum RequestType
    {
        REFRESH,
        GET_LIST,
        GET,
        SET,
        DELETE,
        DELETE_ALL,
        UPDATE
    }
}
