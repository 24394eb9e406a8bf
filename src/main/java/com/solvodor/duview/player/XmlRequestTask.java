/*
 * Downloads an XML document from a given URL with the current user's credentials and device id
 * appended, then parses it with SmilParser. onExecute builds the query and runs an HttpRequestTask
 * sub-task. onResult receives the response text, feeds it through a namespace-aware SAX reader
 * into a new SmilParser, and then finishes or fails. getResult exposes that parser, which stays
 * null until a response arrives and is set back to null if parsing throws.
 */
package com.solvodor.duview.player;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.player.lock.SmilParser;
import com.solvodor.duview.task.BaseRequestTask;
import com.solvodor.duview.task.HttpRequestTask;
import com.solvodor.duview.task.PayloadType;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.DebugLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlRequestTask extends Task {

	public static boolean logEnabled = DebugLog.debugLogging;
    public static final String TAG = XmlRequestTask.class.getSimpleName();

    private BaseRequestTask  requestTask = null;
	private String url;
    /**
     * Serves as both the SAX content handler and the error handler, and is the task's result.
     */
    private SmilParser parser;

	
	public XmlRequestTask(ResultListener listener, String url) {
		super(listener);
		if(logEnabled) DebugLog.logDebugValue(TAG, this, "ctor()");
		this.url = url;
	}

    public String getUrl(){
        return this.url;
    }

    @Override
	protected void onExecute() {
		if(logEnabled) DebugLog.logDebugValue(TAG, this, "onExecute");

        AuthData authData = AuthData.loadCurrent();

        RequestParams requestParams = new RequestParams();
        // Anonymous logins send no auth token or user name, only the client id.
        if(!authData.getAnonymous()) {
            requestParams.put("auth", authData.getToken());
            requestParams.put("u", authData.getUserName());
        }

        requestParams.put("clientId", MainApp.getInstance().getPlayReadyDeviceId().toString());

        // If encoding fails, this fallback becomes an empty string after substring(1), giving a
        // URL that ends in "&".
        String requestParamQuery = " ";
        try {
            requestParamQuery = requestParams.toQueryString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The first character of the query string is dropped and the rest is joined after "&", and
        // no "?" is added here. For example, if toQueryString returned "?u=a" and url were
        // "p?x=1", fullUrl would be "p?x=1&u=a".
        String fullUrl = url + "&" + requestParamQuery.substring(1);
        // If the task is already in a completed state at this point, it finishes without sending
        // the request.
        if(isCompleted()){
            finish();
            return;
        }

        requestTask = new HttpRequestTask("GET", fullUrl, null, PayloadType.String);
        runSubTask(requestTask);
	}

    @Override
    protected void onReset() {
        super.onReset();
        // Forgets the old sub-task, so cancel() on a reset task does not reach a stale request.
        requestTask = null;
    }

    @Override
    public Object getResult(){
        return parser;
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        if(requestTask != null) requestTask.cancel(mayInterruptIfRunning);
        // An interrupting cancel sets Canceled, and a non-interrupting one sets CanceledWithNotif.
        setStatus(mayInterruptIfRunning ? Status.Canceled : Status.CanceledWithNotif);
    }

    @Override
    public void onResult(Task task, boolean canceled) {
        if(logEnabled) DebugLog.logDebugValue(TAG, this, "onReturnFromTask");

        super.onResult(task, canceled);

        // Results from any other task are ignored.
        if(task == requestTask) {
            if (requestTask.hasError()) {
                // A request error is passed through unchanged; only the parse problems below
                // become a Processing error.
                fail(requestTask.getError());
            }
            else {
                parser = new SmilParser();
                try{
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    xr.setFeature("http://xml.org/sax/features/namespaces", true);
                    // the response comes from the network: never resolve external entities
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    xr.setContentHandler(parser);
                    xr.setErrorHandler(parser);

                    String data = requestTask.getText();
                    if(logEnabled) DebugLog.logDebug(TAG, "data: "+data);
                    xr.parse(new InputSource(new StringReader(data)));
                    // finish() is reached only after the whole document parsed without an
                    // exception.
                    finish();
                }
                catch (IOException e){
                    // Clearing the parser keeps a partly filled result from being returned by
                    // getResult.
                    parser = null;
                    fail(new TypedValue2(TypedValue2.Origin.Processing));
                    e.printStackTrace();
                } catch (SAXException e) {
                    parser = null;
                    fail(new TypedValue2(TypedValue2.Origin.Processing));
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    parser = null;
                    fail(new TypedValue2(TypedValue2.Origin.Processing));
                    e.printStackTrace();
                }
            }
        }
    }
}
