/*
 * Sends a video's category tags, with an action word and the current user id, as a GET request to
 * the filter service. submitFilter builds the request, stores it as the pending subtask and calls
 * execute. onExecute runs it, and onResult clears it and finishes, so each submit carries a single
 * request.
 */
package com.solvodor.duview.analytics.filter;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ItemList;
import com.solvodor.duview.model.Tag;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.HttpRequestTask;
import com.solvodor.duview.task.PayloadType;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;

public class ContentFilterTask extends Task {

    private Task pendingRequest = null;

    public ContentFilterTask(ResultListener Listener) {
        super(Listener);
    }


    /**
     * addFilter and addFilterEntries both send the action "add"; they differ only in which video
     * the caller passes.
     */
    public void addFilter(Video content) {
        submitFilter(content, "add");
    }

    public void addFilterEntries(Video parentShow) {
        submitFilter(parentShow, "add");
    }


    @Override
    protected void onExecute() {

        // Nothing runs if execute is reached without a prepared request.
        if (pendingRequest != null) {
            runSubTask(pendingRequest);
        }
    }

    @Override
    public void onResult(Task subtask, boolean canceled) {

        super.onResult(subtask, canceled);
        // Cleared whatever the outcome; the subtask's error state is not inspected here.
        pendingRequest = null;

        finish();
    }


    /**
     * sends the video's category filters for the current user to the server
     */
    private void submitFilter(Video Video, String filterVal) {

        String userId = AuthData.loadCurrent().getUserId();
        // Returns quietly, without executing, when the video's filter is empty or the user has no
        // id.
        if (Video.getFilter().equals("") || userId == null || userId.isEmpty()) {
            return;
        }

        ItemList<Tag> tagList = Video.getCategories();

        int videoListCount = tagList.size();

        String categoryFilters = "";
        int filterIndex = 0;
        // Every tag except the last is written as name,scheme,label with a trailing ';', and the
        // last is appended after the loop, e.g. (a,s1,x) and (b,s2,y) give "a,s1,x;b,s2,y".
        for (; filterIndex < videoListCount - 1; filterIndex++) {
            Tag categories = tagList.get(filterIndex);
            categoryFilters += categories.getName() + ","
                    + categories.getScheme() + ","
                    + categories.getLabel() + ";";
        }

        Tag tag = tagList.get(filterIndex);
        categoryFilters += tag.getName() + "," + tag.getScheme() + "," + tag.getLabel();

        RequestParams params = new RequestParams();
        params.put("action", filterVal);
        params.put("filters", categoryFilters);
        params.put("userid", userId);

        // Stored before execute so onExecute finds it.
        pendingRequest = new HttpRequestTask("GET", AppConfig.getInstance().getFilterServiceUrl(), params, PayloadType.String);
        super.execute();
    }
}
