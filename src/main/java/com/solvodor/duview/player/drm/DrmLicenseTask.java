/*
 * Turns a media URL into a DRM content source and makes it the task's result once playback rights
 * are in place. onExecute opens the content and checks its rights: valid, on-demand or clear
 * content goes straight to startPlayback, while missing, future, expired or untrusted-time rights
 * go to acquireLicense2. That method runs the agent's license request on a new thread and blocks
 * the calling thread for up to 30 seconds on a latch that the handler callbacks release. The
 * callbacks and the waiting thread share the state field, which is written through setState, and
 * handleLicenseResult turns the final state into playback or into an error that ends the task.
 */
package com.solvodor.duview.player.drm;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.PidReference;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.TaggedLock;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.PlayReadySoapError;
import com.obmelia.drmagent.v2.utils.PlayReadyDRMLicenseAcquisitionHandler;

import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class DrmLicenseTask extends Task
{
	public static boolean verbose = DebugLog.debugLogging;
	public static final String TAG = DrmLicenseTask.class.getSimpleName();
	
	/**
	 * Outcome of one license request; setState can still replace NONE and
	 * LICENSE_ACKNOWLEDGEMENT_REQUESTED, but every other value stays once set.
	 */
	protected static enum LicenseState
	{
		NONE,
		SUCCESS,
		TIMEOUT,
		CANCELLED,
		ERROR,
		JOIN_DOMAIN_REQUIRED,
		JOIN_DOMAIN_SUCCESS,
		LICENSE_ACKNOWLEDGEMENT_REQUESTED;	
	}
	
	private String contentUrl;
	private String licenseUrl;
	private String userId;
	private String sessionId;
	
	Context context;
	private boolean offline = false;
	
	/**
	 * Passed unchanged to DrmAgentDelegate.acquireLicense; the constructor sets it to null.
	 */
	String customData;
	private DRMContentInfo source;
	/**
	 * Assigned only in startPlayback and returned by getResult.
	 */
	private DRMContentInfo activeSource;
	private DRMContent content;
	
	private DRMLicenseAcquisitionHandler licenseHandler;
	/**
	 * Guards writes to state, which come both from the license thread's callbacks and from the
	 * waiting thread.
	 */
	private Lock stateLock = new TaggedLock();
	private LicenseState state = LicenseState.NONE;
	private byte[] payload = null;
	
	public DrmLicenseTask(ResultListener listener, Context context, String url, MediaFile mediaFile)
	{
		super(listener);
		
		this.context = context;
		this.contentUrl = url;
		
		// The license URL is the pid of the first release, so the media file needs at least one
		// release and that entry must be a PidReference, or this throws.
		this.licenseUrl = ((PidReference) mediaFile.getReleases().get(0)).getPid();
		// The protected flag decides the offline mode that is passed to DrmContentLoader.open.
		this.offline = mediaFile.isProtected() == true;
		
		this.customData = null;
	}

	@Override
	public Object getResult()
	{
		return this.activeSource;
	}
	
	@Override
	protected void onExecute()
	{
		// Without stored auth data userId keeps its previous value, which is null for a new task;
		// both ids are used only when LicenseUrlBuilder rebuilds the license URL.
		AuthData authData = AuthData.loadCurrent();
		if (authData != null)
		{
			userId = authData.getToken();
		}
		sessionId = AppConfig.getInstance().getSessionId();
		source = null;
		URI uri = URI.create(this.contentUrl);
		
		try
		{
			// Any failure to open is reported as a processing error, and the task returns here
			// without a source.
			source = DrmContentLoader.open(this.context, uri, this.offline);
		}
		catch (Exception error)
		{
			setError(new TypedValue2(TypedValue2.Origin.Processing, error));
		
			return;
		}

		this.content = source.getDrmContent(this.context);

		// A source that yields no DRM content is reported as a general DRM error.
		if (this.content == null)
		{
			DebugLog.logError(TAG, "Error while opening content");
			setError(new TypedValue2(TypedValue2.Origin.Processing, DRMError.GENERAL_DRM_ERROR));
		}
		else
		{
			if (this.content.isProtected())
			{
				DRMRights.DRMRightsType rightsType = this.content.getDRMRights().getDRMRightsType();
				// Valid or on-demand rights start playback at once; no rights, untrusted time,
				// future rights and expired rights fetch a license, which blocks this thread
				// inside acquireLicense2.
				switch (rightsType)
				{
					case VALID:
						if (verbose) DebugLog.logDebug(TAG, "Rights available ... starting player");
						startPlayback();
						break;
					case RIGHTS_ON_DEMAND:
						// DRMRightsType for live streams is actually not known, the rights should have being delivered...
						if (verbose) DebugLog.logDebug(TAG, "Rights availability is actually not known (for this live stream), the rights should have being delivered... starting player");
						startPlayback();
						break;
					case UNTRUSTED_TIME:
					case NO_RIGHTS:
						if (verbose) DebugLog.logDebug(TAG, "No rights available");
						acquireLicense2();
						break;
					case RIGHTS_IN_FUTURE:
						if (verbose) DebugLog.logDebug(TAG, "Rights in the future");
						acquireLicense2();
						break;
					case EXPIRED:
						if (verbose) DebugLog.logDebug(TAG, "Rights expired");
						acquireLicense2();
						break;
					// Any other rights type is recorded as the error value and is then also
					// thrown.
					default:
						if (verbose) DebugLog.logDebug(TAG, "No rights available");
						setError(new TypedValue2(TypedValue2.Origin.Processing, rightsType));
						
						throw new RuntimeException("Unhandled DRM rights type: " + rightsType);
				}
			}
			else
			{
				if (verbose) DebugLog.logDebug(TAG, "Content is clear-text... starting player");
				startPlayback();
			}
		}
	}
	
	/**
	 * Removes the audio-only entry from the quality levels and writes the list back, so the passed
	 * object itself is changed and returned. A list with no audio-only entry is left as it was,
	 * and null in gives null out.
	 */
	public static DRMContent stripAudioOnlyLevels(DRMContent content)
	{
		DRMContent adjustedContent;
		if(content == null)
		{
			adjustedContent = null;
		}
		else
		{
			List<DRMContent.VideoQualityLevel> qualityLevels = content.getVideoQualityLevels();
			if(verbose) DebugLog.logDebug(TAG, "DRMContent before: ");
			logQualityLevels(content);

			qualityLevels.remove(DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL);

			content.setVideoQualityLevels(qualityLevels);
			adjustedContent = content;
			if(verbose) DebugLog.logDebug(TAG, "DRMContent after: ");
			logQualityLevels(content);
		}
		
		return adjustedContent;
	}
	
	/**
	 * Publishes source as the result. When a source is present it drops the audio-only levels from
	 * its DRM content and finishes; otherwise it reports an error.
	 */
	private void startPlayback()
	{
		this.activeSource = this.source;
		
		if (this.activeSource != null)
		{
			// The return value is unused; the change is made in place on the object that
			// getDrmContent returns.
			stripAudioOnlyLevels(this.activeSource.getDrmContent(this.context));
			
			// Complete the task.
			this.finish();
		}
		else
		{
			this.setError(new TypedValue2(TypedValue2.Origin.Processing));
		}
	}
	
	/**
	 * Walks every quality level even when verbose is off; each log line shows the level's index,
	 * profile, bitrate, width and height.
	 */
	public static void logQualityLevels(DRMContent content)
	{
		if (DrmLicenseTask.verbose) DebugLog.logDebug(TAG, "DRMContent: " + content + " \n" + content.toString());
		int n = 0;
		Iterator<DRMContent.VideoQualityLevel> iterator = content.getVideoQualityLevels().iterator();

		while (iterator.hasNext())
		{
			DRMContent.VideoQualityLevel qualityLevel = iterator.next();
			if (DrmLicenseTask.verbose) DebugLog.logDebug(TAG, n++ + ".  Profile=" + qualityLevel.mVideoProfile.name() + " bitrate=" + qualityLevel.mBitRate + " bps (W=" + qualityLevel.mWidth + "H=" + qualityLevel.mHeight + ")");
		}
	}
	
	protected void acquireLicense2()
	{
		// Starting from NONE keeps a state left by an earlier run from blocking setState.
		this.state = LicenseState.NONE;
		
		// Released by the license handler once the acquisition has ended.
		final CountDownLatch latch = new CountDownLatch(1);
		
		Thread licenseTask = new Thread()
		{
			public void run()
			{
				// The cocktail handler serves every format except Smooth Streaming with a
				// non-PlayReady scheme. For example, Smooth Streaming with PlayReady keeps it,
				// while Smooth Streaming with another scheme gets the plain handler.
				boolean useCocktail = true;
				
				DRMScheme drmScheme = DrmLicenseTask.this.content.getDRMScheme();
				
				if (DrmLicenseTask.this.content.getDRMContentFormat() == DRMContentFormat.SMOOTH_STREAMING)
				{
					switch (drmScheme)
					{
						case PLAYREADY:
							if (verbose) DebugLog.logDebug(TAG, "Windows Media Content format detected with DRM scheme of PlayReady, will use cocktail license");
							break;
						default:
							useCocktail = false;
							break;
					}
				}
				
				if (useCocktail)
				{
					// In the cocktail handler each ending callback records a state and releases
					// the latch, so the waiting thread can go on.
					DrmLicenseTask.this.licenseHandler = new PlayReadyDRMLicenseAcquisitionHandler(DrmAgentDelegate.agent)
					{
						private String extraXml = null;
						
						@Override
						protected void processError(PlayReadySoapError error)
						{
							if (error != null)
							{
								String faultCode = error.getFaultCode();
								String faultString = error.getFaultString();
								String faultActor = error.getFaultActor();
						        String statusCode = error.getStatusCode();
						        String serviceId = error.getServiceId();
						        String customData = error.getCustomData();
						        String redirectUrl = error.getRedirectUrl();
						        
						        if (verbose) DebugLog.logDebug(TAG, "Received PlayReady Soap Error: ");
						        if (verbose) DebugLog.logDebug(TAG, "    FaultCode: " + faultCode);
						        if (verbose) DebugLog.logDebug(TAG, "    FaultString: " + faultString);
						        if (verbose) DebugLog.logDebug(TAG, "    FaultActor: " + faultActor);
						        if (verbose) DebugLog.logDebug(TAG, "    StatusCode: " + statusCode);
						        if (verbose) DebugLog.logDebug(TAG, "    ServiceId: " + serviceId);
						        if (verbose) DebugLog.logDebug(TAG, "    CustomData: " + customData);
						        if (verbose) DebugLog.logDebug(TAG, "    RedirectUrl: " + redirectUrl);
							}
						}

						@Override
						protected boolean isCancelled()
						{
							// Cancellation is reported only while state is CANCELLED.
							return DrmLicenseTask.this.state == LicenseState.CANCELLED;
						}
						
						@Override
						protected void cancelled()
						{
							// Releasing the latch here leaves state unchanged, and
							// handleLicenseResult treats any state other than SUCCESS as an error.
							latch.countDown();
						}
						
						@Override
						protected void licenseAcknowledged()
						{
							if (verbose) DebugLog.logDebug(TAG, "License acknowledged !");
							DrmLicenseTask.this.setState(LicenseState.SUCCESS);
							latch.countDown();
						}
						
						@Override
						public void licenseInstalled()
						{
							if (verbose) DebugLog.logDebug(TAG, "License installed !");
							// Do not consider we are done yet if a license acknowledgement was requested.
							if (DrmLicenseTask.this.state != LicenseState.LICENSE_ACKNOWLEDGEMENT_REQUESTED)
							{
								DrmLicenseTask.this.setState(LicenseState.SUCCESS);
								latch.countDown();
							}
						};
						
						@Override
						protected void licenseAcknowledgementRequested(URL customAckUrl, String customAckXml)
						{
							if (verbose) DebugLog.logDebug(TAG, "License acknowledgement requested !");
							// Marking the request keeps licenseInstalled from finishing early.
							// setState still lets this state be replaced by SUCCESS from
							// licenseAcknowledged, by ERROR or by TIMEOUT.
							DrmLicenseTask.this.setState(LicenseState.LICENSE_ACKNOWLEDGEMENT_REQUESTED);
							super.licenseAcknowledgementRequested(customAckUrl, customAckXml);
						}

						@Override
						public void error(String message, Exception error)
						{
							if (verbose) DebugLog.logDebug(TAG, "Error:  " + message + "\n" + error);
							// The first final state wins, so setState ignores an error that
							// arrives after SUCCESS.
							DrmLicenseTask.this.setState(LicenseState.ERROR);
							latch.countDown();
						}
						
						@Override
						public void acquireLicense(DRMContent content, URL licenseUrlOverride, byte[] customData)
						{
							try
							{
								if (verbose) DebugLog.logDebug(TAG, "Acquiring license from: " + licenseUrlOverride);

								String triggeredIssuer = "Guido";
								
								// When the override URL contains that issuer string it is used
								// unchanged. Any other URL is rebuilt by LicenseUrlBuilder from
								// the context, source, user id, session id and release pid.
								if (licenseUrlOverride.toString().contains(triggeredIssuer))
								{
									if (verbose) DebugLog.logDebug(TAG, "Detected the GUIDO license server issuer - will add required headers");
								
									this.extraXml = this.extraXml + "</play></profile>";
									
									super.acquireLicense(content, licenseUrlOverride, customData);
								}
								else
								{
									super.acquireLicense(content, LicenseUrlBuilder.buildLicenseUrl(DrmLicenseTask.this.context, licenseUrlOverride, DrmLicenseTask.this.source, DrmLicenseTask.this.userId, DrmLicenseTask.this.sessionId, DrmLicenseTask.this.licenseUrl), customData);
								}
					        }
					        catch (DRMAgentException error)
					        {
					        	if (verbose) ThrowableExtension.printStackTrace(error);
					        }
						}
					};
					
					// Indicate whether license acknowledgements should be sent asynchronously in cocktail scheme.
					((PlayReadyDRMLicenseAcquisitionHandler)DrmLicenseTask.this.licenseHandler).setAcknowledgeLicenseAsynchronously(DrmLicenseTask.this.isAcknowledgeAsync());
				}
				else
				{
					// Plain handler with no acknowledgement step, so licenseInstalled alone counts
					// as success.
					DrmLicenseTask.this.licenseHandler = new PlayReadyDRMLicenseAcquisitionHandler(DrmAgentDelegate.agent)
					{
						protected boolean isCancelled()
						{
							// Any state other than NONE counts as cancelled, so once the waiting
							// thread sets TIMEOUT the acquisition reports cancellation.
							return (DrmLicenseTask.this.state != LicenseState.NONE);
						}

						protected void cancelled()
						{
							latch.countDown();
						}

						@Override
						public void licenseInstalled()
						{
							DrmLicenseTask.this.setState(LicenseState.SUCCESS);
							latch.countDown();
						}

						@Override
						public void error(String message,
												   Exception error)
						{
							if (verbose) DebugLog.logDebug(TAG, "Error received: " + message);
							DrmLicenseTask.this.setState(LicenseState.ERROR);
							latch.countDown();
						}
					};
				}
				
				// Hands the chosen handler to the agent; its callbacks run while the starting
				// thread waits on the latch.
				DrmAgentDelegate.acquireLicense(DrmLicenseTask.this.context, DrmLicenseTask.this.content, DrmLicenseTask.this.customData, DrmLicenseTask.this.licenseHandler);
			}
		};
		
		licenseTask.start();
		
		// Stays false when the wait is interrupted, so an interrupted wait is treated like a
		// timeout.
		boolean notTimedOut = false;
		try
		{
			// True only if a callback counted the latch down within 30 seconds.
			notTimedOut = latch.await(30, TimeUnit.SECONDS);
		}
		catch (InterruptedException error)
		{
			ThrowableExtension.printStackTrace(error);
		}
		
		if (verbose) DebugLog.logDebug(TAG, "Wait completed: " + this.state);
		if (!notTimedOut)
		{
			if (verbose) DebugLog.logDebug(TAG, "Not activated, setting timeout as result");
			// setState ignores this if a final state arrived just after the wait ended, but it
			// does replace a pending acknowledgement request.
			this.setState(LicenseState.TIMEOUT);
		}
		
		this.handleLicenseResult(this.state);		
	}
	
	/**
	 * Only null, NONE and LICENSE_ACKNOWLEDGEMENT_REQUESTED can be replaced. For example, SUCCESS
	 * followed by ERROR keeps SUCCESS, while an acknowledgement request followed by TIMEOUT
	 * becomes TIMEOUT.
	 */
	private void setState(LicenseState newState)
	{
		this.stateLock.lock();
		
		try
		{
			// Do not override a terminal state
			if (this.state == null ||
					this.state == LicenseState.NONE ||
					this.state == LicenseState.LICENSE_ACKNOWLEDGEMENT_REQUESTED)
			{
				this.state = newState;
			}
		}
		finally
		{
			this.stateLock.unlock();
		}
	}

	protected boolean isAcknowledgeAsync()
	{
		// The flag is false when the preference has never been written, so acknowledgements are
		// then not sent asynchronously.
		SharedPreferences pref = this.context.getSharedPreferences("obmeLiaSharedPref", Context.MODE_PRIVATE);
		return pref.getBoolean("PREFERENCES_ACKNOWLEDGE_LICENSES_ASYNCHRONOUSLY", false);
	}
	
	/**
	 * SUCCESS leads to startPlayback, which finishes the task itself. TIMEOUT, ERROR, NONE and any
	 * other state become a processing error that carries that state.
	 */
	protected void handleLicenseResult(LicenseState result)
	{
		if (result == LicenseState.SUCCESS)
		{
			this.startPlayback();
		}
		else
		{
			DebugLog.logError(TAG, "Error while retrieving license, result: " + result);
			setError(new TypedValue2(TypedValue2.Origin.Processing, result));
			// Ends the task, so the player hears of the refused licence.
			this.finish();
		}
	}
}
