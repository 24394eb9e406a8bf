/*
 * Tracks the saved playback position for one media id and coordinates get, set and delete requests
 * for it through BookmarkManager. Callers of getBookmark wait in the listeners queue. When a map
 * of bookmark ids to positions arrives in onMultipleBookmarksReceived, the deleting and setting
 * flags decide what happens to it: it is deleted, it is deleted and then replaced by a delayed
 * set, or it is read as the current position. Waiting listeners are notified on the main looper
 * through announceListeners, which then empties the queue. The reentrant BookmarkLock and a
 * monitor on the listener list both guard the queue, and the deleteBookmark result listener is
 * held weakly until the delete pass ends.
 */
package com.solvodor.duview.player.bookmark;

import android.os.Handler;
import android.os.Looper;

import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class BookmarkObject 
{
    /**
     * Callers waiting for the next result; announceListeners empties it after posting a
     * notification to each one.
     */
    private ArrayList<BookmarkListener> listeners;
    /**
     * Weak, so a pending delete does not keep its caller reachable; it starts empty, so get()
     * returns null until deleteBookmark replaces it.
     */
    private WeakReference<ResultListener> listenerRef = new WeakReference<>(null);
    private String mediaId;
    /**
     * Starts at -1 before any result; it is set to 0 when no bookmark exists, after a delete, or
     * when an overfull queue is flushed.
     */
    private int bookmarkPosition;
    private Task currentTask = null;
    /**
     * setting and deleting are raised by setBookmark and deleteBookmark, and they choose the
     * branch taken in onMultipleBookmarksReceived.
     */
    private Boolean setting;
    private Boolean deleting;
    /**
     * Number of delete tasks still outstanding; each onBookmarkDeleted call made during a delete
     * pass counts it down.
     */
    private int pendingDeleteCount = 0;
    /**
     * Holds -1 before any get result, an empty string when the received map was null or empty, and
     * otherwise the first key of that map.
     */
    private String bookmarkId = "-1";

    private BookmarkLock lock = new BookmarkLock();

    /**
     * Bound to the main looper, so every listener notification and every delayed set runs on the
     * main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The last scheduled set, kept so that scheduleSetBookmark can cancel it before posting a new
     * one.
     */
    private Runnable pendingRunnable;

    public BookmarkObject(String id)
    {
        setting = false;
        deleting = false;
        mediaId = id;
        bookmarkPosition = -1;
        listeners = new ArrayList<>();
    }

    /**
     * Issues the get request again when listeners are waiting, for example those queued by
     * getBookmark while the user list id was the empty string.
     */
    public void onUserListIdReceived()
    {
        DebugLog.logDebug("BookmarkObject", "::userListIDReceived locking");
        lock.lock();
        try
        {
            if(listeners.size() > 0) {
                BookmarkManager.INSTANCE.createGetTask(mediaId);
            }
        }
        catch (Exception e)
        {
            DebugLog.logError("BookmarkObject", "::userListIDReceived exception caught");
            ThrowableExtension.printStackTrace(e);
        }
        finally
        {
            lock.unlock();
        }
        DebugLog.logDebug("BookmarkObject", "::userListIDReceived unlock");
    }

    /**
     * requests a bookmark for this object, the execution is async under normal conditions
     * @param listener the listener that must be notified when the bookmark is retrieved
     */
    public void getBookmark(BookmarkListener listener)
    {
        DebugLog.logDebug("BookmarkObject", "::getBookmark for " + mediaId + " ");
        DebugLog.logDebug("BookmarkObject", "::getBookmark locking");
        lock.lock();
        try
        {
            synchronized (listeners)
            {
                // If more than three listeners are waiting, they are all answered at once with
                // position 0 and the queue is emptied; the request then continues below against an
                // empty queue.
                if(listeners.size() > 3) {
                    DebugLog.logDebug("BookmarkObject", "::getBookmark waiting for a present request to responde for " + mediaId + " ");
                    bookmarkPosition = 0;
                    announceListeners();
                }
                // A null user list id drops the request without queuing the listener, while an
                // empty id queues it until onUserListIdReceived asks again.
                if (BookmarkManager.INSTANCE.getUserListId() == null) {
                    return;
                } else if (BookmarkManager.INSTANCE.getUserListId().equals("")) {
                    DebugLog.logDebug("BookmarkObject", "::getBookmark no user list id for " + mediaId + " ");
                    addBookmarkListener(listener);
                } else if (listeners.size() != 0) {
                    DebugLog.logDebug("BookmarkObject", "::getBookmark waiting for a present request to responde for " + mediaId + " ");

                    addBookmarkListener(listener);
                } else if (setting) {
                    DebugLog.logDebug("BookmarkObject", "::getBookmark  bookmark is setting so return the one that is setting ");

                    handler.post(new BookmarkNotifier(mediaId, bookmarkPosition, listener));
                } else if (listeners.size() == 0) {
                    DebugLog.logDebug("BookmarkObject", "::getBookmark send get bookmark request for " + mediaId + " ");
                    currentTask = BookmarkManager.INSTANCE.createGetTask(mediaId);
                    listeners.add(listener);
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.logError("BookmarkObject", "::getBookmark ");
            ThrowableExtension.printStackTrace(e);
        }
        finally
        {
            lock.unlock();
        }
        DebugLog.logDebug("BookmarkObject", "::getBookmark locking");
    }

    /**
     * Stores the new position and answers any waiters with it, then fetches the existing bookmarks
     * so that onMultipleBookmarksReceived can delete them before the delayed set.
     */
    public void setBookmark(int position)
    {
        bookmarkPosition = position;
        lock.lock();
        setting = true;

        if(listeners.size() != 0)
        {
            announceListeners();
        }
            // get the bookmark id
        if(DebugLog.debugLogging) DebugLog.logDebug("BookmarkObject", "::setBookmark getting bookmarks before set");
        BookmarkManager.INSTANCE.createGetTask(mediaId);
        lock.unlock();
    }

    /**
     * The get result supplies the ids to delete. The listener receives onResult once, either when
     * every delete has returned or at once if there is nothing to delete.
     */
    public void deleteBookmark(ResultListener listener)
    {
        listenerRef = new WeakReference<>(listener);

        // This flag sends the next received bookmark map to deletion instead of having it read as
        // the position.
        deleting = true;

        if(DebugLog.debugLogging) DebugLog.logDebug("BookmarkObject", "::deleteBookmark getting bookmarks to delete");
        BookmarkManager.INSTANCE.createGetTask(mediaId);

    }

    /**
     * adds a listener which will receive notification when there is a request resolution
     * @param listener
     */
    public void addBookmarkListener(BookmarkListener listener)
    {

        lock.lock();
        synchronized (listeners)
        {
            // Duplicates are ignored, so a listener gets at most one notification per
            // announcement.
            if(!listeners.contains(listener)) {
                listeners.add(listener);
                DebugLog.logDebug("BookmarkObject", "::addBookmarkListener mediaID:" + listeners + " newCount:" + listeners.size() + " ");
            }
        }
        lock.unlock();
    }

    /**
     * removes the listener from notification pool
     * @param listener
     */
    public void removeBookmarkListener(BookmarkListener listener)
    {
        lock.lock();
        synchronized (listeners)
        {
            DebugLog.logDebug("BookmarkObject", "::removeBookmarkListener for ID:" + mediaId + " on position: " + listeners.indexOf(listener) + " ");
            listeners.remove(listener);
            DebugLog.logDebug("BookmarkObject", "::removeBookmarkListener remaining: " + listeners.size() + " after remove of " + mediaId + " ");
        }
        lock.unlock();
    }

    /**
     * callback when the bookmarks of this media are received
     * @param bookmarkMap
     */
    public void onMultipleBookmarksReceived(Map<String, Integer> bookmarkMap)
    {
        DebugLog.logDebug("BookmarkObject", "::multipleBookmarksReceived for medaiID:" + mediaId + " ");

        // deleting is checked first, so it takes precedence when both flags are true.
        if(deleting)
        {
            DebugLog.logDebug("BookmarkObject", "::multipleBookmarksReceived deleting bookmarks number of received bookmarks:" + bookmarkMap.size());
            deleteBookmarks(bookmarkMap);
            // Waiters are answered with 0 straight away, without waiting for the delete tasks to
            // return.
            bookmarkPosition = 0;
            announceListeners();
        }
        else if(setting)
        {
            DebugLog.logDebug("BookmarkObject", "::multipleBookmarksReceived deleting bookmarks before set number of received bookmarks:" + bookmarkMap.size());
            deleteBookmarks(bookmarkMap);
            // Old entries are deleted and the set is posted after a delay; the setting flag stays
            // true until onBookmarkSet clears it.
            scheduleSetBookmark();
        }
        else
        {
            // get the first bookmark
            if(bookmarkMap == null || bookmarkMap.size() == 0)
            {
                DebugLog.logDebug("BookmarkObject", "::multipleBookmarksReceived setting bmID to empty ");
                bookmarkId = "";
                bookmarkPosition = 0;
            }
            else {
                // Only the first key is used, and which key that is depends on the iteration order
                // of the map passed in.
                bookmarkId = (String) bookmarkMap.keySet().toArray()[0];
                DebugLog.logDebug("BookmarkObject", "::multipleBookmarksReceived got bmID: " + bookmarkId);
                bookmarkPosition = bookmarkMap.get(bookmarkId);
            }
            announceListeners();
        }
    }

    /**
     * callback when a bookmark was deleted
     */
    public void onBookmarkDeleted(Task task)
    {
        // Failed deletes also count down pendingDeleteCount, so the delete pass still ends.
        if(task.hasError())
        {
            DebugLog.logDebug("BookmarkObject", "::bookmarkDeleted error occurred id:" + mediaId);
        }
        if(deleting)
        {
            DebugLog.logDebug("BookmarkObject", "::bookmarkDeleted a bookmark was deleted during a delete process.");

            // The count goes down only while deleting; deletes issued before a set leave it alone.
            // With three ids, for example, the third callback takes it from 1 to 0 and answers the
            // listener with that task's completion state.
            pendingDeleteCount--;
            if(pendingDeleteCount == 0)
            {
                // done deleting
                ResultListener listener = listenerRef.get();
                if(listener != null) {
                    listener.onResult(task, task.isCompleted());
                }
                deleting = false;
                // The pass is over, so BookmarkManager is asked to drop the object for this media
                // id.
                BookmarkManager.INSTANCE.removeBookmarkObject(mediaId);
            }
        }
    }

    /**
     * callback when a bookmark was set
     * @param success
     */
    public void onBookmarkSet(Boolean success)
    {
        if(!success)
        {
            DebugLog.logDebug("BookmarkObject", "::bookmarkSet bookmark error setting bookmark id:" + mediaId);
        }
        else
        {
            DebugLog.logDebug("BookmarkObject", "::bookmarkSet bookmark set");
        }
        // Cleared whether or not the save succeeded, so getBookmark stops answering with the
        // pending position.
        setting = false;
    }

    /**
     * notifies all the listeners of a bookmark result
     */
    private void announceListeners()
    {
        lock.lock();
        synchronized (listeners)
        {
            DebugLog.logDebug("BookmarkObject", "::announceListeners clearing listeners for " + mediaId + " ");
            for(BookmarkListener listener : listeners)
            {
               // Each notifier copies the position at the moment it is posted, so later changes to
               // bookmarkPosition do not reach it.
               handler.post(new BookmarkNotifier(mediaId, bookmarkPosition, listener));
            }
            listeners.clear();
        }
        currentTask = null;
        lock.unlock();
    }

    /**
     * deletes the given bookmarks
     * @param bookmarkMap
     */
    private void deleteBookmarks(Map<String, Integer> bookmarkMap)
    {
        // Set in both the delete path and the set path. In a delete pass, an empty map ends the
        // pass right here, because no delete task is created and so no delete callback will come.
        pendingDeleteCount = bookmarkMap.size();
        if(pendingDeleteCount > 0)
        {
            Set<String> ids = bookmarkMap.keySet();
            Iterator<String> it = ids.iterator();
            while(it.hasNext())
            {
                BookmarkManager.INSTANCE.createDeleteTask(mediaId, it.next());
            }
        }
        else if(deleting)
        {
            // nothing to delete, done
            ResultListener listener = listenerRef.get();
            if(listener != null) {
                // A new BookmarkTask with no listener and no callback, typed DELETE, is passed as
                // the result, with cancelled set to false.
                Task task = new BookmarkTask(null, null);
                ((BookmarkTask)task).setRequestType(BookmarkTask.RequestType.DELETE);
                listener.onResult(task, false);
            }
            deleting = false;
            BookmarkManager.INSTANCE.removeBookmarkObject(mediaId);
        }

    }

    /**
     * schedules a set bookmark
     */
    private void scheduleSetBookmark()
    {
        // Cancels a set that has not run yet, so several sets made within 200 ms send only one
        // request.
        handler.removeCallbacks(pendingRunnable);
        pendingRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // bookmarkPosition is read when the runnable runs, not when it is scheduled.
                BookmarkManager.INSTANCE.createSetTask(mediaId, bookmarkPosition);
            }
        };
        handler.postDelayed(pendingRunnable, 200);
    }


    /**
     * A ReentrantLock that logs the calling thread id on every lock and unlock.
     */
    class BookmarkLock extends ReentrantLock
    {
        @Override
        public void lock()
        {
            DebugLog.logDebug("BookmarkObjectRL", "::lock ThreadID:" + Thread.currentThread().getId());
            super.lock();
        }

        @Override
        public void unlock()
        {
            DebugLog.logDebug("BookmarkObjectRL", "::unlock ThreadID:" + Thread.currentThread().getId());
            super.unlock();
        }
    }

    /**
     * a callback for bookmark values
     */
    public interface BookmarkListener
    {
        /**
         * The second argument carries the media id; the call arrives on the main thread.
         */
        public void onBookmarkResult(int bookmark, String id);
    }

    /**
     * sends to a bookmark listener the result of a bookmark request
     */
    private class BookmarkNotifier extends Thread
    {
        private int position;
        private String mediaId;
        private BookmarkListener listener;

        public BookmarkNotifier(String id, int position, BookmarkListener listener)
        {
            this.mediaId = id;
            this.position = position;
            this.listener = listener;
        }

        /**
         * Although the class extends Thread, it is posted to the main-looper handler as a
         * Runnable, so run executes on the main thread and no new thread is started.
         */
        @Override
        public void run()
        {
            listener.onBookmarkResult(position, mediaId);
        }

    }

}
