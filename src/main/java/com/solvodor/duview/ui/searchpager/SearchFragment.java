/*
 * Hosts the search screen: two tab buttons switch between a programs result list and a VOD result
 * list, both BaseSearchListView subclasses, while the activity's toolbar SearchView supplies the
 * text. Text changes are read into query and the fragment's state Bundle, then pushed to both
 * lists, which run their own searches, and the tab labels and toolbar title follow. The state
 * Bundle keeps the query, the active tab, each list's scroll position and which list owns a
 * pending parental-PIN request, and onCreateView rebuilds both lists from it. The SearchView may
 * not exist at creation, so its listeners are wired either in onCreateView or later in
 * onActivityAttached.
 */
package com.solvodor.duview.ui.searchpager;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.SearchConstants;

import java.util.Observable;

/**
 * This class is responsible for display on screen 2 search buttons( VOD, PROGRAMS ),
 * and below that is the list of programs/vod. They are switched when click occurs on one of the buttons.
 */
public class SearchFragment extends WatchNowFragment implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, android.widget.SearchView.OnCloseListener, android.widget.SearchView.OnQueryTextListener,
        MainActivity.MainActivityCallback {

    /**
     * Ordinals are stored in state under ACTIVE_SEARCH_KEY, so reordering the constants changes
     * how saved tabs are read back.
     */
    public enum SearchTab {
        PROG, VOD
    }

    public static String TAG = "SearchFragment";
    private VODSearchListViewFragment vodList;
    private ProgramsSearchListView programsList;
    private SearchTab currentTab;
    protected String query = "";
    /**
     * Read from FAV_STATE_BEFORE_SEARCH and passed to the programs list only.
     */
    protected boolean favoritesOnly = false;

    /**
     * Makes the first close with stored text clear the query instead of leaving; after one clear,
     * each later close collapses the view and goes back.
     */
    private boolean clearQueryFirst = true;

    protected SearchView searchView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

            if (loggingEnabled)
                DebugLog.logDebugValue(TAG, this, "onCreateView ");
            View res = inflateContent(R.layout.search_pager_fragment, container, inflater);
            getContentHolder().setOnClickListeners(this, new int[]{R.id.search_PROG_btn, R.id.search_VOD_btn});
            onUiPrepared();

            MainActivity app = getNavigator();

            searchView = app.getSearchView();

            // With a SearchView already present it is expanded, given the listeners and focus, and
            // the soft keyboard is shown right away.
            if (searchView != null) {
                searchView.onActionViewExpanded();
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                searchView.requestFocus();
                ((InputMethodManager) getActivity().getSystemService("input_method")).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                app.setCallback(this);  // we will get callback when activity be created
            }

            favoritesOnly = getState().getBoolean("FAV_STATE_BEFORE_SEARCH", false);
            query = getState().getString(SearchConstants.SearchKeys.SEARCH_TEXT_KEY, "");

            programsList = (ProgramsSearchListView) getContentHolder().findView(R.id.search_program_container);
            programsList.setSearchFragment(this);


            Bundle dataAA = new Bundle();
            dataAA.putInt("DATA_POSITION", 0);
            dataAA.putBoolean("DATA_FAVORITES", favoritesOnly);
            dataAA.putString("DATA_QUERY", query);
            // This second DATA_POSITION put replaces the 0 above, so the list starts from the
            // position saved by saveListPositions; the VOD bundle below follows the same pattern.
            dataAA.putInt("DATA_POSITION", getState().getInt("DATA_POSITION_PROG", 0));
            programsList.setData(dataAA);

            vodList = (VODSearchListViewFragment) getContentHolder().findView(R.id.search_VOD_container);
            vodList.setSearchFragment(this);

            Bundle data = new Bundle();
            data.putInt("DATA_POSITION", 0);
            data.putString("DATA_QUERY", query);
            data.putInt("DATA_POSITION", getState().getInt("DATA_POSITION_VOD", 0));

            vodList.setData(data);

            // Any stored value other than the PROG ordinal, including a missing one, selects VOD.
            int activeTab = getState().getInt(SearchConstants.SearchKeys.ACTIVE_SEARCH_KEY, SearchTab.VOD.ordinal());
            currentTab = (activeTab == SearchTab.PROG.ordinal()) ? SearchTab.PROG : SearchTab.VOD;

            if (currentTab == SearchTab.PROG)
                applyProgramsTab();
            else
                applyVodTab();

            // The query is pushed into the lists here only on a fresh creation with non-empty
            // text.
            if (savedInstanceState == null && (!query.equals(""))) {
                applyQuery();
                updateTitle();
            }

            // 1 = VOD list owns the parental pin request, 2 = programs list owns it
            int parentalOwner = getState().getInt("PARENTAL_OWNER");

            // getInt yields 0 when onSaveInstanceState never stored a value, which leaves the PIN
            // callback unchanged.
            if (parentalOwner == 1)
                ParentalControl.getInstance().setPinCallback(vodList);
            else if (parentalOwner == 2)
                ParentalControl.getInstance().setPinCallback(programsList);

            return res;
    }

    /**
     * AuthData is observed only between onStart and onStop; onDataChanged reruns the current query
     * when the changed object holds the current AuthData.
     */
    @Override
    public void onStart() {
        super.onStart();
        AuthData.loadCurrent().addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AuthData.loadCurrent().deleteObserver(this);
    }

    @Override
    protected void onDataChanged(Observable observable, Object arg) {
        if ((observable instanceof MvpObject2) && ((MvpObject2) observable).getValue() == AuthData.loadCurrent()) {
            applyQuery();
        } else
            super.onDataChanged(observable, arg);
    }

    @Override
    public void onDestroyView() {
        if (DebugLog.debugLogging)
            DebugLog.logDebug(TAG, "::onDestroyView ");
        hideMainSearch();
        super.onDestroyView();
    }

    /**
     * Both lists are released before the base class continues; an exception is printed, skips any
     * remaining release call in the try, and super.onReady still runs.
     */
    @Override
    public void onReady() {
        try {
            programsList.release();
            vodList.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onReady();
    }

    @Override
    public void onResult(final Task t, boolean cloneOrNull) {
        DebugLog.logDebug(TAG, "::onReturnFromTask with error" + t.hasError() + " and cancel " + cloneOrNull);
    }

    /**
     * Forwards the named result to the base fragment and then to both lists.
     */
    @Override
    public void onResult(String name, Bundle params) {
        super.onResult(name,params);
        programsList.onResult(name, params);
        vodList.onResult(name, params);
    }

    /**
     * Copies each list's last idle DATA_POSITION into state under per-tab keys, which onCreateView
     * reads back.
     */
    public void saveListPositions() {
        Bundle state = getState();
        state.putInt("DATA_POSITION_PROG", programsList.getData().getInt("DATA_POSITION", 0));
        state.putInt("DATA_POSITION_VOD", vodList.getData().getInt("DATA_POSITION", 0));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (DebugLog.debugLogging)
            DebugLog.logDebug(TAG, "::onSaveInstanceState ");
        Bundle state = getState();
        saveListPositions();
        // The VOD list wins when both lists are flagged; 0 means neither owns the PIN request.
        if (vodList.getData().getBoolean("PARENTAL_OWNER"))
            state.putInt("PARENTAL_OWNER", 1);
        else if (programsList.getData().getBoolean("PARENTAL_OWNER"))
            state.putInt("PARENTAL_OWNER", 2);
        else
            state.putInt("PARENTAL_OWNER", 0);

        super.onSaveInstanceState(outState);
    }

    /**
     * On tablets the given title is shown, other devices get the fixed text "NoTitle"; nothing
     * changes without an activity or while details are maximized.
     */
    public void setTitle(String title) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.getLifecycleHelper().hasMaximizedDetails()) {
            if (MainApp.isTablet())
                activity.setToolbarTitle(title);
            else
                activity.setToolbarTitle("NoTitle");
        } else
            DebugLog.logDebug("MvpFragment", "::setTitle will not set title because there is no activity attached or there are some details maximized");
    }

    /**
     * Acts only while attached and with a non-empty query; count -1 shows as "...", and a count of
     * 7 VOD results reads as the VOD label followed by "(7)".
     */
    public void updateTabCount(SearchTab tab, int count) {
        if (isAdded() && (!query.equals(""))) {
            String countString = "" + count;
            if (count == -1) {
                countString = "...";
            }
            if (tab == SearchTab.VOD) {
                String vodTitle = getResources().getString(R.string.search_VOD_btn) + "(" + countString + ")";
                getContentHolder().setText2(R.id.search_VOD_btn, vodTitle);
            } else if (tab == SearchTab.PROG) {
                String programTitle = getResources().getString(R.string.search_PROG_btn) + "(" + countString + ")";
                getContentHolder().setText2(R.id.search_PROG_btn, programTitle);
            }
        }
    }

    /**
     * Details open only if the search view has actually lost focus after clearFocus.
     */
    public void openSearchResult(int type, Bundle data) {
        if (searchView.hasFocus())
            searchView.clearFocus();

        if (!searchView.hasFocus()) {
            hideMainSearch();
            ((MainActivity) getActivity()).getLifecycleHelper().openDetailsOfType(data, type);
        }
    }

    /**
     * Without a SearchView the last stored query is returned unchanged.
     */
    public String readQuery() {
        if (searchView != null) {
            query = searchView.getQuery().toString();
            getState().putString(SearchConstants.SearchKeys.SEARCH_TEXT_KEY, query);
        }
        return query;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.search_PROG_btn:
                showProgramsTab();
                break;
            case R.id.search_VOD_btn:
                showVodTab();
                break;
        }
    }

    public void hideMainSearch() {
        getNavigator().hideKeyboard();
    }

    /**
     * The guard skips reapplying the tab that is already shown.
     */
    private void showProgramsTab() {
        if (currentTab != SearchTab.PROG) {
            currentTab = SearchTab.PROG;
            applyProgramsTab();

        }
    }

    /**
     * INVISIBLE keeps the hidden container laid out; the selected button gets the primary
     * background, the other the dark one, and the tab ordinal is saved to state.
     */
    private void applyProgramsTab() {
        getContentHolder().setVisibility(R.id.search_program_container, View.VISIBLE);

        getContentHolder().setVisibility(R.id.search_VOD_container, View.INVISIBLE);

        getContentHolder().setBackgroundResource(R.id.search_PROG_btn, R.drawable.button_style_color_primary_90);

        getContentHolder().setBackgroundResource(R.id.search_VOD_btn, R.drawable.button_style_color_primary_dark_90);

        getState().putInt(SearchConstants.SearchKeys.ACTIVE_SEARCH_KEY, SearchTab.PROG.ordinal());
    }

    private void showVodTab() {
        if (currentTab != SearchTab.VOD) {
            currentTab = SearchTab.VOD;
            applyVodTab();
        }
    }

    private void applyVodTab() {
        getContentHolder().setVisibility(R.id.search_program_container, View.INVISIBLE);
        getContentHolder().setVisibility(R.id.search_VOD_container, View.VISIBLE);
        getContentHolder().setBackgroundResource(R.id.search_PROG_btn, R.drawable.button_style_color_primary_dark_90);
        getContentHolder().setBackgroundResource(R.id.search_VOD_btn, R.drawable.button_style_color_primary_90);

        getState().putInt(SearchConstants.SearchKeys.ACTIVE_SEARCH_KEY, SearchTab.VOD.ordinal());

    }


    /**
     * The lists only hide the keyboard on submit, since searching happens on text change.
     * Returning false leaves the SearchView's default submit handling in place.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (getActivity() != null) {
            programsList.onQuerySubmit(query);
            vodList.onQuerySubmit(query);

            searchView.isIconfiedByDefault();
            searchView.clearFocus();

        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The null checks matter because onCreateView sets this listener on the SearchView before
        // it looks up the two lists.
        if (getActivity() != null && vodList != null && programsList != null) {
            readQuery();
            applyQuery();
            updateTitle();
        }
        return false;
    }

    /**
     * Example: with "abc" stored, the first close empties the text and drops focus, and the next
     * close collapses the view and goes back; with empty text the first close already goes back.
     * Returning true consumes the close event.
     */
    @Override
    public boolean onClose() {
        MainActivity activity = getNavigator();
        if (clearQueryFirst) {
            String currentTextD = getState().getString(SearchConstants.SearchKeys.SEARCH_TEXT_KEY, "");

            if (!currentTextD.isEmpty()) {
                getState().putString(SearchConstants.SearchKeys.SEARCH_TEXT_KEY, "");
                searchView.setQuery("", false);
                searchView.clearFocus();
                clearQueryFirst = false;
            } else {
                searchView.onActionViewCollapsed();
                activity.onBackPressed();
            }
        } else {
            searchView.onActionViewCollapsed();
            activity.onBackPressed();
        }

        return true;
    }

    /**
     * An empty query makes each list hide itself; any other query starts a search in both.
     */
    private void applyQuery() {
        programsList.onQueryChanged(query);
        vodList.onQueryChanged(query);
    }

    /**
     * An empty query restores the plain tab labels, dropping any counts, together with the default
     * title.
     */
    private void updateTitle() {
        if (query.equals("")) {
            setDefaultTitle();
        } else {
            setQueryTitle();
        }
    }

    private void setQueryTitle() {
        if (!query.isEmpty()) {
            setTitle(getResources().getString(R.string.search_pager_title_with_query) + " '" + query + "'");
        } else {
            setTitle(getResources().getString(R.string.search_pager_title));
        }
    }

    private void setDefaultTitle() {
        getContentHolder().setText2(R.id.search_VOD_btn, getResources().getString(R.string.search_VOD_btn));
        getContentHolder().setText2(R.id.search_PROG_btn, getResources().getString(R.string.search_PROG_btn));

        setTitle(getResources().getString(R.string.search_pager_title));
    }

    /**
     * Repeats the listener wiring from onCreateView without focusing; a stored query is set again
     * with submit true, so onQueryTextSubmit runs as well.
     */
    @Override
    public void onActivityAttached(MainActivity activity) {

        searchView = activity.getSearchView();

        if (searchView != null) {
            searchView.onActionViewExpanded();
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
            if (!query.equals(""))
                searchView.setQuery(query, true);
        }


    }


    /**
     * Clears the view's text with a submit and empties the stored query.
     */
    @Override
    public void onSearchReset() {
        if (searchView != null) {
            searchView.setQuery("", true);
            getState().putString(SearchConstants.SearchKeys.SEARCH_TEXT_KEY, "");
        }
    }

    /**
     * Skipped without an activity or while details are maximized; otherwise it clears the
     * activity's details and shows search, content, the default title and the TV filter.
     */
    @Override
    public void onUiPrepared() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.getLifecycleHelper().hasMaximizedDetails()) {

            activity.clearDetails();
            activity.setSearchVisible(true);
            activity.showContentView();
            setTitle(getResources().getString(R.string.search_pager_title));
            activity.setTvFilterVisible(true);
        }
    }

    /**
     * Forwards to the base fragment, then to both lists.
     */
    @Override
    public void onMinimizedChanged(boolean val) {
        super.onMinimizedChanged(val);
        vodList.onMinimizedChanged(val);
        programsList.onMinimizedChanged(val);
    }

    /**
     * Forwards to the base fragment, then to both lists.
     */
    @Override
    public void onDetailsClosed(MvpFragment f) {
        super.onDetailsClosed(f);
        vodList.onDetailsClosed(f);
        programsList.onDetailsClosed(f);
    }
}
