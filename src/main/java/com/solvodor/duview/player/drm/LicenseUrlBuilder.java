package com.solvodor.duview.player.drm;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;

/**
 * Builds the license acquisition URL, either by appending the account parameters
 * or, for the Web Initiator test portal, by reconstructing it.
 */
@SuppressWarnings("WeakerAccess")
public class LicenseUrlBuilder extends LicenseUrlBuilderBase
{
	private static final String TAG = LicenseUrlBuilder.class.getSimpleName();

	/**
	 * Read once at class load from DebugLog.debugLogging. Being public and static, it can be
	 * switched later for every caller.
	 */
	public static boolean debug = DebugLog.debugLogging;

	/**
	 * Checks whether the URL points to one of the Web Initiator test portals.
	 *
	 * @param url the URL to check
	 * @return true if web initiator detected, false otherwise
	 */
	protected static boolean isWebInitiatorUrl(String url)
	{
		boolean result = false;

		// Plain case-sensitive prefix match, so the explicit ":80" forms need their own entries. A
		// null url throws NullPointerException.
		if (url.startsWith("http://essdrmproducts-eu.obmelia.com/test-portal/") ||
				url.startsWith("http://essdrmproducts-eu.obmelia.com:80/test-portal/") ||
				url.startsWith("http://essdrmproducts.obmelia.com/safenet-test-portal/") ||
				url.startsWith("http://essdrmproducts.obmelia.com:80/safenet-test-portal/"))
		{
			result = true;
		}

		if (debug) DebugLog.logDebug(TAG, "Web Initiator: " + (result ? "supported" : "not supported"));

		return result;
	}

	/**
	 * Get all the License-related options from the preferences, and create a request to the Web Initiator.
	 *
	 * @param context an Android context
	 * @return a string containing the required parameters (without bootstrap URL)
	 */
	protected static String buildPlayRightParams(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("obmeLiaSharedPref", Context.MODE_PRIVATE);
		boolean forceTimeBasedLicenseForContent = settings.getBoolean("PREFERENCES_FORCE_TIMEBASED_LICENSE_FOR_CONTENT", false);
		boolean forceOPLLicenseForContent = settings.getBoolean("PREFERENCES_FORCE_OPL_LICENSE_FOR_CONTENT", false);
		boolean forceIntervalLicenseForContent = settings.getBoolean("PREFERENCES_FORCE_INTERVAL_LICENSE_FOR_CONTENT", false);
		int numberOfSecondsForInterval = settings.getInt("PREFERENCES_INTERVAL_LICENSE_NUM_SECONDS", 30);
		int numberOfMinutesForTimeBased = settings.getInt("PREFERENCES_TIMEBASED_LICENSE_NUM_MINUTES", 5);
		int OPLLevel = settings.getInt("PREFERENCES_OPL_LICENSE_LEVEL", 100);
		String playEnablers = "";

		try
		{
			// If parsing fails, the error is logged and no PlayEnablers parameter is added. A
			// failure part-way through keeps the entries read so far.
			JSONArray jsonArray = new JSONArray(settings.getString("PREFERENCES_PLAY ENABLERS", "[]"));

			for (int i = 0; i < jsonArray.length(); i++)
			{
				// Each entry is prepended, so ["a","b","c"] yields "c,b,a".
				playEnablers = jsonArray.getString(i) + (playEnablers.length() == 0 ? "" : ",") + playEnablers;
			}
		}
		catch (Exception e)
		{
			ThrowableExtension.printStackTrace(e);
			DebugLog.logError(TAG, "Unexpected error " + e.toString());
		}

		if (debug)
			DebugLog.logDebug(TAG, "Force time-based license: " + (forceTimeBasedLicenseForContent ? "Yes" : "No"));

		if (debug) DebugLog.logDebug(TAG, "Number of Minutes: " + numberOfMinutesForTimeBased);

		if (debug) DebugLog.logDebug(TAG, "Force OPL license: " + (forceOPLLicenseForContent ? "Yes" : "No"));

		if (debug) DebugLog.logDebug(TAG, "OPL Level: " + OPLLevel);

		if (debug) DebugLog.logDebug(TAG, "Force Interval license: " + (forceIntervalLicenseForContent ? "Yes" : "No"));

		if (debug) DebugLog.logDebug(TAG, "Number of Second: " + numberOfSecondsForInterval);

		if (debug) DebugLog.logDebug(TAG, "Play enablers: " + playEnablers);

		String playRightParams = "PlayRight=1";

		if (forceTimeBasedLicenseForContent)
		{
			try
			{
				// BeginDate is now minus N minutes. Adding 2N to that gives Expiration at now plus
				// N. With N=5 at 12:00:00 the window is 11:55:00 to 12:05:00.
				Calendar now = Calendar.getInstance();

				now.add(Calendar.MINUTE, -numberOfMinutesForTimeBased);
				// The date is formatted as MM/dd/yyyy HH:mm:ss. The space becomes "+"
				// (URLEncoder's form), while slashes and colons stay as they are.
				playRightParams = playRightParams + "&BeginDate=" + String.format("%1$tm/%1$td/%1$tY %1$tH:%1$tM:%1$tS", now).replaceAll(" ", URLEncoder.encode(" ", "UTF-8"));

				now.add(Calendar.MINUTE, 2 * numberOfMinutesForTimeBased);
				playRightParams = playRightParams + "&Expiration=" + String.format("%1$tm/%1$td/%1$tY %1$tH:%1$tM:%1$tS", now).replaceAll(" ", URLEncoder.encode(" ", "UTF-8"));
			}
			catch (Exception e)
			{
				ThrowableExtension.printStackTrace(e);
				DebugLog.logError(TAG, "Unexpected error " + e.toString());
			}
		}

		if (forceIntervalLicenseForContent)
		{
			playRightParams = playRightParams + "&FirstPlayExpiration=" + numberOfSecondsForInterval;
		}

		if (forceOPLLicenseForContent)
		{
			playRightParams = playRightParams + "&UncompressedDigitalVideoOPL=" + OPLLevel;
		}

		// Entries are added comma-joined and unencoded. The only caller shown hex-encodes the
		// whole rights string afterwards.
		if (playEnablers.length() != 0)
		{
			playRightParams = playRightParams + "&PlayEnablers=" + playEnablers;
		}

		// With the interval and OPL defaults forced, this gives
		// "PlayRight=1&FirstPlayExpiration=30&UncompressedDigitalVideoOPL=100".
		return playRightParams;
	}

	/**
	 * This method constructs the LA URL.
	 * @param context an Android context
	 * @param laUrlFromHeader the license acquisition URL from the content header
	 * @param drmContentInfo content instance for this piece of content
	 * @param licenseAcquisitionExpression value of the "auth" parameter
	 * @param licenseAcquisitionExpressionComparisonOperator value of the "account" parameter
	 * @param licenseAcquisitionExpressionValue value of the "releasePid" parameter
	 * @return a valid URL (non-nullable), with the account parameters appended or reconstructed (web initiator)
	 */
	public static URL buildLicenseUrl(
			Context context,
			URL laUrlFromHeader,
			DRMContentInfo drmContentInfo,
			String licenseAcquisitionExpression,
			String licenseAcquisitionExpressionComparisonOperator,
			String licenseAcquisitionExpressionValue)
	{
		URL laUrlToUse;
		String laUrlToUseStr;
		SharedPreferences settings = context.getSharedPreferences("obmeLiaSharedPref", Context.MODE_PRIVATE);
		boolean forceAcknowledgement = settings.getBoolean("PREFERENCES_FORCE_ACKNOWLEDGEMENT_LICENSE_FOR_CONTENT", false);
		// When this preference is true, Web Initiator reconstruction is skipped and the account
		// parameters are always appended.
		boolean ignoreUrlFromHeader = settings.getBoolean("PREFERENCES_USE_URL_FROM_HEADER", false);

		if (debug) DebugLog.logDebug(TAG, "License Acquisition URL from header: " + laUrlFromHeader);

		if (debug)
			DebugLog.logDebug(TAG, "Force Acknowledgement: " + (forceAcknowledgement ? "Yes" : "No"));

		// The override replaces the header URL for both branches below. Without an override,
		// laUrlFromHeader must be non-null.
		if (drmContentInfo.laUrlOverride != null)
		{
			if (debug) DebugLog.logDebug(TAG, "Using mLaURLOverride: " + drmContentInfo.laUrlOverride);

			laUrlFromHeader = drmContentInfo.laUrlOverride;
		}

		laUrlToUseStr = laUrlFromHeader.toString();

		// the following logic is only for Web Initiator: a test portal URL followed by ?b=
		if (!ignoreUrlFromHeader && isWebInitiatorUrl(laUrlToUseStr) && laUrlToUseStr.contains("?b="))
		{
			if (debug) DebugLog.logDebug(TAG, "Detected the TTS license server, will reconstruct the LA_URL accordingly");

			try
			{
				// Takes the text between the first and second '='. This holds only when "b" is the
				// sole query parameter and no '=' comes before it.
				String compositePayload = laUrlToUseStr.split("=")[1];
				String decompositePayload = new String(ByteUtils.hexToBytes(compositePayload));
				String payload = null;

				// split takes a regex, so the pipes are escaped. An unescaped "||" would match the
				// empty string and split between every character.
				for (String entry : decompositePayload.split("\\|\\|"))
				{
					if (debug) DebugLog.logDebug(TAG, "Segment: " + entry);

					if (entry.startsWith("cid"))
					{
						payload = entry.split("=")[1];

						break;
					}
				}

				// If no "cid" segment is found, nothing is rebuilt and the code falls through to
				// appending the account parameters.
				if (payload != null)
				{
					String playRightParams = buildPlayRightParams(context);
					// With default settings this gives
					// "m=PRDynamicSilentLicenseDelivery||acid=eval||rights=PlayRight=1||cid=<cid>".
					// The '=' and '&' inside rights are harmless because the whole string is
					// hex-encoded.
					String newComposite = "m=PRDynamicSilentLicenseDelivery||" + (forceAcknowledgement ? "acknowledgeLicenseInstall=true||" : "") + "acid=eval||rights=" + playRightParams + "||cid=" + payload;

					// Always targets the -eu test-portal host, whichever of the four prefixes
					// matched.
					laUrlToUseStr = "http://essdrmproducts-eu.obmelia.com/test-portal/device/portal?b=" + ByteUtils.stringToHex(newComposite);

					laUrlToUse = new URL(laUrlToUseStr);

					if (debug) DebugLog.logDebug(TAG, "New URL: " + laUrlToUse);

					return laUrlToUse;
				}
			}
			catch (Exception e)
			{
				// Any failure (no '=' after "b", a bad payload or a malformed URL) becomes a
				// RuntimeException whose message carries only the source URL.
				DebugLog.logError(TAG, "Error while constructing URL based on: " + laUrlFromHeader);
				throw new RuntimeException("Error while constructing URL from: " + laUrlFromHeader);
			}
		}

		// no Web Initiator URL was built: append the account parameters to the URL from header or mLaURLOverride
		laUrlToUseStr = laUrlFromHeader.toString() + "?schema=1.0&account=" + licenseAcquisitionExpressionComparisonOperator + "&auth=" + licenseAcquisitionExpression + "&releasePid=" + licenseAcquisitionExpressionValue;

		try
		{
			laUrlToUse = new URL(laUrlToUseStr);
		}
		catch (MalformedURLException e)
		{
			DebugLog.logError(TAG, "Error while parsing url: " + laUrlFromHeader);

			throw new RuntimeException("Error while attempting to use LA URL override: " + laUrlFromHeader);
		}

		if (debug)
			DebugLog.logDebug(TAG, "Returning unmodified LA URL (from header or mLaURLOverride): " + laUrlFromHeader);

		return laUrlToUse;
	}
}
