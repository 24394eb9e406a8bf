/*
 * Resolves an image URL through three levels: the in-memory ImageCache, then a ".bin" file in the
 * cache directory, then a TaskImageDownload. A readable file younger than maxAge is used directly.
 * Otherwise the image is downloaded, and the downloaded bytes are written to storage when no local
 * bytes exist or their length differs. onResult picks the next step by comparing the returned
 * subtask with each stored field, and getResult hands back the CachedImage that was placed in
 * memory.
 */
package com.solvodor.duview.task;

import com.solvodor.duview.model.CachedImage;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.model.TypedValue2.Origin;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

public class ImageCacheTask extends Task {

	public static boolean DEBUG = DebugLog.debugLogging;
	public static final String TAG = ImageCacheTask.class.getSimpleName();

	// MEMBERS
	private String url;
	private long maxAge = 0;
	private FileLoadTask fileTask = null;
	private PutDataToStorageTask serverTask = null;
	private TaskImageDownload fetchTask = null;

	/**
	 * Holds the construction time until onExecute logs the delay before execution, then it is
	 * reset to 0.
	 */
	private long requestStart = 0;

	// field for return data
	private CachedImage cachedData = null;

	// CONSTRUCTOR
	public ImageCacheTask(ResultListener resultListener, String url,
						  long maxAge) {
		super(resultListener);

		if (DEBUG) {
			DebugLog.logDebugValue(TAG, this, "TaskImageReqCache()");
		}

		this.url = url;
		this.maxAge = maxAge;

		this.requestStart = System.currentTimeMillis();
	}

	public String getUrl() {
		return url;
	}

	private String encodeUrl(String link){
		if (DEBUG) {
			DebugLog.logDebugValue(TAG, this, "encodeUrl()");
		}

		// Only the segment after the last slash is encoded. A link with no slash, or with a slash
		// only at index 0, is returned unchanged. For example, "img/a b.png" becomes
		// "img/a%20b.png", because URLEncoder emits "+" for a space and that is replaced here.
		int a = link.lastIndexOf( '/' );
		if( a > 0 ){
			String base = link.substring( 0, a );
			String name = link.substring( a + 1 );
			try {
				link = base + "/" + URLEncoder.encode( name, "ISO-8859-1" ).replace( "+", "%20" );
			} catch (UnsupportedEncodingException e) {
				ThrowableExtension.printStackTrace(e);
				link = "";
			}
		}

		return link;
	}

	@Override
	protected void onExecute() {

		if (DEBUG) {
			DebugLog.logDebugValue(TAG, this, "onExecute");
		}

		long requestEND = System.currentTimeMillis() - requestStart;

		requestStart = 0;

		DebugLog.logDebug(TAG, "task call in " + requestEND + " URL " + url + " TimeDIf ");

		// replace spaces in url

		String tmpUrl = encodeUrl( url );
		// An empty string can come only from the encoding failure in encodeUrl, and it ends the
		// task as an Http-origin fault.
		if( tmpUrl.isEmpty() ){
			fail(new TypedValue2(Origin.Http));
		}
		else{
			// update url
			url = tmpUrl;

			// if in cache, return immediately.
			CachedImage data = ImageCache.getImage(url);
			if (null == data) {
				DebugLog.logDebug(TAG, " TimeDIf not in cache " + url);
				// if cache not exists then go task and check file(s)

				String fn = AppUtils.getConfigValue(url);
				// The file name is the value AppUtils.getConfigValue gives for the encoded URL,
				// plus ".bin". PutDataToStorageTask later reuses this name through getFileName().
				fn = fn + ".bin";

				fileTask = new FileLoadTask(fn, PayloadType.Byte);
				runSubTask(fileTask);
			} else {
				cachedData = data;
				finish();
			}
		}
	}

	@Override
	public Object getResult() {
		return cachedData;
	}

	@Override
	protected void onReset() {
		super.onReset();
		this.fileTask = null;
		this.serverTask = null;
		this.fetchTask = null;
	}

	@Override
	public void onResult(Task task, boolean isFault){

		if (DEBUG) {
			DebugLog.logDebugValue(TAG, this, "onReturnFromTask");
		}

		super.onResult(task, isFault);

		if (isFault || isCancelled()) {
			return;
		}


		if (task == this.fileTask) {

			// A missing or unreadable file produces this error.
			if (fileTask.hasError()) {

				// do fetch

				DebugLog.logDebug(TAG, " TimeDIf not in local cache " + url);

				fetchTask = new TaskImageDownload(url);
				runSubTask(fetchTask);

			} else {

				// -- save data to memory cache once the file is known to be current

				// --- check the timestamp

				Date now = new Date();
				long age = now.getTime() - fileTask.getLastModified();


				// is file older than maxAge?

				if (age < this.maxAge) {
					// The comparison is strict, so a file whose age equals maxAge still triggers a
					// download.
					cachedData = ImageCache.cacheImage(url, fileTask.getData());
					finish();
				} else {
					// if older, do remote check
					fetchTask = new TaskImageDownload(url);
					runSubTask(fetchTask);
				}
			}
		} else if (task == this.fetchTask) {

			if (fetchTask.hasError()) {
				// A failed download still places the stale local bytes in memory before failing,
				// so getResult can return them.
				if (fileTask != null && fileTask.getData() != null) {
					cachedData = ImageCache.cacheImage(url, fileTask.getData());
				}
				fail(fetchTask.getError());
			} else {
				byte[] remoteData = fetchTask.getData();
				byte[] localData = null;

				if (fileTask != null) {
					localData = fileTask.getData();
				}

				boolean saveRemote = false;

				// is doc different?
				if( localData != null ){
					if( remoteData != null ){
						// Only lengths are compared: remote bytes of equal length keep the local
						// copy. Null remote data with existing local data also keeps the local
						// copy.
						if( localData.length != remoteData.length ){
							saveRemote = true;
						}
					}
				} else{ // no local data
					saveRemote = true;
				}

				// file is diff?
				if( saveRemote ){
					// fileTask is set here, because a download is started only after the file step
					// has run.
					serverTask = new PutDataToStorageTask( fileTask.getFileName(), remoteData);
					runSubTask(serverTask);

				} else{
					if (localData != null) {
						cachedData = ImageCache.cacheImage(url, localData);
					}
					finish();
				}
			}
		}
			else if (task == this.serverTask) {

				// The downloaded bytes enter the memory cache only after the write to storage has
				// returned.
				cachedData = ImageCache.cacheImage(url, fetchTask.getData());

				finish();
			}
		}

}
