/*
 * Keeps per-media bookmark state and routes all bookmark network work through one ResultListener.
 * Public calls, most of them gated by SearchConstants.Flags.ENABLED, look up or create a
 * BookmarkObject in bookmarksByMedia under the TaggedLock. Every BookmarkTask built here gets this
 * manager as its listener, so replies reach onResult, which takes the same lock and dispatches on
 * the request type to the matching BookmarkObject or weakly held listener. The manager also
 * maintains the media id list held in the cached MvpObject2 "BOOKMARK_MEADIA_ID_LIST", notifying
 * its observers on each change. init must run before getUserListId can return anything but an
 * empty string.
 */
package com.solvodor.duview.player.bookmark;

import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.SearchConstants;
import com.solvodor.duview.utils.TaggedLock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public enum BookmarkManager implements ResultListener 
{
	/**
	 * The single shared instance, so all state below is process-wide.
	 */
	INSTANCE;
	private static final String TAG = BookmarkManager.class.getSimpleName();
	
	/**
	 * Set by init to the task that refreshes the user list.
	 */
	BookmarkTask currentTask;
	/**
	 * Keyed by media id. Reads and writes go through lock, including those made from onResult.
	 */
	private HashMap<String, BookmarkObject> bookmarksByMedia = new HashMap<String, BookmarkObject>();
	/**
	 * Cached object whose value, cast to String, is what getUserListId returns.
	 */
	private MvpObject2 listObject;
    /**
     * While above zero, fetchMediaIdList defers its request and removeBookmarkObject counts it
     * down. At zero, removeBookmarkObject runs the deferred fetch.
     */
    private int pendingTasks = 0; 
	/**
	 * Records a fetchMediaIdList call that was deferred because tasks were pending.
	 */
	private boolean refreshPending = false;
    private TaggedLock lock = new TaggedLock();

	/**
	 * Listeners are held weakly so this long-lived singleton does not keep their owners reachable;
	 * a cleared reference just skips the callback.
	 */
	private WeakReference<ResultListener> listener = new WeakReference<ResultListener>(null); 
	private WeakReference<ResultListener> allBookmarksListener = new WeakReference<ResultListener>(null);

    /**
     * One-shot listeners per media id, removed once their DELETE reply has been delivered.
     */
    private HashMap<String, WeakReference<ResultListener>> deleteListeners = new HashMap<String, WeakReference<ResultListener>>();
    


	BookmarkManager() 
	{
        if(DebugLog.debugLogging) DebugLog.logDebug("BookmarkManager", "::Constructor");
    }
		
	public String getUserListId() 
	{		
		if (!SearchConstants.Flags.ENABLED)
		{
			return "";
		}
		// Null until init has run with the feature enabled.
		if (listObject != null)
		{
			return (String) listObject.getValue();
		}
		else
		{
			return "";
		}
		
	}
	
	public void removeListener(String mediaId, BookmarkObject.BookmarkListener listener)
	{
		BookmarkObject bookmarkObj;
		// Only the map lookup is locked; the listener removal runs on the object after the lock is
		// released.
		lock.lock();
		try {
			bookmarkObj = bookmarksByMedia.get(mediaId);
		} finally {
			lock.unlock();
		}
		DebugLog.logDebug(TAG, "::removeMe will remove for mediaID:"+mediaId);

		if (bookmarkObj != null)
			bookmarkObj.removeBookmarkListener(listener);
		else
			DebugLog.logDebug(TAG, "::removeMe no bookmark defined for the mediaID:"+mediaId);
	}
	
	public void init() 
	{		
		if (SearchConstants.Flags.ENABLED)
		{
			listObject = MvpObject2.getOrCreateCached("BOOKMARK_USER_LIST_MVPOBJECT_ID");
			currentTask = new BookmarkTask(this, listObject);			
			currentTask.refreshBookmark();
		}
	}
	
	public void fetchMediaIdList(ResultListener listener) 
	{
		if (SearchConstants.Flags.ENABLED )
		{			
			// Replaces any earlier list listener, so only the most recent caller gets the GET_LIST
			// reply.
			this.listener = new WeakReference<ResultListener>(listener);												
			// While tasks are pending, the fetch is deferred; removeBookmarkObject starts it once
			// the count is back at zero.
			if(pendingTasks <= 0){
				MvpObject2 mediaObject = MvpObject2.getOrCreateCached("BOOKMARK_MEADIA_ID_LIST");
				BookmarkTask newtask = new BookmarkTask(this, mediaObject);
				newtask.fetchBookmarkList();
			}     
            else refreshPending = true;
		}
	}	
    
	public void getBookmark(String mediaId, BookmarkObject.BookmarkListener listener) 
	{					
		if (SearchConstants.Flags.ENABLED)
		{
			BookmarkObject bookmarkObj;	
			lock.lock();
            try {
                bookmarkObj = bookmarksByMedia.get(mediaId);
                if(bookmarkObj != null)
                {                     
                    bookmarkObj.getBookmark(listener);         
                }
                else
                {
                    // The first request for a media id creates and registers its BookmarkObject,
                    // so later set and delete calls find it.
                    bookmarkObj = new BookmarkObject(mediaId);
                    bookmarksByMedia.put(mediaId, bookmarkObj);
                    bookmarkObj.getBookmark(listener); 
                }
            }
            catch(Exception e){
                DebugLog.logDebug(TAG, "::getBookmark exception caught while getting bookmark");
            }finally{
                lock.unlock();
            }
            DebugLog.logDebug(TAG, "::getBookmark end " + mediaId);
		}
	}
	
	public void setBookmark(String mediaId, int position) 
	{		
		if (SearchConstants.Flags.ENABLED)
		{
			// Anonymous users should not be able set a bookmark
			if (AuthData.loadCurrent().getAnonymous())
				DebugLog.logDebug(TAG, "::setBookmark will not set a bookmark due to anonymous login");
			else {
                DebugLog.logDebug(TAG, "::setBookmark locking");
                lock.lock();
				try {
                    BookmarkObject bookmarkObj = bookmarksByMedia.get(mediaId);
                    if (bookmarkObj != null) {
                        bookmarkObj.setBookmark(position);
                    } else {
                        bookmarkObj = new BookmarkObject(mediaId);
                        bookmarksByMedia.put(mediaId, bookmarkObj);
                        bookmarkObj.setBookmark(position);
                    }

                    // The id is listed right away. The SET reply adds it again, which does nothing
                    // for an id already listed.
                    addMediaIdToList(mediaId);
                }
                finally{
                    lock.unlock();
                    DebugLog.logDebug(TAG, "::setBookmark unlocked");
                }
			}
		}
	}	
	
	public void deleteBookmark(String mediaId, ResultListener listener) 
	{
		if (SearchConstants.Flags.ENABLED)
		{
            DebugLog.logDebug(TAG, "::deleteBookmark locking");
			lock.lock();
            try {
                BookmarkObject bookmarkObj = bookmarksByMedia.get(mediaId);

                // Deleting an id that was never requested or set does nothing, and the listener is
                // not called.
                if (bookmarkObj != null)
                    bookmarkObj.deleteBookmark(listener);
            }
            finally{
                lock.unlock();
                DebugLog.logDebug(TAG, "::deleteBookmark unlocked");
            }
		}
	}

    public void deleteAll(ResultListener listener)
    {
        this.allBookmarksListener = new WeakReference<ResultListener>(listener);
        BookmarkTask newtask = new BookmarkTask(this, null);
        newtask.deleteAllBookmarks();
        // The cached list is emptied at once, before the server replies. The map is cleared only
        // when the DELETE_ALL reply succeeds.
        clearMediaIdList();
    }
	
    @Override
    public void onResult(Task task, boolean canceled) 
    {		    	
		// Canceled tasks are dropped without touching state or notifying anyone.
		if(!canceled)
		{
			BookmarkTask bookmarkTask = (BookmarkTask) task;
            DebugLog.logDebug(TAG, "::onReturnFromTask returning from task for "+bookmarkTask.getBookmarkUrl());
			if(task instanceof BookmarkTask)
			{  
				if(task.hasError() && DebugLog.debugLogging){
                    DebugLog.logDebug(TAG, "::onReturnFromTask "+bookmarkTask.getBookmarkUrl()+" error received:"+task.getError().getDataString());
					DebugLog.logDebug(TAG, "::onReturnFromTask "+bookmarkTask.getBookmarkUrl()+"  currentTask:"+((BookmarkTask)task).getRequestType());
					DebugLog.logDebug(TAG, "::onReturnFromTask "+bookmarkTask.getBookmarkUrl()+"  mediaID: "+ ((BookmarkTask)task).getBookmarkUrl());
					DebugLog.logDebug(TAG, "::onReturnFromTask "+bookmarkTask.getBookmarkUrl()+"  requestURL: "+ ((BookmarkTask)task).requestUrl);
				}
				// For every request type, the task's bookmark URL is the key into both
				// bookmarksByMedia and deleteListeners.
				String mediaId = bookmarkTask.getBookmarkUrl();
				DebugLog.logDebug(TAG,"::onReturnFromTask locking task: "+bookmarkTask.getRequestType());
                lock.lock();
                try {
                    if (mediaId.contains("497317443517")) {
                    }
                    switch (bookmarkTask.getRequestType()) {
                        // A successful refresh tells every known BookmarkObject that the user list
                        // id has arrived. A failed refresh changes nothing.
                        case REFRESH:
                            DebugLog.logDebug(TAG, "::onReturnFromTask REFRESH TASK response");
                            if (!task.hasError()) {
                                for ( BookmarkObject bookmarkObj : bookmarksByMedia.values() ) {
                                    bookmarkObj.onUserListIdReceived();
                                }                            
                            }
                            break;
                        case GET_LIST: {
                            DebugLog.logDebug(TAG, "::onReturnFromTask GET-LIST TASK response");
                            ResultListener tempListener = this.listener.get();                            
							if (task.hasError()) {
							}
                            // The listener gets the task whether or not it failed, so it must
                            // check hasError itself.
                            if (tempListener != null) {                 
                                tempListener.onResult(task, false);
                            }
                            break;
                        }
                        case GET: {
                            if (DebugLog.debugLogging) {
                                DebugLog.logDebug(TAG, "::onReturnFromTask GET TASK response");
                            }
                            JsonResponseParser responseParser = ((BookmarkTask) task).getResponseParser();
                            String mediaIdURL = bookmarkTask.getBookmarkUrl();
                            BookmarkObject bookmarkObj = bookmarksByMedia.get(mediaIdURL);                           
                            if (bookmarkObj != null) {
                                DebugLog.logDebug(TAG, "::OnReturnFromTask Bookmark bookmark received sending it to listener mediaID:" + mediaIdURL);
                                // The parser's whole id-to-position map is handed to the object.
                                bookmarkObj.onMultipleBookmarksReceived(responseParser.getPositions());
                            } else
                                DebugLog.logDebug(TAG, "::OnReturnFromTask Bookmark got but no bookmarks listening for it mediaID:" + mediaIdURL);
                            break;
                        }
                        case SET: {
                            if (DebugLog.debugLogging) {
                                DebugLog.logDebug(TAG, "::onReturnFromTask SET TASK response");
                            }
                            String mediaIdURL = bookmarkTask.getBookmarkUrl();
                            BookmarkObject bookmarkObj = bookmarksByMedia.get(mediaIdURL);
                            if (bookmarkObj != null) {
                                // The object learns whether the save succeeded.
                                bookmarkObj.onBookmarkSet(!task.hasError());

                            }
                            // The id is added to the list even when the save failed.
                            addMediaIdToList(mediaIdURL);
                            break;
                        }
                        case DELETE: {
                            if (DebugLog.debugLogging) {
                                DebugLog.logDebug(TAG, "::onReturnFromTask DELETE TASK response");
                            }
                            String mediaIdURL = bookmarkTask.getBookmarkUrl();
                            
                            BookmarkObject bookmarkObj = bookmarksByMedia.get(mediaIdURL);                            
                            if (bookmarkObj != null) {
                                bookmarkObj.onBookmarkDeleted(task);
                            }

                            WeakReference<ResultListener> tempWeak = this.deleteListeners.get(mediaIdURL);
                            if (tempWeak != null) {
                                ResultListener tempListener = tempWeak.get();
                                if (tempListener != null) {
                                    tempListener.onResult(task, canceled);
                                }
                                // The entry is removed after one delivery, so a later DELETE reply
                                // for the same id notifies no one.
                                this.deleteListeners.remove(mediaIdURL);
                            }
                            break;
                        }
						case DELETE_ALL: {
							DebugLog.logDebug(TAG, "::onReturnFromTask DELETE_ALL TASK response");
							// On failure nothing is cleared, and the delete-all listener is not
							// called.
							if (!task.hasError()) {
								// clears all the data
								this.bookmarksByMedia.clear();
								MvpObject2 mediaObject = MvpObject2.getCached("BOOKMARK_MEADIA_ID_LIST");
								if (mediaObject != null) {
									// Nulling the cached list makes hasBookmarks return false and
									// addMediaIdToList do nothing until the list value is set
									// again.
									mediaObject.setValue(null);
								}
								ResultListener tempListener = this.allBookmarksListener.get();
								if (tempListener != null) {
									tempListener.onResult(task, false);
								}
							}
							break;
						}
                        default:
                            break;
                    }
                } finally {
                    lock.unlock();
                    DebugLog.logDebug(TAG, "::onReturnFromTask unlocked");
                }
			}
		}
    }

    protected void removeBookmarkObject(String mediaId)
    {
        DebugLog.logDebug(TAG, "::removeBookmarkObject locking");
        lock.lock();
        try {
            bookmarksByMedia.remove(mediaId);
            // A negative count changes nothing beyond the map removal. For example, with
            // pendingTasks at 2, two removals bring it to 0, and the third runs any deferred fetch
            // and updates the list.
            if (pendingTasks >= 0) {
                if (pendingTasks == 0) {
                    if (refreshPending) {
                        MvpObject2 mediaObject = MvpObject2.getOrCreateCached("BOOKMARK_MEADIA_ID_LIST");
                        BookmarkTask newtask = new BookmarkTask(this, mediaObject);
                        newtask.fetchBookmarkList();

                        refreshPending = false;
                    }
                    removeMediaIdFromList(mediaId);
                } else pendingTasks--;
            }
        }
        finally{
            lock.unlock();
            DebugLog.logDebug(TAG, "::removeBookmarkObject unlocked");
        }
    }

    /**
     * Only the GET helper returns its task; the SET and DELETE helpers just start theirs, and
     * their replies arrive through onResult.
     */
    protected Task createGetTask(String mediaId)
    {
        BookmarkTask newtask = new BookmarkTask(this, null);
        newtask.fetchBookmark(mediaId);
        return newtask;
    }

    protected void createSetTask(String mediaId, int position)
    {
        BookmarkTask newtask = new BookmarkTask(this, null);
        newtask.saveBookmark(mediaId, position);
    }

    protected void createDeleteTask(String mediaId, String userListItemUrl)
    {
        BookmarkTask newtask = new BookmarkTask(this, null);
        newtask.removeBookmark(mediaId, userListItemUrl);
    }

	public boolean hasBookmarks() {        
		MvpObject2 mediaObject = MvpObject2.getCached("BOOKMARK_MEADIA_ID_LIST");
		boolean result = false;
        if(mediaObject != null && mediaObject.getValue() != null){
            // True only when the cached list exists and holds at least one id.
            ArrayList<String> already = (ArrayList<String>) mediaObject.getValue();
            result = (already != null && already.size() != 0);
        }   
		return result;
	}

    private void addMediaIdToList(String mediaId)
    {
        MvpObject2 mediaObj = MvpObject2.getCached("BOOKMARK_MEADIA_ID_LIST");
        if (mediaObj != null) {
            ArrayList<String> list = (ArrayList<String>) mediaObj.getValue();
            // Ids already present are skipped, so observers are not notified for duplicates.
            if (list != null && !list.contains(mediaId)) {
                list.add(mediaId);
                mediaObj.notifyObservers();
            }
        }
    }

    private void removeMediaIdFromList(String mediaId)
    {
        MvpObject2 mediaObj = MvpObject2.getCached("BOOKMARK_MEADIA_ID_LIST");
        if (mediaObj != null) {
            ArrayList<String> list = (ArrayList<String>) mediaObj.getValue();
            // Both the full id and its last "/" segment are removed; for "x/y/123" that is "123".
            // With no "/", both forms are the same string.
            String[] tempSplit = mediaId.split("/");
            String mediaIdShort = tempSplit[tempSplit.length - 1];
            if (list != null && (list.contains(mediaIdShort) || list.contains(mediaId))) {
                list.remove(mediaIdShort);
                list.remove(mediaId);
                mediaObj.notifyObservers();
            }
        }
    }

    private void clearMediaIdList()
    {
        MvpObject2 mediaObj = MvpObject2.getCached("BOOKMARK_MEADIA_ID_LIST");
        if (mediaObj != null) {
            mediaObj.setValue(null);
        }
    }

	public void removeListeners(ResultListener listener){

		// Each reference is cleared only if it holds this exact listener instance, so a different
		// caller's registration survives.
		if (this.listener.get() != null && this.listener.get() == listener){
			this.listener = new WeakReference<ResultListener>(null);
		}

		if (this.allBookmarksListener.get() != null && this.allBookmarksListener.get() == listener){
			this.allBookmarksListener = new WeakReference<ResultListener>(null);
		}
	}
}
