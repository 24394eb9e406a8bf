package com.solvodor.duview.task;

import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.utils.DebugLog;

import java.util.Date;

/**
 * Loads a page from a cached file named by listener.getName() and serves it. It refreshes from the
 * server when the file is missing, stale or unparsable, and stores the server JSON when it differs
 * from the file text.
 */
public class CachedRequestTask<TemplateType> extends Task {

	public static boolean DEBUG = DebugLog.debugLogging;
	public static final String TAG = CachedRequestTask.class.getSimpleName();

	// MEMBERS
	private RequestParams callback;

	private Class modelClass;
	private Class listClass;

	private String url;
	private long maxAge = 0;
	private FileLoadTask fileTask = null;
	private PutDataToStorageTask serverTask = null;
	private BaseRequestTask requestTask = null;
	private JsonParseTask fileParser = null;
	private JsonParseTask serverParser = null;

	// field for result
	private MvpObject2 listener;


	public CachedRequestTask(
			ResultListener resultListener, Class modelClass, Class listClass, String url, RequestParams callback, MvpObject2 listener,
			long maxAge){

		super(resultListener);

		if (DEBUG) {
			DebugLog.logDebugValue(TAG, this, "ctor()");
		}

		this.modelClass = modelClass;
		this.listClass = listClass;
		this.url = url;
		this.callback = callback;
		this.listener = listener;
		this.maxAge = maxAge;

	}

	@Override
	protected void onExecute() {

		if (DEBUG) {
			DebugLog.logDebugValue(TAG, this, "onExecute");
		}
		if (!enabled) {
			finish();
			return;
		}

		// A maxAge of 0 still reads the file, but any nonzero age then counts as old and triggers
		// a refresh.
		if( maxAge >= 0 ){

			fileTask = new FileLoadTask(listener.getName(), PayloadType.String);
			runSubTask(fileTask);

		}else{
			// a negative max age skips the cache and goes to the server
			requestTask = new GetRequestTask(url, callback);
			runSubTask(requestTask);
		}
	}

	private boolean enabled = true;

	/** A disabled task loads nothing when executed and ends at once, its stored result unchanged. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public Object getResult() {
		return listener;
	}

	@Override
	protected void onReset() {
		super.onReset();
		this.fileTask = null;
		this.serverTask = null;
		this.requestTask = null;
		this.fileParser = null;
		this.serverParser = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onResult(Task task, boolean isFault) {

		if (DEBUG) {
			DebugLog.logDebugValue(TAG, this, "onReturnFromTask");
		}

		super.onResult(task, isFault);
		// After a fault or cancellation no further subtasks are started.
		if (isFault || isCancelled() ) {
			return;
		}

			if (task == this.fileTask) {

				if(fileTask.hasError()){
					// no cached file, request data from server
					requestTask = new GetRequestTask(url, callback);
					runSubTask(requestTask);

				}else{
					// get text data from cached file
					String textData = ((FileLoadTask)task).getText();

					if( textData != null && textData.length() > 0 ) {

						// create a page object
						MvpPage<TemplateType> mvpPage = new MvpPage<TemplateType>(modelClass, listClass);

						fileParser = new JsonParseTask(mvpPage, textData );

						runSubTask(fileParser);

					} else {
						// empty cached file, request data from server
						requestTask = new GetRequestTask(url, callback);
						runSubTask(requestTask);
					}
				}
			} else if (task == this.fileParser) {

				// is the cache too old or unparsable?
				boolean failed = true;

				boolean old;

				Date now = new Date();
				long age = now.getTime() - fileTask.getLastModified();

				// Age is in milliseconds; an age equal to maxAge counts as fresh.
				old = age > this.maxAge;

				if( fileParser.getResult() == null ){
					DebugLog.logError(TAG, "::onReturnFromTask taskCacheDataParsing has null data");
				}

				// if parsing was fine then
				if( fileParser.hasError() == false ){
					// The cached value reaches the listener before any refresh, so it holds stale
					// data while the request runs.
					listener.setValue( fileParser.getResult() );
					failed = false;
				}

				// request the server for newer data if the cache is outdated or failed
				if( old || failed ) {
					requestTask = new GetRequestTask(url, callback);
					runSubTask(requestTask);
				} else{
					finish();
				}

			} else if (task == this.requestTask) {
				// request TASK is done

				if(requestTask.hasError()){
					// failed
					HttpResponse response = new HttpResponse(requestTask.getText());
					fail( response );

				} else{
					// parse data and save json

					if (requestTask.getText().contains("responseCode")) {
						HttpResponse response = new HttpResponse(requestTask.getText());
						fail( response );
					}
					else {

						// create a page object
						MvpPage<TemplateType> mvpPage = new MvpPage<TemplateType>(modelClass, listClass);

						serverParser = new JsonParseTask(mvpPage, ((BaseRequestTask) task).getText());

						runSubTask(serverParser);
					}
				}

			} else if (task == this.serverParser) {

				if( serverParser.hasError() ){

					// return as failed
					fail(serverParser.getError());
				}else{

					MvpPage<TemplateType> mvpPage = (MvpPage<TemplateType>)serverParser.getResult();

					// compare cached and server returned data and if new then save new data
					String currJson = mvpPage.toJsonString();

					boolean same = false;

					if( fileTask != null  ) {

						same = true == currJson.equals( fileTask.getText());
					}

					if( same ) {

						// job done
						finish();
					} else {

						if( !currJson.isEmpty())
						{
							serverTask = new PutDataToStorageTask( listener.getName(), currJson);
							runSubTask(serverTask);
						}else{

							// blank response from server
							finish();
						}
					}
				}
			} else if (task == this.serverTask) {

				if( serverParser.getResult() == null ){
					DebugLog.logError(TAG, "::onReturnFromTask taskServerDataParsing has null data");
				}

				// The listener receives the server result once the store task returns, whatever
				// that task's outcome.
				listener.setValue(serverParser.getResult());

				finish();
			}
	}
}
