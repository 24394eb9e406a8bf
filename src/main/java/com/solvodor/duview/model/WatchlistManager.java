/*
 * Enum singleton that keeps the user's watchlist ids in memory and changes them through HTTP
 * requests to the configured watchlist URL, with itself as each request's listener. Each operation
 * stores its task, a pendingAction code and, for add and remove, the item id and callback in
 * shared fields. onResult identifies the finished request by comparing it with the stored task
 * references, updates subscribedIds, calls the callback and notifies observers. Only one operation
 * of each kind should be in flight, since a new call replaces the fields onResult reads.
 */
package com.solvodor.duview.model;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;

public enum WatchlistManager implements ResultListener {
	INSTANCE;

	private static final String TAG = WatchlistManager.class.getSimpleName();

	private HashMap<String, Video> itemsById;
	private HttpTask listRequest, addRequest, removeRequest, clearRequest;

	private WeakReference<ResultListener> observerRef;
	private HashMap<String, WeakReference<ResultListener>> listenersByKey;
	/**
	 * Held weakly, so this singleton does not keep the callback or id alive. If either has been
	 * cleared, onResult skips the callback or works with a null id.
	 */
	private WeakReference<OperationCallback> callbackRef;
	private WeakReference<String> currentVodId;
	private boolean notifyEnabled;

	/**
	 * Ids are stored as their last path segment, as onResult trims them.
	 */
	private ArrayList<String> subscribedIds;

	WatchlistManager() {
		itemsById = new HashMap<String, Video>();
		observerRef = new WeakReference<ResultListener>(null);
		listenersByKey = new HashMap<String, WeakReference<ResultListener>>();
		callbackRef = new WeakReference<OperationCallback>(null);
		currentVodId = new WeakReference<String>(null);
		notifyEnabled = true;
		subscribedIds = new ArrayList<String>();
	}

	/**
	 * Both overloads call setChanged first only when notifyEnabled is true. Otherwise
	 * java.util.Observable sees no change and returns without calling any observer.
	 */
	private Observable observable = new Observable() {

		@Override
		public void notifyObservers() {
			if (notifyEnabled) {
				setChanged();
			}
			super.notifyObservers();
		}

		@Override
		public void notifyObservers(Object data) {
			if (notifyEnabled) {
				setChanged();
			}
			super.notifyObservers(data);
		}
	};

	
	public synchronized void addObserver(Observer ob) {
		observable.addObserver(ob);
	}

	public synchronized void removeObserver(Observer observer) {
		observable.deleteObserver(observer);
	}

	public void notifyObservers() {
		observable.notifyObservers();
	}
	
	/**
	 * Set to 1 by fetch, 2 by remove, 3 by clear all and 4 by add. It is only read through
	 * getPendingAction, while onResult dispatches on task identity.
	 */
	private int pendingAction = 0;

	/**
	 * The id is sent as given, but onResult records only its last path segment, so "a/b/42" is
	 * stored as "42".
	 */
	public void addItem(String vodId, OperationCallback callback) {
		pendingAction = 4;
		currentVodId = new WeakReference<String>(vodId);
		callbackRef = new WeakReference<OperationCallback>(callback);
		RequestParams requestParams = new RequestParams();
		requestParams.put("userID",
				AuthData.loadCurrent().getUserId());
		requestParams.put("vodID", vodId);
		addRequest = new HttpTask(this, JsonValueHolder.class,
				AppConfig.getInstance().getWatchlistUrl(), requestParams);
		addRequest.execute();
	}

	public void removeItem(String vodId, OperationCallback callback) {
		pendingAction = 2;
		currentVodId = new WeakReference<String>(vodId);
		callbackRef = new WeakReference<OperationCallback>(callback);
		RequestParams requestParams = new RequestParams();
		requestParams.put("userID",
				AuthData.loadCurrent().getUserId());
		requestParams.put("vodID", vodId);
		// This request differs from addItem only by the delete key.
		requestParams.put("delete", "PARAM_NO_VALUE");
		removeRequest = new HttpTask(this, JsonValueHolder.class,
				AppConfig.getInstance().getWatchlistUrl(), requestParams);
		removeRequest.execute();
	}

	public void clearAll(OperationCallback callback) {
		pendingAction = 3;
		callbackRef = new WeakReference<OperationCallback>(callback);
		RequestParams requestParams = new RequestParams();
		requestParams.put("userID",
				AuthData.loadCurrent().getUserId());
		requestParams.put("clearAll", "PARAM_NO_VALUE");
		clearRequest = new HttpTask(this, JsonValueHolder.class,
				AppConfig.getInstance().getWatchlistUrl(), requestParams);
		clearRequest.execute();
	}

	/**
	 * Asks for ids only, in the range 0 to 1000. In kids mode it adds a byCustomValue filter built
	 * from ParentalControl's server level; for example, level 3 gives "{ageRating}{~3}". No
	 * callback is set here, so the result goes to whichever callback was stored last.
	 */
	public void fetchIdList() {
		pendingAction = 1;
		RequestParams requestParams = new RequestParams();
		requestParams.put("userID",
				AuthData.loadCurrent().getUserId());
		requestParams.put("justIds", "PARAM_NO_VALUE");
		requestParams.setRange(0, 1000);
		if (AuthData.loadCurrent().getKidsMode()) {
			String value = "{ageRating}{~"
					+ ParentalControl.getInstance().getServerLevel() + "}";
			requestParams.put("byCustomValue", value);
		}
		listRequest = new HttpTask(this, SearchResults.class,
				AppConfig.getInstance().getWatchlistUrl(), requestParams);
		listRequest.execute();
	}

	/**
	 * The callback is set before fetching so that the fetch result reaches it.
	 */
	public void refreshIdList(OperationCallback callback) {
		callbackRef = new WeakReference<OperationCallback>(callback);
		fetchIdList();
	}

	public ArrayList<String> getSubscribedIds() {
		return subscribedIds;
	}

	@Override
	public void onResult(Task task, boolean fail) {
		// inList stays false except after a successful add, so list, remove and clear results
		// always report false.
		boolean inList = false;
		String vodId = currentVodId.get();
		if (vodId != null) {
			// Strips everything up to the last slash, so "media/123" becomes "123". An id without
			// a slash is kept whole, because lastIndexOf returns -1.
			vodId = vodId.substring(vodId.lastIndexOf("/") + 1);
		}
		if (task == listRequest) {
			// After a failed fetch, the current ids stay, and neither the callback nor the
			// observers run.
			if (task.hasError()) {
				return;
			}

			ArrayList<String> newSIds = new ArrayList<String>();
			SearchResults searchResult = (SearchResults) task.getResult();
			if (searchResult != null) {
				try {
					JSONArray javaArray = new JSONArray(
							searchResult.getEntryIds());
					int array_lenth = javaArray.length();
					// At most 666 entries are read, and any beyond that are ignored.
					if (array_lenth > 666) {
						array_lenth = 666;
					}
					for (int i = 0; i < array_lenth; i++) {
						String id = javaArray.getString(i);
						if (id != null) {
							id = id.substring(id.lastIndexOf("/") + 1);
							newSIds.add(id);
						}
					}
				} catch (Exception e) {
					com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
				}
			}
			// The list is replaced as a whole, so a null result leaves it empty, and a parse
			// failure leaves only the ids read before it.
			subscribedIds = newSIds;
			notifyEnabled = true;
			notifyResult(task, vodId, inList);

		}

		if (task == addRequest) {
			if (!task.hasError()) {
				// Appended locally without a refetch, using the trimmed form of the id passed to
				// addItem.
				subscribedIds.add(vodId);
				inList = true;
			}
			notifyEnabled = true;
			notifyResult(task, vodId, inList);
		}

		if (task == removeRequest) {
			if (!task.hasError()) {
				subscribedIds.remove(vodId);
			}
			notifyEnabled = true;
			notifyResult(task, vodId, inList);
			// Refetches after a remove, and likewise after a clear, so the local list follows the
			// server. That fetch's result calls the same stored callback a second time.
			fetchIdList();
		}

		if (task == clearRequest) {
			if (!task.hasError()) {
				subscribedIds.clear();
			}
			notifyEnabled = true;
			// Passes an empty id, because clearing concerns no single item.
			notifyResult(task, "", inList);
			fetchIdList();
		}
	}

	/**
	 * The callback runs only while it is still referenced, but observers are notified either way.
	 */
	private void notifyResult(Task task, String vodId, Boolean flag) {
		OperationCallback cb = callbackRef.get();
		if (cb != null && notifyEnabled) {
			cb.onComplete(task, vodId, flag);
		}
		notifyObservers();
	}

	/**
	 * Compares the video's media id with the stored trimmed ids, so a match needs the media id in
	 * that same last-segment form.
	 */
	public boolean isFavorite(Video video) {
		int position = indexOfId(video.getMediaId());
		return position >= 0;
	}

	private int indexOfId(String id) {
		return subscribedIds.indexOf(id);
	}

	public int getPendingAction() {
		return pendingAction;
	}

	public boolean isObservable(Observable observable2) {
		return observable2 == observable;
	}
}
