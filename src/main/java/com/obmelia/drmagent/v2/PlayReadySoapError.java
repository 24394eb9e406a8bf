/*
 * Pulls the fault and PlayReady status fields out of a SOAP error message by walking it once with
 * an XML pull parser inside the constructor; the getters then return what was captured, or null
 * for elements that were not found. The factory and parser are static and shared by every
 * instance, so the constructor holds the class lock while it reuses them. Text is credited to the
 * most recent start tag, and a later non-blank value under the same tag name replaces an earlier
 * one.
 */
package com.obmelia.drmagent.v2;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the error soap messages and pulls out the relevant fields.
 */
public class PlayReadySoapError
{
	public static final String TAG = "PlayReadySoapError";

	private String mFaultCode;
	private String mFaultString;
	private String mFaultActor;
	private String mStatusCode;
	private String mServiceId;
	private String mCustomData;
	private String mRedirectUrl;

	/**
	 * Created lazily on first use and kept for all later instances; only touched while the class
	 * lock is held.
	 */
	static private XmlPullParserFactory mParserFactory = null;
	static private XmlPullParser mParser = null;

	/**
	 * Initialize the error fields by pulling them out of the error soap xml.
	 *
	 * @param data The soap xml error data.
	 */
	public PlayReadySoapError(String data)
	{
		int eventType;
		String currentName = null;

		synchronized (PlayReadySoapError.class) {
		try {
			System.currentTimeMillis();

			// Create a new XML parser
			if (mParserFactory == null)
			{
				mParserFactory = XmlPullParserFactory.newInstance();
			}

			if (mParser == null)
			{
				mParser = mParserFactory.newPullParser();
			}

			// setInput resets the shared parser onto the new document, so state from the previous
			// message does not carry over.
			mParser.setInput(new StringReader(data));

			System.currentTimeMillis();
			System.currentTimeMillis();

			eventType = mParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						currentName = mParser.getName();
						break;
					case XmlPullParser.TEXT:
	
						// Fill out the information we are looking for.
						String text = mParser.getText();
						// Whitespace-only text between tags is skipped so it cannot overwrite a
						// field that was already captured.
						if ((text.trim().length() == 0) || (text.trim().length() == 0))
						{
							break;
						}
	
						// Names are matched exactly and case-sensitively: the SOAP fault fields
						// are lowercase, while the status detail fields are capitalized.
						if (currentName.compareTo("faultcode") == 0)
						{
							mFaultCode = text;
						}
						else if (currentName.compareTo("faultstring") == 0)
						{
							mFaultString = text;
						}
						else if (currentName.compareTo("faultactor") == 0)
						{
							mFaultActor = text;
						}
	
						else if (currentName.compareTo("StatusCode") == 0)
						{
							mStatusCode = text;
						}
						else if (currentName.compareTo("ServiceId") == 0)
						{
							mServiceId = text;
						}
						else if (currentName.compareTo("CustomData") == 0)
						{
							mCustomData = text;
						}
						else if (currentName.compareTo("RedirectUrl") == 0)
						{
							mRedirectUrl = text;
						}
	
						break;
					default:
						break;
				}

				// Go to the next event type
				eventType = mParser.next();
			}

			System.currentTimeMillis();
		}
		catch (Exception e)
		{
			// On any failure, fields already captured are kept, and only a missing fault code or
			// fault string falls back to a generic 500 server error.
			if (mFaultCode == null)
			{
				mFaultCode="500";
			}

			if (mFaultString == null)
			{
				mFaultString="Internal Server Error";
			}

		}
		}

	}

	public String getFaultCode()
	{
		return mFaultCode;
	}

	public String getFaultString()
	{
		return mFaultString;
	}

	public String getFaultActor()
	{
		return mFaultActor;
	}

	public String getStatusCode()
	{
		return mStatusCode;
	}

	public String getServiceId()
	{
		return mServiceId;
	}

	public String getCustomData()
	{
		return mCustomData;
	}

	public String getRedirectUrl()
	{
		return mRedirectUrl;
	}

}
