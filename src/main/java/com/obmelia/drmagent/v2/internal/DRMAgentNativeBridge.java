package com.obmelia.drmagent.v2.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.obmelia.dasland.Dasland;
import com.obmelia.dasland.DeviceReport;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMAgentVersionInfo;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMLogLevel;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.InstallEntitlementRequest;
import com.obmelia.drmagent.v2.InstallEntitlementResponse;
import com.obmelia.drmagent.v2.PKIType;
import com.obmelia.drmagent.v2.SecureDeviceResult;
import com.obmelia.drmagent.v2.internal.cache.CacheHelper;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaContent;
import com.obmelia.drmagent.v2.internal.http.HttpConnectionSettings;
import com.obmelia.drmagent.v2.internal.http.HttpDataRetriever;
import com.obmelia.drmagent.v2.internal.keyextensions.KeyExtensionManager;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.media.hls.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.media.hls.MediaType;
import com.obmelia.drmagent.v2.internal.media.hls.PlaylistWriter;
import com.obmelia.drmagent.v2.internal.media.manifest.HlsContentSource;
import com.obmelia.drmagent.v2.internal.pool.BufferPool;
import com.obmelia.drmagent.v2.internal.util.DeviceIndividualization;
import com.obmelia.drmagent.v2.internal.util.Preconditions;
import com.obmelia.drmagent.v2.internal.util.StreamBufferUtils;
import com.obmelia.drmagent.v2.utils.AudioTrackHelper;
import com.obmelia.drmagent.v2.utils.SubtitleTrackHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;

/**
 * Class containing native methods to invoke native counterparts in the JNI library.
 * For internal use only.
 */
public class DRMAgentNativeBridge {

	// //////////////////////////////////////////////////////////////////////////
	// Static Data
	// //////////////////////////////////////////////////////////////////////////
	/** Log tag */
	private static final String TAG = "DRMAgentNativeBridge";

	/** The system library directory of Android devices */
	private static final String DEFAULT_SYSTEM_LIBRARY_DIR = "/system/lib/";

	/** Flag to track the state of the bridge */
	private static boolean initialized = false;

	/** Flag indicating if external PKI has been loaded */
	private static boolean pkiAvailable = false;

	/** Tracking loaded libraries so we do not load them multiple times */
	private static Map<String, Boolean> loadedLibraries = new HashMap<String, Boolean>();

	/** 
	 * Tracking time of when last shakedown call was made, some time has
	 * to pass before we can do another call to shake things.
	 */
	private static long lastShakedownTime;

	/** Holds RAD information */
	private static RADInfo radInfo;

	/** Holds core agent information */
	private static CoreAgentInfo coreAgentInfo;

	/** Holds MemoryInfo available when printing version info */
	private static ActivityManager.MemoryInfo memoryInfo;

	/** Listener for error received from the native layer */
	static ErrorCallbackListener errorCallbackListener;

	/** Per-thread HTTP caching setting */
	static ThreadLocal<Boolean> httpCachingEnabled = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};

	/** Per-thread in-memory caching setting */
	static ThreadLocal<Boolean> inMemoryHttpCachingEnabled = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};

	/** Holder for the license acquisition handler */
	static ThreadLocal<DRMLicenseAcquisitionHandler> licenseAcquisitionHandlerHolder = new ThreadLocal<DRMLicenseAcquisitionHandler>() {
		@Override
		protected DRMLicenseAcquisitionHandler initialValue() {
			return null;
		}
	};
	
	/** 
	 * Thread local for holding contextual native http request parameters 
	 */
	static ThreadLocal<NativeHttpRequestContext> nativeHttpRequestContextHolder = new ThreadLocal<NativeHttpRequestContext>() {
		@Override
		protected NativeHttpRequestContext initialValue() {
			// Each thread gets its own context on first use, so overrides and redirect chains stay
			// within that thread.
			return new NativeHttpRequestContext();
		}
	};

	// //////////////////////////////////////////////////////////////////////////
	// Native Accessors
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Releases previously allocated memory
	 * @param ptr
	 */
	public static native void free(long ptr);

	/**
	 * Creates a native byte buffer.
	 * A byte buffer that must be freed via a call to {@link #releaseByteBuffer(ByteBuffer)}.
	 * @param size
	 * @return
	 */
	public static native ByteBuffer createByteBuffer(int size);

	/**
	 * Releases a native byte buffer.
	 * Must be passed a buffer that has been obtained by calling {@link #createByteBuffer(int)}.
	 * @param buffer
	 */
	public static native void releaseByteBuffer(ByteBuffer buffer);
	
	/** 
	 * Releases the state held by this bridge.
	 */
	public static void release() {
		// loadedLibraries is left untouched, so the library stays marked loaded and is not loaded
		// again. printMiscellaneousInfo needs another initialize after this.
		errorCallbackListener = null;
		memoryInfo = null;
		radInfo = null;
		coreAgentInfo = null;
		pkiAvailable = false;
		initialized = false;
	}

	/**
	 * Accesses the PlayReady device identifier.
	 * 
	 * @return
	 */
	public static UUID getPlayReadyDeviceID() {
		// The native ID bytes are hashed into a name-based (version 3) UUID, so the same bytes
		// always give the same UUID.
		return UUID.nameUUIDFromBytes(nativeGetPlayReadyDeviceID());
	}

	/**
	 * Resets the database store.
	 * @throws DRMAgentException 
	 */
	public static void databaseStoreReset(Context context) throws DRMAgentException {
		DRMAgentLogger.d(TAG, "Performing database store reset");
		
		// Without a context the library is not loaded here. It must already be loaded, or the
		// native call fails with UnsatisfiedLinkError.
		if (context!=null) {
			DRMAgentNativeBridge.loadAgentLibrary(context);
		}
		
		if (nativeDatabaseStoreReset()==-1) {
			throw new DRMAgentException("nativeDatabaseStoreReset() failed", DRMError.IO_ERROR);
		}
	}

	/**
	 * Ensure the local device is able to perform a secure device check on the local device.  Exceptions are thrown if not.
	 * @param handle
	 * @param context
	 * @throws DRMAgentException
	 */
	public static void ensureCanPerformSecureDeviceCheck(long handle, Context context) throws DRMAgentException {
		DRMAgentNativeBridge.loadAgentLibrary(context);
		
		int result = DRMAgentNativeBridge.nativeVerifyRootDetectionSupportFeature(handle);
		DRMError error = DRMErrorMapper.map(result);
		
		if (error != DRMError.SUCCESS) {
			switch (error) {
				case NOT_SUPPORTED:
					throw new DRMAgentException("Root-check not supported", error);
				case RAD_PARSE_ERROR:
					throw new DRMAgentException("Error parsing RAD", error);
				default:
					throw new DRMAgentException("Unexpected error", error);
			}
		}
	}
	
	/**
	 * Performs the secure device checks on the local device.
	 * @param context
	 * @return the result of the checks
	 */
	public static SecureDeviceResult performSecureDeviceCheck(Context context) throws DRMAgentException {
		SecureDeviceResult result = new SecureDeviceResult();
		
		try {
			Dasland dasland = new Dasland(context);
			
			DeviceReport dl = dasland.checkDevice();

			result.mPropertyCheckFailed = dl.bitFlag1;
			result.mFileSystemCheckFailed = dl.bitFlag2;
			result.mExecutableCheckFailed = dl.bitFlag3;
			result.mDirectoryPermissionCheckFailed = dl.bitFlag4;
			result.mBlackListedJavaPackages = dl.rootApkPaths;
			result.mBlackListedInstalledApplications = dl.rootPackages;

			// A verdict other than SECURE or INSECURE leaves the SafetyNet status at its default.
			if (dl.attestVerdict == DeviceReport.Verdict.SECURE) {
				result.mSafetyNetCheckStatus = SecureDeviceResult.SafetyNetCheckResult.SECURE;
			} else if (dl.attestVerdict == DeviceReport.Verdict.INSECURE) {
				result.mSafetyNetCheckStatus = SecureDeviceResult.SafetyNetCheckResult.INSECURE;
			}
			
			// Complement result with the raw report for later retrieval
			result.mRootCheckReport = (result.isSecureDevice()) ? null : dasland.getReport();
			
			DRMAgentLogger.v(TAG, "Returning secure device result: "+result);
			return result;
		} catch (Exception e) {

			// Any failure, including one inside the device check, is reported as
			// GENERAL_DRM_ERROR. Only the cause's message is kept.
			throw new DRMAgentException("Unexpected error: "+e.getMessage(), DRMError.GENERAL_DRM_ERROR);
		}
	}

	/**
	 * Checks whether the system time has been tampered or manipulated.
	 * @param context
	 * @return
	 */
	public static boolean isTimeTrusted(Context context) {
		// Without a context the library must already be loaded. Any non-zero native result means
		// trusted.
		if (context!=null) {
			DRMAgentNativeBridge.loadAgentLibrary(context);
		}
		return nativeIsTimeTrusted()!=0;
	}

	/**
	 * Notify the DRM Agent of the AV output state
	 * @param state the output state, starting at 1
	 * @param force
	 * @throws DRMAgentException 
	 */
	public static void setAVOutputState(int state, boolean force) throws DRMAgentException {
		// Callers count states from 1 and the native side from 0, so state 1 is passed as 0.
		if (nativeSetAVOutputState(state - 1, force)==-1) {
			throw new DRMAgentException("nativeSetAVOutputState() failed", DRMError.IO_ERROR);
		}
	}

	/**
	 * Purges actions in the storage.
	 * @throws DRMAgentException
	 */
	public static void databaseStoreCleanup() throws DRMAgentException {
		int res = nativeDatabaseStoreCleanup();
		if (res==-1) {
			throw new DRMAgentException("nativeDatabaseStoreCleanup() failed: "+res, DRMError.IO_ERROR);
		}
	}

	/**
	 * Initializes the DRM Agent with the provided configuration bytes.
	 * 
	 * @param context application context for the Android environment
	 * @param agentInstallerData the configuration data, RAD installer as bytes
	 * @param logLevel desired log level of the agent
	 * @param deviceRegenerationRequired passed on when retrieving the device identifier state
	 * @throws DRMAgentException when an error occurs while initializing the agent
	 * @return an opaque value that defines a context for the created native agent
	 */
	public static long initialize(Context context, byte[] agentInstallerData, DRMLogLevel logLevel, 
			boolean deviceRegenerationRequired) throws DRMAgentException {
		// DRM Agent will be initialized
		DRMAgentLogger.setLogLevel(logLevel);

		// Make sure the native library is loaded
		loadAgentLibrary(context);
		
		// Get the application directory
		String storeDir = DRMAgentUtils.getApplicationDirectory(context);
		
		// Check HDS file for PlayReady PKI
		boolean pkiPresent = pkiAvailable | validatePlayReadyHdsFile(storeDir);
		
		// Log PKI state
		DRMAgentLogger.d(TAG, "PKI availability: "+(pkiPresent ? "present" : "not present"));

		// Create container for RAD and core agent information that will be obtained by the native layer
		radInfo = new RADInfo();
		// New holders are created on every initialize. The native call fills them, and
		// printMiscellaneousInfo reads them afterwards.
		coreAgentInfo = new CoreAgentInfo();

		// Get the library directory
		String libraryDir;
		// A missing application library directory is not fatal here. /system/lib/ is passed to the
		// native layer instead.
		try {
			libraryDir = DRMAgentUtils.getLibraryDirectory(context);
		} catch (Exception e) {
			DRMAgentLogger.w(TAG, "Unable to find application directory, will default to /system/lib/");
			libraryDir = DEFAULT_SYSTEM_LIBRARY_DIR;
		}

		// Obtain the device identifier state
		DeviceIndividualization.IdentifierState deviceTiedState = DeviceIndividualization.retrieveState(context, storeDir, deviceRegenerationRequired);
		String deviceIdentifier = DeviceIndividualization.getIdentifier(deviceTiedState);
		DRMAgentLogger.d(TAG, "Obtained device identifier: "+deviceIdentifier);

		// Log the application and library path otherwise some issues are hard to track down
		DRMAgentLogger.d(TAG, "Application path: "+storeDir);
		DRMAgentLogger.d(TAG, "Library path: "+libraryDir);

		DRMAgentLogger.d(TAG, "Manufacturer: "+Build.MANUFACTURER);

		// Invoke the native function to initialize the DRM Agent
		long initializerMutexHandle;
		try {
			// PKI counts as present after installPKI in this session, or when the PlayReady HDS
			// file already holds it.
			initializerMutexHandle = nativeInitializeAgent(storeDir, libraryDir, Build.MANUFACTURER, 
					deviceIdentifier, logLevel.ordinal(), agentInstallerData, pkiPresent, radInfo, coreAgentInfo);

		} catch (NativeLayerException e) {
			DRMAgentLogger.e(TAG, "Error initializing agent: "+e.getMessage(), e);
			
			// Known native errors get their own message. Any other error keeps the native DRMError
			// and shows the original native code in the message.
			switch (e.getDRMError()) {
				case OS_NOT_SUPPORTED:
					throw new DRMAgentException("Operating system not supported", DRMError.OS_NOT_SUPPORTED);
				case DRM_DATABASE_KEY_MISMATCH:
					throw new DRMAgentException("Could not unlock DRM store", DRMError.DRM_DATABASE_KEY_MISMATCH);
				case RAD_PARSE_ERROR:
					throw new DRMAgentException("Error parsing RAD", DRMError.RAD_PARSE_ERROR);
				case API_USAGE_EXPIRED:
					throw new DRMAgentException("API usage expired", DRMError.API_USAGE_EXPIRED);
				case DEVICE_NOT_TIED:
					throw new DRMAgentException("Device not tied", DRMError.DEVICE_NOT_TIED);
				
				default:
					throw new DRMAgentException("Failed to initialize the DRM Agent: 0("+e.getDRMError()+"/"+e.getOriginalNativeError()+")", e.getDRMError());
			}
		}

		// Save state
		DeviceIndividualization.saveState(context, deviceTiedState);

		// The identifier state above is saved only because the native call succeeded; any failure
		// leaves it unsaved.
		return initializerMutexHandle;
	}

	/**
	 * Validates if the device has PlayReady HDS file
	 * @param storeDir
	 * @return boolean indication of the file existence
	 */
	private static boolean validatePlayReadyHdsFile(String storeDir) {
		File hdsFile = new File(storeDir, "playready.hds");
		// True only when the file exists and can be read.
		return hdsFile.exists() ? (hdsFile.canRead()) :  false;
	}

	/**
	 * The first name is preferred. Only the name that actually loaded is recorded.
	 */
	private static synchronized void loadAgentLibrary(Context context) {
		loadAgentLibrary(context, false, "libdrmagent_downloadable_jni_mf.so", "libdrmagent_downloadable_jni.so");
	}
	
	/**
	 * Loads the DRM agent native library
	 * @param context The Android application context
	 * @param silence indication if the calling party wants errors during loading to be logged
	 * @param loadableNames the native library names that should be attempted to be loaded
	 */
	public static synchronized void loadAgentLibrary(Context context, boolean silence, String... loadableNames) {
		
		// Check if the library is already loaded, if so we do not want to load it again
		for (String name: loadableNames) {
			// If any candidate is already marked loaded, nothing is loaded again, even when it is
			// not the first name given.
			Boolean value = loadedLibraries.get(name);
			if (value != null && value == true) {
				DRMAgentLogger.d(TAG, "Library %s already loaded, will skip this time", name);
				return;
			}
		}
		
		DRMAgentLogger.d(TAG, "Request to load agent library");

		String libraryDir;
		try {
			// Get the library directory as defined by the application
			libraryDir = DRMAgentUtils.getLibraryDirectory(context);
		} catch (Exception e) {
			if (!silence) {
				DRMAgentLogger.e(TAG, "Error loading native library directory: + "+e.getMessage());
				DRMAgentLogger.e(TAG, "Will fall back to system loading using: "+DEFAULT_SYSTEM_LIBRARY_DIR);
			}
			// The system directory of Android devices
			libraryDir = DEFAULT_SYSTEM_LIBRARY_DIR;
		}

		boolean loadedSuccessfully = false;
		
		// Load the library candidates
		for (String lib: loadableNames) {
			// Only names whose file exists in the application library directory are tried at all.
			// If none exists, no fallback runs and NATIVE_LIBRARY_LOAD_ERROR is thrown.
			File libraryFile = new File(libraryDir, lib);

			if (libraryFile.exists()) {
				DRMAgentLogger.d(TAG, "Attempting to load DRM agent native library from: "+libraryFile.getAbsolutePath());
				// Try to load the native library and remember if we were successful
				try {
					loadLibraryAtPath(libraryFile);
					loadedSuccessfully = true;
				} catch (Throwable t) {
					if (!silence) {
						DRMAgentLogger.e(TAG, "Error loading library: "+t.getMessage(), t);
						DRMAgentLogger.w(TAG, "Could not load from provided native library directory, will try system");
					}
	
					// If loading from the application directory fails, the same name is tried
					// under /system/lib/, then by plain name.
					try {
						// Try to load the library using the library directory of system
						libraryFile = new File(DEFAULT_SYSTEM_LIBRARY_DIR + lib);
	
						loadLibraryAtPath(libraryFile);
						loadedSuccessfully = true;
					} catch (Throwable t2) {
						if (!silence) {
							DRMAgentLogger.e(TAG, "Error loading library: "+t2.getMessage(), t2);
							DRMAgentLogger.w(TAG, "Could not load from provided native library directory, will plain load - this is not ideal - will attempt to load %s", lib.substring(3, lib.length() - 3));
						}
						// The plain name drops the three-character prefix and suffix, e.g.
						// libdrmagent_downloadable_jni.so becomes drmagent_downloadable_jni.
						try {
							// Plain load by library name, without the "lib" prefix and ".so" suffix
							System.loadLibrary(lib.substring(3, lib.length() - 3));
							loadedSuccessfully = true;
							DRMAgentLogger.w(TAG, "Native library loaded via plain load, not ideal but works for now");
						} catch (Throwable t3) {
							if (!silence) {
								DRMAgentLogger.e(TAG, "Could not load native library: "+t3.getMessage(), t3);
							}
						}
					}
				}
				// The first success ends the loop, so later candidates are never loaded alongside
				// it.
				if (loadedSuccessfully) {
					loadedLibraries.put(lib, true);
					DRMAgentLogger.d(TAG, "Library %s loaded successfully", lib);
					break;
				}
			} else {
				DRMAgentLogger.v(TAG, "Attempt to load DRM agent native library from "+libraryFile.getAbsolutePath()+" failed, file does not exist");
			}
		}
		
		if (!loadedSuccessfully) {
			throw new DRMAgentException("Could not load native library", DRMError.NATIVE_LIBRARY_LOAD_ERROR);
		}
	}

	/**
	 * Loads native library from the provided library file.
	 * @param libraryFile The native library file (dynamic library).
	 */
	private static void loadLibraryAtPath(File libraryFile) {
		
		// Check that the file can be loaded
		if (!libraryFile.exists()) {
			throw new DRMAgentException("Native library not found: "+libraryFile, DRMError.IO_FILE_NOT_FOUND);
		} else if (!libraryFile.canRead()) {
			throw new DRMAgentException("Native library can not be read: "+libraryFile, DRMError.IO_FILE_ACCESS_DENIED);
		}
		// Load errors such as UnsatisfiedLinkError are wrapped as NATIVE_LIBRARY_LOAD_ERROR with
		// the cause kept.
		try {
			DRMAgentLogger.d(TAG, "Loading DRM agent native library from: " + libraryFile.getAbsolutePath());
			System.load(libraryFile.getAbsolutePath());
			DRMAgentLogger.d(TAG, "DRM agent native library successfully loaded from: " + libraryFile.getAbsolutePath());
		} catch (Error e) {
			DRMAgentLogger.e(TAG, "Error occurred while loading native library: " + e.getMessage(), e);
			
			throw new DRMAgentException("Error occurred while loading native library: " + e.getMessage(), DRMError.NATIVE_LIBRARY_LOAD_ERROR, e);
		}
	}

	public static void uninitialize(long handle) {
		nativeUninitializeAgent(handle);
		// Clearing the flag means the next initialize reports no PKI unless installPKI runs again.
		pkiAvailable = false;
	}

	public static InstallEntitlementResponse installLicense(long contextHandle, InputStream licenseData, int length, InstallEntitlementRequest.InstallEntitlementRequestType requestType, String customData)
			throws DRMAgentException {

		NativeInstallLicenseResponseHolder holder = new NativeInstallLicenseResponseHolder(); 

		DRMAgentLogger.d(TAG, "Calling nativeInstallDrmData() with EntitlementRequestType: "+requestType.name()+" (ordinal: "+requestType.getInternalOrdinal()+", custom data: "+customData);

		int result = nativeInstallDrmData(contextHandle, licenseData, length, requestType.getInternalOrdinal(), customData, holder);
		
		// 0, -11 and -12 are all accepted as installed, and each triggers a throttled shakedown.
		if (result == 0 || result == -11 || result == -12) {
			systemShakedown();
			InstallEntitlementResponse response = new InstallEntitlementResponse();
			response.setInstallEntitlementResponseBuffer(holder.responseData);
			response.setInstallEntitlementResponseType(InstallEntitlementResponse.InstallEntitlementResponseType.valueOf(holder.responseType));
			return response;
		} else {
			DRMError drmError;
			// -50, -49 and -44 map to specific errors. Any other code, including -1 outside the
			// handler case below, gives GENERAL_DRM_ERROR.
			switch (result) {
				case -50:
					drmError = DRMError.ENTITLEMENT_PROCESSING_ERROR;
					break;
				case -49:
					drmError = DRMError.IO_HTTP_ERROR;
					break;
				case -44:
					drmError = DRMError.IO_NETWORK_ERROR;
					break;
				case -1:
					// With a handler set on this thread, last error -27 is reported as SUCCESS
					// with no response buffer.
					int lastError = DRMAgentNativeBridge.getLastError();

					// Handled by the license acquisition handler
					if (lastError == -27 && 
							DRMAgentNativeBridge.getLicenseAcquisitionHandler() != null) {
						InstallEntitlementResponse response = new InstallEntitlementResponse();
						response.setInstallEntitlementResponseType(InstallEntitlementResponse.InstallEntitlementResponseType.SUCCESS);
						return response;
					} else {
						drmError = DRMError.GENERAL_DRM_ERROR;
					}
					break;
				default:
					drmError = DRMError.GENERAL_DRM_ERROR;
					break;
			}
			throw new DRMAgentException("Error installing entitlement: "+result, drmError);
		}
	}

	public static void installPKI(Context context, PKIType pkiType, InputStream inputStream) {
		DRMAgentLogger.d(TAG, "Importing PKI");

		// Get the application directory
		String storeDir = DRMAgentUtils.getApplicationDirectory(context);

		loadAgentLibrary(context);

		// Read the input stream
		byte[] buffer;
		try {
			// The whole stream is read into memory before the native call.
			try {
				buffer = readBytes(inputStream);
			} finally {
				inputStream.close();
			}

			// Invoke the native library wrapper function
			int result = nativeLoadPkiCredentials(buffer, buffer.length, pkiType.getInternalOrdinal(), storeDir);

			// If we did not succeed, we will throw an exception
			if (result == -1) {
				throw new DRMAgentException("Error installing PKI: "+result, DRMError.PKI_INSTALLATION_INVALID_DATA);
			}
		} catch (DRMAgentException e) {
			
			// DRMAgentException passes through unchanged so its error code is kept. Anything else
			// becomes PKI_INSTALLATION_INVALID_DATA.
			throw e;
			
		} catch (Exception e) {
			
			throw new DRMAgentException("Error installing PKI: "+e.getMessage(), DRMError.PKI_INSTALLATION_INVALID_DATA);
		}

		// Set only after a successful import. uninitialize clears it, so PKI must be installed
		// again before a later initialize passes it on.
		pkiAvailable = true;
	}

	/**
	 * System shakedown, performed at most once every 10 seconds.
	 * @return true if a shakedown was performed and succeeded
	 */
	public static boolean systemShakedown() {
		boolean result = false;

		long time = System.currentTimeMillis();

		// At most one native shakedown runs per 10 000 ms. lastShakedownTime starts at 0, so the
		// first call always runs. A skipped call returns false, the same as a failed one.
		if (time - lastShakedownTime > 10000) {
			lastShakedownTime = time;

			DRMAgentLogger.d(TAG, "Initiating system shakedown");
			// Do the shakedown
			int shakedown = nativeShakedown();

			// Remember if it was ok or not
			result = (shakedown == 0);

			DRMAgentLogger.d(TAG, "System shakedown completed: %s", result ? "ok" : ("failed ("+shakedown+")"));
		}

		return result;
	}

	/**
	 * Reads all bytes from the provided stream and returns them in an array.
	 * @param inputStream the input stream
	 * @return array containing all read bytes
	 */
	public static byte[] readBytes(InputStream inputStream) {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			StreamBufferUtils.copyStream(inputStream, output, 0, 16192);
			return output.toByteArray();
		} catch (InterruptedIOException e) {
			Thread.currentThread().interrupt();
			throw new DRMAgentException("Interrupted while reading bytes", DRMError.INTERRUPTED);
		} catch (IOException e) {
			throw new DRMAgentException(e.getMessage(), DRMError.IO_ERROR, e);
		} catch (InterruptedException e) {
			throw new DRMAgentException("Interrupted while reading bytes", DRMError.INVALID_STATE, e);
		}
	}

	/**
	 * Obtains the last DRM error from the DRM Agent native library
	 * @return
	 */
	public static int getLastError() {
		return DRMAgentNativeBridge.nativeGetLastError();
	}

	/**
	 * Signals an error has been detected by the native layer
	 * @param callbackContext a callback context, could be null
	 */
	public static void nativeErrorCallback(Object callbackContext, int error, String url) {
		// Called from native code. Every Throwable is caught and logged so nothing propagates back
		// across JNI. callbackContext must be null or a DRMContentImpl; otherwise the cast fails,
		// and that failure is only logged.
		try {

			DRMAgentLogger.w(TAG, "%s", "Error callback invoked: error="+error+" url="+url);

			// Check for listener
			if (errorCallbackListener != null) {
				// Inform the listener
				errorCallbackListener.onError((DRMContentImpl)callbackContext, error, url);
			} else {
				DRMAgentLogger.w(TAG, "No error callback listener available to handle error!");
			}
		} catch (Throwable t) {
			DRMAgentLogger.e(TAG, "Error while propagating error callback: "+t.getMessage(), t);
		}
	}

	public static void nativeErrorCallback(DRMError error, URL url) {
		try {

			DRMAgentLogger.w(TAG, "Error callback invoked: error="+error+" url="+url);

			// Validate the URL
			if (url != null) {

				// A URL that cannot be converted is only logged. The listener is called either way
				// and is not given the URL.
				try {
					url.toURI();

				} catch (URISyntaxException e) {
					DRMAgentLogger.e(TAG, "Error while converting url: "+e.getMessage(), e);
				}
			}

			if (errorCallbackListener != null) {
				// Inform the listener
				errorCallbackListener.onError(null, error);
			} else {
				DRMAgentLogger.w(TAG, "No error callback listener available to handle error!");
			}
		} catch (Throwable t) {
			DRMAgentLogger.e(TAG, "Error while propagating error callback: "+t.getMessage(), t);
		}
	}

	/**
	 * Performs an HTTP request towards a server on behalf of the native layer
	 * @param urlStr the request URL
	 * @param type the HTTP method
	 * @param headers the request headers
	 * @param nativeRequestType the request type, as defined by {@link HTTPConnectionHelper.RequestType}
	 * @param data the outbound data for the request
	 * @return the response
	 */
	public static Object nativeMakeHttpRequestCallback(String urlStr, String type, String headers, int nativeRequestType, byte[] data) {

		HttpRequestCallbackResponse response = new HttpRequestCallbackResponse();

		HttpURLConnection connection = null;

		// type must be the exact name of an HttpMethod constant. valueOf runs outside the try, so
		// an unknown name throws IllegalArgumentException straight back to the caller instead of
		// becoming a JNI error code.
		HttpDataRetriever.HttpMethod requestType = HttpDataRetriever.HttpMethod.valueOf(type);

		try {
			if (DRMAgentLogger.isLoggableV()) {
				DRMAgentLogger.v(TAG, String.format("HTTP request callback invoked: url=%s method=%s nativeRequestType=%d", 
						urlStr, type, nativeRequestType));
				DRMAgentLogger.v(TAG, String.format("Request headers: %s", headers));
			}

			NativeHttpRequestContext context = getNativeHTTPRequestContext();

			// If there is a URL override, we will swap in that one instead
			if (context.overriddenUrl != null) {
				// If we have redirects, the last redirect target is used
				if (context.hasRedirects()) {
					// Once a redirect has been recorded, the override is not applied again and the
					// last redirect target wins, so a followed Location is not swapped back to
					// overriddenUrl. The chain lives in the thread's context and nothing in this
					// class clears it. It therefore carries over to later requests on the same
					// thread until the context is replaced.
					String lastRedirect = context.redirectChain.get(context.redirectChain.size()-1);
					urlStr = lastRedirect.equals(urlStr) ? urlStr : lastRedirect;
				} else if (!context.overriddenUrl.equals(urlStr)) {
					DRMAgentLogger.v(TAG, "URL override in place, replacing "+urlStr+" with "+context.overriddenUrl);
					urlStr = context.overriddenUrl;
				}
			}

			// The key is built from the final URL after any override, the method and the raw
			// header string.
			String cacheKey = CacheHelper.createCacheKey(urlStr, type, headers);

			// Check if we have caching enabled
			boolean cachingEnabled = httpCachingEnabled.get() || inMemoryHttpCachingEnabled.get();

			// Wait until this entry is available
			while (!CacheHelper.isAvailable(cacheKey)) {
				// There is no timeout here. The thread polls every 100 ms until the key becomes
				// available. An interrupt ends the wait with InterruptedException, which the
				// generic handler below turns into native error -44.
				Thread.sleep(100); //.1 second
			}

			// Every exit from the try below goes through CacheHelper.release for this key,
			// including the early returns and the redirect.
			boolean requestFulfilled = false;
			try {
				// Check if we have this in cache
				if (cachingEnabled && CacheHelper.isCached(cacheKey)) {
					DRMAgentLogger.v(TAG, "Content found in cache for %s", urlStr);
					CachedMediaContent cachedContent = CacheHelper.getCachedContent(cacheKey);
					if (cachedContent != null) {
						int bodySize = cachedContent.getResponseBodySize();
						// A cached entry with an empty body still counts as a hit. The code and
						// headers are returned with no buffer and a length of 0.
						if (bodySize > 0)  {
							// The pooled buffer is filled and then flipped, so the native reader
							// sees the body from position 0 up to the limit.
							response.mResponseBodyByteBuffer = DRMAgentNativeBridge.acquireByteBufferFromPool(bodySize);
							((Buffer) response.mResponseBodyByteBuffer).clear();

							InputStream stream = cachedContent.getInputStream();
							try {
								StreamBufferUtils.readIntoBuffer(stream, bodySize, response.mResponseBodyByteBuffer);
							} finally {
								stream.close();
							}
							((Buffer) response.mResponseBodyByteBuffer).flip();
							response.mResponseBodyLength = bodySize;
						}
						response.mResponseHeaders = cachedContent.responseHeaders;
						response.mResponseCode = cachedContent.responseCode;
						requestFulfilled = true;
					}
				} 
	
				// Do we need to make a request?
				if (!requestFulfilled) {
					// Check if we are running in offline mode
					if (DRMAgentUtils.offlineMode) {
						// Offline mode only blocks network fetches; cache hits above are still
						// served. This exception maps to native error -52 below.
						DRMAgentLogger.w(TAG, "In offline mode, will not download required data");
						throw new DRMAgentException("In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
					}
	
					// Resolve the request type from the native request type
					HTTPConnectionHelper.RequestType connectionType = 
							HTTPConnectionHelper.RequestType.getRequestTypeByInteger(nativeRequestType);
	
					URL originalUrl = new URL(urlStr);
					URL realUrl = originalUrl;
					
					// A request rewriter is in place? => use it
					if (DRMAgentUtils.urlRewriter != null) {
						realUrl = DRMAgentUtils.urlRewriter.rewriteURL(connectionType, originalUrl);
					}
					
					// When a license acquisition handler is set on this thread, license
					// acquisition requests are handed to it and no connection is opened. The
					// native layer then gets response code 500 with no body.
					if (connectionType == HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACQUISITION) {
						DRMLicenseAcquisitionHandler handler = getLicenseAcquisitionHandler();
						if (handler != null) {
							handler.acquireLicense(null, realUrl, new String(data).getBytes());
							
							response.mResponseCode = 500;
							return response;
						}
					}
					
					// Prepare the request
					HttpConnectionSettings.HttpRequest request = new HttpConnectionSettings.HttpRequest(realUrl);
					
					// Apply rewriting of headers if that has been assigned
					Map<String, List<String>> nativeHeaders = new HashMap<String, List<String>>();
					// Rewriter headers go into the map first. Native headers added after them
					// replace any entry with the same name, because put overwrites.
					request.requestHeaders = nativeHeaders;

					if (DRMAgentUtils.urlRewriter != null) {
						DRMAgentUtils.urlRewriter.addHeaders(connectionType, realUrl, nativeHeaders);
					}

					List<String[]> addedHeaders = DRMAgentUtils.parseHeaders(headers);

					addHeaders(nativeHeaders, addedHeaders);

					if (DRMAgentUtils.proxyAddress != null) {
						DRMAgentLogger.v(TAG, "Proxy enabled, will add to outbound request: "+DRMAgentUtils.proxyAddress);
						request.proxy = DRMAgentUtils.proxyAddress;
					}
					
					// Open the connection with the given method
					connection = DRMAgentUtils.connectionSettings.openConnection(requestType, request);
					
					if (connectionType==HTTPConnectionHelper.RequestType.CLOCK_SYNCH) {
						// Just in case it's not automatically set when passing headers
						DRMAgentLogger.v(TAG, "Adding needed properties for req type CLOCK_SYNCH");
						connection.addRequestProperty("Content-Type", "application/xml");
						connection.addRequestProperty("Accept", "*/*");
					} 
					
					// Let the rewriter set up the client
					if (DRMAgentUtils.urlRewriter != null) {
						DRMAgentUtils.urlRewriter.setupClient(connection, realUrl);
					}
	
					try {
						// The interrupt checks before connecting and after reading the response
						// code turn a cancelled thread into InterruptedException. That exception
						// ends up as native error -44.
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException("Thread interrupted before http request");
						}
						connection.connect();
	
						// Write the output, if this request type supports it
						switch (requestType) {
							// Only POST sends a body, written exactly as given. A null body for
							// POST fails and is reported as -44.
							case POST:
								// Write it to the output
								writeOutboundData(connection, data);
								break;
							case GET:
							case HEAD:
								// GET and HEAD
								break;
							default:
								throw new IllegalStateException("Unhandled HTTP request type: "+type);
						}
	
						long requestTime = System.currentTimeMillis();
						
						// Get the response code
						int responseCode = connection.getResponseCode();
	
						DRMAgentLogger.v(TAG, "Response: "+responseCode+" (%d ms)", (System.currentTimeMillis()-requestTime));
						
						// Check whether we have an interrupt flag in place
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException("Thread interrupted during http request");
						}
						
						// Check if there is a processor
						if (DRMAgentUtils.urlRewriter!=null) {
							DRMAgentUtils.urlRewriter.processHeaders(connectionType, realUrl, connection.getHeaderFields());
						}

						// Take action on the response code
						switch (responseCode) {
							// Happy case
							case 200:
							case 206:
								// Only 200 and 206 count as success. Only these responses are
								// stored in the cache, and only when caching is enabled for this
								// thread.
								response.mResponseCode = responseCode;
		
								// Read the headers before streaming data
								response.mResponseHeaders = readHeaders(connection);
		
								// Get the content from the connection
								switch (requestType) {
									case POST:
									case GET:
										if (connectionType == HTTPConnectionHelper.RequestType.CLOCK_SYNCH) {
											readResponseForSecureTime(connection, response);
										} else {
											// Read data from the response
											readResponse(connection, response);
										}
										break;
									case HEAD:
										break;
									default:
										throw new IllegalStateException("Unhandled HTTP request type: "+type);
								}
								DRMAgentLogger.v(TAG, "Request completed - read %d bytes in %d ms", response.mResponseBodyLength, (System.currentTimeMillis()-requestTime));
		
								// Store the response in cache
								if (cachingEnabled) {
									CacheHelper.store(CacheHelper.createEntry(cacheKey, 
											type, response.mResponseCode, response.mResponseHeaders,
											response.mResponseBodyLength, response.mResponseBodyByteBuffer));
								}
									
								break;
		
							case 500:
							case 401:
								DRMAgentLogger.e(TAG, "Error occurred while executing HTTP callback: "+responseCode);
								throw new DRMAgentException("Error occurred while executing HTTP callback: "+responseCode, DRMError.IO_HTTP_ERROR);

							case 404:
								DRMAgentLogger.e(TAG, "Error occurred while executing HTTP callback: "+responseCode);
								throw new DRMAgentException("Error occurred while executing HTTP callback: "+responseCode, DRMError.IO_HTTP_ERROR_NOT_FOUND);
		
							// The redirect is followed by a recursive call that reuses the method,
							// headers and body. The return expression runs before the finally
							// block, so this connection is closed only after the whole redirected
							// request has finished. Each level releases its own cache key on the
							// way out.
							case 301:
							case 302:
							case 303:
							case 307:
								// Attempt a redirect
		
								// Get the new url
								String newLocation = new URL(connection.getURL(), connection.getHeaderField("Location")).toString();
		
								DRMAgentLogger.d(TAG, "Received redirect from server, following it: "+newLocation);
								
								// Recording the target makes the override logic above keep this
								// URL on the recursive call.
								context.redirectChain.add(newLocation);
		
								// Perform the new request
								return nativeMakeHttpRequestCallback(newLocation, type, headers, nativeRequestType, data);
		
							default:
		
								throw new DRMAgentException("Unhandled response code: "+responseCode, DRMError.IO_HTTP_ERROR);
		
						}
	
						return response;
	
					} finally {
						// Close the connection
						DRMAgentUtils.closeConnection(connection, null);
					}
				}
			} finally {
				CacheHelper.release(cacheKey);
			}

			// Served from the cache
			return response;
		} catch (DRMAgentException nle) {
				DRMAgentLogger.e(TAG, "Error while performing outbound HTTP request: "+nle.getMessage(), nle);
				// Any pooled buffer taken before the failure is returned to the pool, and the
				// headers and length are cleared. The native side therefore never sees a partial
				// body.
				response.mResponseHeaders = null;
				response.mResponseBodyLength = 0;
				if (response.mResponseBodyByteBuffer != null) {
					BufferPool.getInstance().release(response.mResponseBodyByteBuffer);
				}
				response.mResponseBodyByteBuffer = null;
				
				// Map to the native error codes
				int errorCode;
				// Native codes: not found gives -49 and response code 404; other HTTP errors give
				// -49; offline mode gives -52; everything else gives -44.
				switch (nle.getDRMError()) {
					case IO_HTTP_ERROR_NOT_FOUND:
						errorCode = -49;
						response.mResponseCode = 404;
						break;
					case IO_HTTP_ERROR:
						errorCode = -49;
						break;
					case IO_HTTP_OFFLINE_MODE_ERROR:
						errorCode = -52;
						break;
					default:
						errorCode = -44;
						break;
				}

				response.mJNIError = errorCode;
				
			} catch (Exception e) {
				// Any other exception, including interruption and malformed URLs, is reported as
				// -44.
				DRMAgentLogger.e(TAG, "Error while performing outbound HTTP request: "+e.getMessage(), e);
				response.mResponseHeaders = null;
				response.mResponseBodyLength = 0;
				if (response.mResponseBodyByteBuffer != null) {
					BufferPool.getInstance().release(response.mResponseBodyByteBuffer);
				}
				response.mResponseBodyByteBuffer = null;
				response.mJNIError = -44;
			}
		return response;
	}
	
	/**
	 * Writes data to the provided connection
	 * @param urlConnection
	 * @param data
	 * @throws IOException 
	 */
	private static void writeOutboundData(HttpURLConnection urlConnection, byte[] data) throws IOException {
		OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
		outputStream.write(data);
		outputStream.flush();
		outputStream.close();
	}
	
	private static HTTPConnectionHelper.RequestType resolveRequestType(String urlStr) {
		if (urlStr.contains("http://schemas.microsoft.com/DRM/2007/03/protocols/AcknowledgeLicense")) {
			return HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACKNOWLEDGEMENT;
		} else if (urlStr.contains("http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense")) {
			return HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACQUISITION;
		} else if (urlStr.contains("http://go.microsoft.com/fwlink/?LinkId=110086")) {
			return HTTPConnectionHelper.RequestType.PLAYREADY_REVOCATION_LIST_RETRIEVAL;
		}
		
		return HTTPConnectionHelper.RequestType.UNKNOWN;
	}

	/**
	 * Adds the provided additional headers to the headers.
	 * @param headers
	 * @param additionalHeaders
	 */
	private static void addHeaders(Map<String, List<String>> headers, List<String[]> additionalHeaders) {
		
		// Each header gets a single-value list, so a repeated name keeps only its last value.
		// Every element must hold a name and a value. Any name starting with "Host" is dropped;
		// the match is case-sensitive.
		for (String[] pair: additionalHeaders) {
			// The Host header is skipped
			if (!pair[0].startsWith("Host")) {
				headers.put(pair[0], Arrays.asList(pair[1]));
			}
		}
	}
	
	/**
	 * Reads the headers from the provided response
	 * @param connection the connection
	 * @return headers as a string
	 */
	private static String readHeaders(HttpURLConnection connection) {
		// Output is one "Name: value\r\n" line per header, using only the first value. A header
		// with no value is written as two quote characters. The null key, which HttpURLConnection
		// uses for the status line, is skipped.
		Map<String, List<String>> headers = connection.getHeaderFields();

		StringBuilder headersBuilder = new StringBuilder();

		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			if (entry.getKey() != null) {
				// Append the key and value
				headersBuilder.append(entry.getKey());
				headersBuilder.append(": ");
				// Do we have a value?
				if (entry.getValue() == null || entry.getValue().isEmpty()) {
					// We do not
					headersBuilder.append("\"\"");
				} else {
					// We do, only the first one is used
					headersBuilder.append(entry.getValue().get(0));
				}
				headersBuilder.append("\r\n");
			}
		}
		if (DRMAgentLogger.isLoggableV()) {
			DRMAgentLogger.v(TAG, "Found headers: "+headersBuilder.toString());
		}
		return headersBuilder.toString();
	}

	/**
	 * Reads the response of a secure time request, ignoring the announced content length
	 */
	private static void readResponseForSecureTime(HttpURLConnection connection,
			HttpRequestCallbackResponse response) throws InterruptedException {
		DRMAgentLogger.v(TAG, "Response content length (ignore): "+connection.getContentLength());
		response.mResponseBodyByteBuffer = null;
		response.mResponseBodyLength = 0;
		try {
			InputStream inputStream = connection.getInputStream();
			try {
				// This is needed as sometimes the content length is not set in headers
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				
				// The body is copied into memory first to learn its size, then moved into a pool
				// buffer of exactly that size. The size is cast to int.
				long written = StreamBufferUtils.copyStream(new BufferedInputStream(inputStream), out, 0, 1024);
				
				DRMAgentLogger.v(TAG, "Response content length : "+written);
				
				ByteBuffer buffer = response.mResponseBodyByteBuffer = DRMAgentNativeBridge.acquireByteBufferFromPool((int)written);
				((Buffer) response.mResponseBodyByteBuffer).clear();
	
				buffer.put(out.toByteArray());
				
				((Buffer) response.mResponseBodyByteBuffer).flip();
	
				response.mResponseBodyLength = (int)written;
				
				out.close();
			} finally {
				DRMAgentUtils.closeConnection(connection, inputStream);
			}
		} catch (InterruptedException e) {
			
			throw e;
			
		} catch (InterruptedIOException e) {

			// Re-interrupt the thread
			Thread.currentThread().interrupt();
			
			DRMAgentLogger.e(TAG, "Interrupted while reading data: "+e.getMessage(), e);
			
			throw new DRMAgentException("Interrupted while reading data: "+e.getMessage(), DRMError.INTERRUPTED);

		} catch (IOException e) {

			DRMAgentLogger.e(TAG, "Error while reading data: "+e.getMessage(), e);

			throw new DRMAgentException("Error while reading data", DRMError.IO_HTTP_ERROR, e);
			
		} catch (Exception e) {
			
			DRMAgentLogger.e(TAG, "Error while reading data: "+e.getMessage(), e);

			throw new DRMAgentException("Error while reading data", DRMError.IO_ERROR);
		}
	}

	private static void readResponse(HttpURLConnection connection,
			HttpRequestCallbackResponse response) throws InterruptedException {
		int contentLength = connection.getContentLength();

		DRMAgentLogger.v(TAG, "Response content length: "+contentLength);

		response.mResponseBodyByteBuffer = null;
		response.mResponseBodyLength = 0;

		try {
			// Only a positive Content-Length is read. With an unknown length (-1) or 0, the body
			// stays empty: length 0 and no pooled buffer.
			if (contentLength > 0) {
				InputStream inputStream = connection.getInputStream();
				try {

					ByteBuffer buffer = response.mResponseBodyByteBuffer = DRMAgentNativeBridge.acquireByteBufferFromPool(contentLength);
					((Buffer) response.mResponseBodyByteBuffer).clear();

					// At most contentLength bytes go into the buffer. The reported length is the
					// count returned here, not the header value.
					long written = StreamBufferUtils.readIntoBuffer(new BufferedInputStream(inputStream), contentLength, buffer);

					((Buffer) response.mResponseBodyByteBuffer).flip();

					response.mResponseBodyLength = (int)written;
				} finally {
					DRMAgentUtils.closeConnection(connection, inputStream);
				}
			}
		} catch (InterruptedException e) {
			
			throw e;
			
		} catch (InterruptedIOException e) {

			// Re-interrupt the thread
			Thread.currentThread().interrupt();
			
			DRMAgentLogger.e(TAG, "Interrupted while reading data: "+e.getMessage(), e);
			
			throw new DRMAgentException("Interrupted while reading data", DRMError.INTERRUPTED);

		} catch (IOException e) {

			DRMAgentLogger.e(TAG, "Error while reading data: "+e.getMessage(), e);

			throw new DRMAgentException("Error while reading data", DRMError.IO_HTTP_ERROR, e);
			
		} catch (Exception e) {
			
			DRMAgentLogger.e(TAG, "Error while reading data: "+e.getMessage(), e);

			throw new DRMAgentException("Error while reading data", DRMError.IO_ERROR);
		}
	}

	/**
	 * Signals that a playlist has been downloaded by the native layer
	 * @param context the content
	 * @param uuid
	 * @param baseUrl
	 * @param url
	 * @param realContents the playlist contents
	 */
	public static void nativePlaylistDownloadedCallback(Object context, String uuid, String baseUrl, String url, String realContents) {
		// context must be a DRMContentImpl. Only headless content hands playlists to the key
		// extension manager.
		DRMContentImpl impl = (DRMContentImpl)context;
		if (impl.isHeadless()) {
			try {
				DRMAgentLogger.d(TAG, String.format("Playlist downloaded: uuid=%s baseURL=%s url=%s", uuid, baseUrl, url));
				DRMAgentLogger.v(TAG, String.format("Playlist downloaded: playlist=%s", realContents));
				
				KeyExtensionManager keyExtensionManager = impl.getKeyExtensionManager();
				impl.isHeadless();
				
				keyExtensionManager.processPlaylist(uuid, baseUrl, url, realContents, impl.isLive());
				
			} catch (Exception e) {
				DRMAgentLogger.e(TAG, "Error while handling downloaded playlist: "+e.getMessage(), e);
			}
		}
	}

	/**
	 * Response of an HTTP request performed on behalf of the native layer
	 */
	public static class HttpRequestCallbackResponse {
		
		/** Response body byte buffer, acquired from the pool */
		public ByteBuffer mResponseBodyByteBuffer;
		/** Bytes read from the response body */
		public int mResponseBodyLength;
		/** The response code */
		public int mResponseCode;
		/** Response headers */
		public String mResponseHeaders;

		/** The JNI error code - makes it possible for callback functions to signal the JNI */
		public int mJNIError;

		/** Creates a new instance with default state */
		public HttpRequestCallbackResponse() {
			// mResponseCode -1 means no HTTP response was obtained; mJNIError 0 means no error.
			mJNIError = 0;
			mResponseCode = -1;
			mResponseBodyLength = 0;
		}
	}

	/**
	 * Utility method for retrieving key information from a given URI
	 * @param context
	 * @param uuid
	 * @param baseUrl
	 * @param url
	 * @param targetUri
	 * @return the key information or null
	 */
	public static Object nativeRetriveKeyInformation(Object context, final String uuid, 
			String baseUrl, String url, String targetUri) {
		// Only headless content is served. For any other content null is returned and no thread is
		// started.
		Object result = null;

		final DRMContentImpl content = (DRMContentImpl)context;
		
		// Check whether or not this is playing back headless
		if (content.isHeadless()) {
	
			DRMAgentLogger.d(TAG, "Retrieving key information: uuid="+uuid+" baseURL="+baseUrl+" url="+url+" target="+targetUri);
			
			// Create the URI
			final URI exchangeUri;
			if (!targetUri.startsWith("http://") && !targetUri.startsWith("https://")) {
				// We need to construct first the base URL we have
				if (!baseUrl.equals(url)) {
					// Resolve the url relative to the baseUrl, then the target relative to that
					URI playlistUri = URI.create(URI.create(baseUrl).resolve(".").toString() + url);
					exchangeUri = URI.create(playlistUri.resolve(".").toString() + targetUri);
				} else {
					// Use targetUri as a relative path to the baseUrl
					exchangeUri = URI.create(URI.create(baseUrl).resolve(".").toString() + targetUri);
				}
			} else {
				// We are set, it has an absolute path
				exchangeUri = URI.create(targetUri);
			}
			
			// Exchanger handing the key information over from the retrieval thread
			final Exchanger<Object> exchanger = new Exchanger<Object>();
			
			// Spawn the thread that will retrieve the information for us and exchange it
			Thread keyRetrievalThread = new Thread(new Runnable() {
				@Override
				public void run() {
					KeyExtensionManager.KeyInformation info = null;
					try {
						// The worker calls exchange in a finally block, even when retrieval
						// throws. The waiting caller therefore receives either the key information
						// or null, and does not sit out the full timeout.
						try {
							// Acquire the key information
							info = content.getKeyExtensionManager().getKeyInformation(exchangeUri.toString());
		
							DRMAgentLogger.d(TAG, "Key information received, pursuing exchange");
						} finally {
							// Exchange regardless, either a valid entry or null
							exchanger.exchange(info, 20, TimeUnit.SECONDS);
						}
					} catch (Exception e) {
						DRMAgentLogger.e(TAG, "Error occurred during key information retrieval: "+e.getMessage(), e);
					}
				}
			});

			keyRetrievalThread.start();

			DRMAgentLogger.d(TAG, "Thread started, awaiting exchange");

			// The calling native thread waits at most 20 seconds. On timeout or interruption the
			// error is logged and null goes back to the native layer.
			try {
				// Wait at most 20 seconds for a result
				result = exchanger.exchange(null, 20, TimeUnit.SECONDS);
				
			} catch (Exception e) {
				DRMAgentLogger.e(TAG, "Error occurred while waiting for key information: "+e.getMessage(), e);
			}
		}
		
		return result;
	}
	
	/**
	 * Retrieves cached data.
	 * @param context the callback context
	 * @param baseUrl
	 * @param url
	 * @param rangeStart the start of the range request or -1
	 * @param rangeStop the end of the range request or -1
	 * @return byte array with the data or null if not present
	 */
	public static byte[] nativeHttpRetrieveCachedData(Object context, String baseUrl, String url, long rangeStart, long rangeStop) {
		byte[] result = null;
		
		try {
			// Parse the URL
			URI fileUri = URI.create(url);
			
			// 1) Request for HLS content 
			DRMContentImpl content = (DRMContentImpl)context;
			// Only the path is tested, so a query string after .m3u8 does not keep a request out
			// of the HLS branch.
			if (content.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING && fileUri.getPath().endsWith("m3u8")) {
				
				// Is the requested URL the base URL? In that case a rewritten
				// master playlist is generated
				HlsContentSource source = (HlsContentSource)content.getMediaManifest();
				HlsPlaylist2 masterPlaylist = source.getPlaylist();
				
				// The master playlist is rewritten only for the base URL, and only while the
				// master has no end-list tag.
				if (baseUrl.equals(url) && !masterPlaylist.endList) {
					
					// Grab the tracks that were selected for download
					DRMContent.DownloadAndPlayRequest downloadAndPlayRequest = content.getDownloadAndPlayRequest();

					// Prepare the writer
					PlaylistWriter playlistWriter = new PlaylistWriter();
					playlistWriter.open(fileUri.toURL(), 1000);
					playlistWriter.setVersion(4);
					
					List<HlsPlaylist2> downloadedVariants = masterPlaylist.getVariants();
					
					HlsPlaylist2 newRenditionPlaylist = new HlsPlaylist2(masterPlaylist.getUrl(), masterPlaylist.version);
					
					// Add subtitle tracks
					List<DRMContent.SubtitleTrack> subtitleTracks = downloadAndPlayRequest.mSubtitleTracks;
					// Each selected track is matched to the first variant of the same media type
					// that describes it. Tracks with no match are left out. The group ids "subs"
					// and "audio" must match the SUBTITLES and AUDIO references written into the
					// stream entry below.
					for (DRMContent.SubtitleTrack track: subtitleTracks) {
						for (HlsPlaylist2 entry : downloadedVariants) {
							if ((entry.getMediaType()==MediaType.SUBTITLES) 
									&& (SubtitleTrackHelper.isSame(entry.getSubtitleTrack(), track))) {
								newRenditionPlaylist.content = rewritePlayListTag(entry, "SUBTITLES", "subs");
								playlistWriter.addPlaylist(newRenditionPlaylist);
								break;
							}
						}
					}
		
					// Add audio tracks
					List<DRMContent.AudioTrack> audioTracks = downloadAndPlayRequest.mAudioTracks;
					for (DRMContent.AudioTrack track: audioTracks) {
						for (HlsPlaylist2 entry : downloadedVariants) {
							if ((entry.getMediaType()==MediaType.AUDIO) 
									&& (AudioTrackHelper.isSame(entry.getAudioTrack(), track))) {
								newRenditionPlaylist.content = rewritePlayListTag(entry, "AUDIO", "audio");
								playlistWriter.addPlaylist(newRenditionPlaylist);
								break;
							}
						}
					}

					// Grab the variant corresponding to the download selected
					HlsPlaylist2 variant = masterPlaylist.getVariant(downloadAndPlayRequest.mVideoQualityLevel);
					Map<String, HlsPlaylist2.PlaylistAttribute> attributes = variant.getAttributes();
					// Rewrite the video manifest taking consideration of the selected tracks for download
					StringBuilder builder = new StringBuilder();
					builder.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=");
					builder.append(variant.getBandwidth());
					// A group is referenced only when at least one track of that kind was
					// selected, so the entry never points at an empty group.
					if (!subtitleTracks.isEmpty()) {
						builder.append(",SUBTITLES=\"subs\"");
					}
		
					if (!audioTracks.isEmpty()) {
						builder.append(",AUDIO=\"audio\"");
					}
		
					// Attributes already written here, or tied to the original groups, are skipped
					// so that each key appears once.
					for (Map.Entry<String, HlsPlaylist2.PlaylistAttribute> entry : attributes.entrySet()) {
						if (!"GROUP-ID".equals(entry.getKey()) &&
								!"AUTOSELECT".equals(entry.getKey()) &&
								!"DEFAULT".equals(entry.getKey()) &&
								!"SUBTITLES".equals(entry.getKey()) &&
								!"AUDIO".equals(entry.getKey())) {
							builder.append(',');
							builder.append(entry.getKey());
							builder.append('=');
							builder.append(entry.getValue().value);
						}
					}
					newRenditionPlaylist.content = builder.toString();

					newRenditionPlaylist.setMediaSequence(variant.getMediaSequence());
					
					playlistWriter.writePlaylist(newRenditionPlaylist);
					
					result = playlistWriter.toByteArray();
					Preconditions.check(result != null);
					Preconditions.check(result.length > 0);

					if (DRMAgentLogger.isLoggableV()) {
						DRMAgentLogger.v(TAG, "Generated playlist for Download & Play");
						DRMAgentLogger.v(TAG, "NEX-Playlist: " + new String(result));
					}
					return result;
				} else {
					// For other HLS playlists, the cache is checked once without waiting. A miss
					// falls through to the general lookup below.
					String cacheUrl = createDifferentiator(content, baseUrl, url);

					String cacheKey = CacheHelper.createCacheKey(baseUrl, cacheUrl, null);
					CachedMediaContent cachedContent = CacheHelper.getCachedContent(cacheKey);
					
					if (cachedContent!=null) {
						DRMAgentLogger.v(TAG, "Found cached bytes for %s, will return", fileUri);
						return cachedContent.getData();
					}
				}
			}

			DRMAgentLogger.v(TAG, "Retrieving cached data for %s (%s) - %d/%d", fileUri, baseUrl, rangeStart, rangeStop);
			
			// Ranged requests are cached per start offset. For example, "seg1.ts" requested from
			// byte 1024 uses "seg1.ts@1024". The stop offset is not part of the key, and -1 means
			// no range.
			String cacheUrl = createDifferentiator(content, baseUrl, url);

			// If we have a range, we need to add that into consideration for
			// caching
			String realUrl = (rangeStart==-1) ? cacheUrl : (cacheUrl + "@" + rangeStart);

			// This is a caching request
			String cacheKey = CacheHelper.createCacheKey(baseUrl, realUrl, null);

			// If the entry is not available, this polls every 200 ms, about 50 times (roughly 10
			// seconds), and stops early once the entry is cached. An interrupt ends the wait, and
			// the outer handler then returns null.
			if (!CacheHelper.isAvailable(cacheKey)) {
				int loopCount = 50;

				DRMAgentLogger.v(TAG, "Content download is in progress, waiting...");
				
				boolean cached;
				int remaining;
				while (true) {
					try {
						Thread.sleep(200);
						cached = CacheHelper.isCached(cacheKey);
					} catch (InterruptedException e) {
						DRMAgentLogger.e(TAG, "Interrupted while waiting for cached entry"+e.getMessage(), e);
						
						throw e;
					}
					if (cached) {
						remaining = loopCount;
						break;
					}
					remaining = loopCount - 1;
					if (loopCount <= 0) {
						break;
					}
					loopCount = remaining;
				}

				DRMAgentLogger.d(TAG, "Content is no"+(cached?"w":"t")+" cached after waiting for %d ms. ", 10000 - remaining*200);
				
				if (!cached) {
					// Check the cache once more
					CacheHelper.isCached(cacheKey);
				}
			} else {
				// When the key was available at once, it is released again straight away and no
				// waiting takes place.
				CacheHelper.release(cacheKey);
			}
			// A miss returns null, so the native layer gets no bytes rather than an error.
			CachedMediaContent cachedContent = CacheHelper.getCachedContent(cacheKey);
			
			if (cachedContent!=null) {
				DRMAgentLogger.v(TAG, "Found cached bytes for %s, will return", fileUri);
				result = cachedContent.getData();
			} else {
				DRMAgentLogger.v(TAG, "No data found for %s, will return empty handed", fileUri);
			}
		} catch (Exception e) {
			DRMAgentLogger.e(TAG, "Error while attempting to retrieve cached data: "+e.getMessage(), e);
			result = null;
		}
		
		return result;
	}

	private static String rewritePlayListTag(HlsPlaylist2 variant, String type, String id) {
	
		// Example: type AUDIO and id audio start the entry as
		// #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="audio", followed by the variant's other attributes.
		// GROUP-ID and TYPE are replaced, and AUTOSELECT and DEFAULT are dropped. Values are
		// written exactly as stored, so any quotes must already be part of them.
		Map<String, HlsPlaylist2.PlaylistAttribute> attributes = variant.getAttributes();
		StringBuilder builder = new StringBuilder();

		builder.append("#EXT-X-MEDIA:TYPE=");
		builder.append(type); // AUDIO or SUBTITLES
		builder.append(",GROUP-ID=\"");
		builder.append(id);
		builder.append("\"");

		for (Map.Entry<String, HlsPlaylist2.PlaylistAttribute> entry : attributes.entrySet()) {
			if (!"GROUP-ID".equals(entry.getKey()) &&
					!"AUTOSELECT".equals(entry.getKey()) &&
					!"DEFAULT".equals(entry.getKey()) &&
					!"TYPE".equals(entry.getKey())) {
				builder.append(',');
				builder.append(entry.getKey());
				builder.append('=');
				builder.append(entry.getValue().value);
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * Creates the differentiator based on the provided content, base url
	 * and url, used as part of the cache key.
	 * @param content the content, may be null
	 * @param baseUrl the base URL
	 * @param url the requested URL
	 * @return differentiator, may be null
	 */
	private static String createDifferentiator(DRMContentImpl content, String baseUrl, String url)  {
		String result = null;
		
		// Examples with a url different from baseUrl: for non-HLS content, "Seg1.TS" (matched in
		// lower case) stays "Seg1.TS" and "license" becomes "GET: license"; for HLS content, url
		// is used as it is. When url equals baseUrl, the result is "MEDIA-DESCRIPTOR" if the URL
		// contains ".ism/manifest", and null otherwise. The checks use contains, so a suffix
		// anywhere in the URL counts.
		String lcu = url.toLowerCase();
		if (!baseUrl.equals(url)) {
			if ((content==null) || (content.getDRMContentFormat()!=DRMContentFormat.HTTP_LIVE_STREAMING)) {
				if (lcu.contains(".m3u8") 
						|| lcu.contains(".ts") 
						|| lcu.contains(".aac")
						|| lcu.contains(".webvtt")
						|| lcu.contains(".vtt")) {
					// If it contains M3U8 or .ts, this is from a manifest
					result = url;
				} else {
					// Other requests, they need to match
					result = "GET: " + url;
				}
			} else {
				result = url;
			}					
		} else {
			if (lcu.contains(".ism/manifest")) {
				result = "MEDIA-DESCRIPTOR";
			}
		}
		
		return result;
	}

	/**
	 * Stores cached data.
	 * @param baseUrl the data root URL
	 * @param url the target URL
	 * @param rangeStart start position or -1
	 * @param rangeStop stop position or -1
	 * @param totalLength total content length when doing range requests or -1
	 * @param data the data to store
	 * @return always null
	 */
	public static String nativeHttpStoreCachedData(String baseUrl, String url, long rangeStart, long rangeStop, long totalLength, byte[] data) {
		String key = null;
		
		try {
			DRMAgentLogger.d(TAG, "Storing cached data for %s (%s) - %d/%d/%d/%d", url, baseUrl, rangeStart, rangeStop, totalLength, data.length);
			
			// No content is passed here, so the non-HLS rules of the differentiator apply. The
			// range start enters the key as on retrieval; the stop offset is only logged.
			String cacheUrl = createDifferentiator(null, baseUrl, url);

			String realUrl = (rangeStart==-1) ? cacheUrl : (cacheUrl + "@" + rangeStart);

			// This is a caching request
			String cacheKey = CacheHelper.createCacheKey(baseUrl, realUrl, null);
			
			// Stored as a 200 response with an empty method and no headers.
			CacheHelper.store(CacheHelper.createEntry(cacheKey, "", 200, null, data.length, data));

		} catch (Exception e) {
			DRMAgentLogger.e(TAG, "Error while attempting to retrieve cached data: "+e.getMessage(), e);
		}
		
		return key;
	}	
	
	/**
	 * Reports a download event from the native layer, logged at verbose level
	 */
	public static void nativeReportDownload(String uuid, String uri, int bitrate, int index, String contentType, long requestTime, int durationToData, int durationInIO, long responseTime, int downloadSize) {
		try {
			if (DRMAgentLogger.isLoggableV()) {
				DRMAgentLogger.v(TAG, "Reporting Download Event");
				DRMAgentLogger.v(TAG, "  UUID:               %s", uuid);
				DRMAgentLogger.v(TAG, "  URI:                %s", uri);
				DRMAgentLogger.v(TAG, "  Bitrate:            %d", bitrate);
				DRMAgentLogger.v(TAG, "  Index:              %d", index);
				DRMAgentLogger.v(TAG, "  Content Type:       %s", contentType);
				DRMAgentLogger.v(TAG, "  Request Start Time: %d", requestTime);
				DRMAgentLogger.v(TAG, "  Request End Time:   %d", responseTime);
				DRMAgentLogger.v(TAG, "  Duration To Data:   %d", durationToData);
				DRMAgentLogger.v(TAG, "  Duration In IO:   %d", durationInIO);
				DRMAgentLogger.v(TAG, "  Data Size:          %d", downloadSize);
			}
		} catch (Exception e) {
			DRMAgentLogger.e(TAG, "Error while creating download event: "+e.getMessage(), e);
		}
	}

	/**
	 * Returns the thread local LicenseAcquisitionHandler
	 */
	public static DRMLicenseAcquisitionHandler getLicenseAcquisitionHandler() {
		return licenseAcquisitionHandlerHolder.get();
	}
	
	/**
	 * Sets the thread local LicenseAcquisitionHandler
	 */
	public static void setLicenseAcquisitionHandler(DRMLicenseAcquisitionHandler handler) {
		// The handler is per thread, so HTTP callbacks running on another thread do not see it.
		licenseAcquisitionHandlerHolder.set(handler);
	}
	
	/**
	 * Unsets the thread local LicenseAcquisitionHandler
	 */
	public static void unsetLicenseAcquisitionHandler() {
		licenseAcquisitionHandlerHolder.remove();
	}
	
	/**
	 * Sets the thread local NativeHttpRequestContext
	 * @param ctx
	 */
	public static void setNativeHTTPReq1duestContext(NativeHttpRequestContext ctx) {
		// This replaces the thread's whole context, including its override and redirect chain.
		nativeHttpRequestContextHolder.set(ctx);
	}

	/**
	 * Returns the thread's specific NativeHttpRequestContext
	 * @return
	 */
	public static NativeHttpRequestContext getNativeHTTPRequestContext() {
		return nativeHttpRequestContextHolder.get();
	}

	/**
	 * Enables HTTP caching
	 */
	public static void enableHTTPCachingForThread() {
		// Per thread: only callbacks on the calling thread use the cache. Either this flag or the
		// in-memory flag enables it.
		httpCachingEnabled.set(true);
	}

	/**
	 * Disables HTTP caching
	 */
	public static void disableHTTPCachingForThread() {
		httpCachingEnabled.set(false);
	}

	/**
	 * Prints out version information about SDK, the local device and platform
	 */
	public static void printVersionInfo(ActivityManager.MemoryInfo memInfo) {
		
		// A null argument keeps the MemoryInfo stored earlier, so the first call must pass one or
		// the memory lines fail.
		DRMAgentNativeBridge.memoryInfo = (memInfo != null) ? memInfo : DRMAgentNativeBridge.memoryInfo;

		// Get version information about the agent
		DRMAgentVersionInfo drmAgentVersionInfo = DRMAgent.DRMAgentFactory.getDRMVersion();

		String cpuInfo = readCPUInfo();
		String cpuModel = getCPUInfoField(cpuInfo, "model name");
		if (cpuModel == null) {
			cpuModel = getCPUInfoField(cpuInfo, "Processor");
		}
		if (cpuModel == null) {
			cpuModel="UNKNOWN";
		}
		String cpuVendor = getCPUInfoField(cpuInfo, "vendor_id");
		if (cpuVendor == null) {
			cpuVendor = getCPUInfoField(cpuInfo, "Hardware");
		}
		if (cpuVendor == null) {
			cpuVendor="UNKNOWN";
		}
		
		DRMAgentLogger.d(TAG, "=============================================================================================================");
		DRMAgentLogger.d(TAG, "++===========================================================================================================");
		DRMAgentLogger.d(TAG, "|| INSIDE Secure DRM Fusion Downloadable Agent");
		DRMAgentLogger.d(TAG, "||     API Version:          v"+drmAgentVersionInfo.getAPIVersion()+" built on "+drmAgentVersionInfo.getAPIBuildDate());
		DRMAgentLogger.d(TAG, "||     Platform Information: " + 
				Build.MODEL + "/" + 
				Build.PRODUCT + "/" +
				Build.VERSION.SDK_INT + "/" +
				Build.MANUFACTURER);
		DRMAgentLogger.d(TAG, "||     OS Information:       " + 
				Build.VERSION.RELEASE + " (" + 
				Build.VERSION.SDK_INT + ") - " +
				System.getProperty("os.name") + "/" +
				System.getProperty("os.version") + "/" +
				System.getProperty("os.arch"));
		DRMAgentLogger.d(TAG, "||     CPU Vendor:           "+cpuVendor);
		DRMAgentLogger.d(TAG, "||     CPU Model:            "+cpuModel);
		DRMAgentLogger.d(TAG, "||     Memory Information");
		DRMAgentLogger.d(TAG, "||          Available/Total: %s/%s", 
				DRMAgentUtils.formatBytes(memoryInfo.availMem), 
				getTotalMemoryAvailable(memoryInfo));
		DRMAgentLogger.d(TAG, "||          Threshold/Low:   %s/%s", 
				DRMAgentUtils.formatBytes(memoryInfo.threshold), 
				memoryInfo.lowMemory ? "yes" : "no");
		DRMAgentLogger.d(TAG, "++===========================================================================================================");
		
		DRMAgentLogger.d(TAG, "=============================================================================================================");
	}
	

	/**
	 * Prints out miscellaneous information about the core agent and the RAD
	 */
	public static void printMiscellaneousInfo() {
		DRMAgentLogger.d(TAG, "=============================================================================================================");
		DRMAgentLogger.d(TAG, "++===========================================================================================================");
		DRMAgentLogger.d(TAG, "|| INSIDE Secure DRM Fusion Downloadable Agent");
		DRMAgentLogger.d(TAG, "||     Core Agent Information");
		DRMAgentLogger.d(TAG, "||         Version:         %s", coreAgentInfo.getVersion());
		DRMAgentLogger.d(TAG, "||         Build Date:      %s", coreAgentInfo.getBuildDate());
		DRMAgentLogger.d(TAG, "||     RAD Information");
		// -1 marks a value the native layer did not fill. radInfo and coreAgentInfo are set only
		// by initialize, so this must run after it.
		if (radInfo.generationDate != -1) {
			DRMAgentLogger.d(TAG, "||         Generation Date: %s", radInfo.getGenerationDate());
		}
		DRMAgentLogger.d(TAG, "||         Expiration Date: %s", radInfo.getExpirationDate());
		if (radInfo.type != -1) {
			DRMAgentLogger.d(TAG, "||         Type:            %d", radInfo.type);
		}
		DRMAgentLogger.d(TAG, "++===========================================================================================================");
		DRMAgentLogger.d(TAG, "=============================================================================================================");
	}

	private static String getTotalMemoryAvailable(ActivityManager.MemoryInfo memoryInfo) {
		// totalMem exists only from API level 16. Keeping the field access in a separate method
		// avoids touching it on older versions.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ? "Not Available" : getTotalMemoryCompatV16(memoryInfo);
	}

	private static String getTotalMemoryCompatV16(ActivityManager.MemoryInfo memoryInfo) {
		return DRMAgentUtils.formatBytes(memoryInfo.totalMem);
	}
	
	/**
	 * Obtains the CPU information
	 * @return CPU information as a string
	 */
	private static String readCPUInfo() {
		String result = "";
		
		// Read the file
		if (new File("/proc/cpuinfo").exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
				try {
					String line;
					// Every line, the last included, gets a trailing newline. getCPUInfoField
					// relies on that newline to find where a value ends.
					while ((line = br.readLine()) != null) {
						result += line + "\n";
					}
				} finally {
					br.close();
				}
			} catch (InterruptedIOException e) {
				// Re-interrupt the thread
				Thread.currentThread().interrupt();
				
				DRMAgentLogger.e(TAG, "Interrupted while extracting CPU information: "+e.getMessage());
				
				throw new DRMAgentException("Interrupted while extracting CPU information: "+e.getMessage(), DRMError.INTERRUPTED);
				
			} catch (IOException e) {
				
				DRMAgentLogger.e(TAG, "Error while extracting CPU information: "+e.getMessage());
			}
		}
		
		return result;
	}

	/**
	 * Obtains a field value within a string containing the CPU information
	 * @param cpuInfo
	 * @param field
	 * @return the value or null
	 */
	private static String getCPUInfoField(String cpuInfo, String field) {
		String result = null;
		
		// Two layouts are accepted: "model name\t: X" anywhere in the text, or "\nmodel name: X"
		// at a line start. The value runs to the next newline, so "model name\t: X\n" yields "X".
		String toSearch = field+"\t: ";
		// Find the position of the field
		int pos = cpuInfo.indexOf(toSearch);
		
		// Did we find it?
		if (pos < 0) {
			// Try the alternative format
			toSearch = "\n" + field + ": ";
			pos = cpuInfo.indexOf(toSearch);
		}
		if (pos>=0) {
			// We found it, get the value that starts at the end of the
			// search string and forward we go
			int startPos = pos+toSearch.length();
			
			// Scan for the end of line that documents the CPU info field
			int endPos = cpuInfo.indexOf("\n", startPos);
			
			result = cpuInfo.substring(startPos, endPos);
		}
		
		return result;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Native Accessors
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Obtains the PlayReady device identifier
	 * @return
	 */
	private static native byte[] nativeGetPlayReadyDeviceID();

	/**
	 * Causes the native library to set the AV output state.
	 * @param state
	 * @param forced
	 * @return
	 */
	private static native int nativeSetAVOutputState(int state, boolean forced);
	
	/**
	 * Invokes the native library method to retrieve the last error.
	 * @return
	 */
	private static native int nativeGetLastError();

	/**
	 * Invokes the native library method to initialize the agent
	 * @param applicationDir
	 * @param libraryDir
	 * @param manufacturer 
	 * @param deviceIdentifier 
	 * @param logLevel
	 * @param configuration
	 * @param pkiAvailable
	 * @param radInfo
	 * @param coreAgentInfo 
	 * @return
	 */
	private static native long nativeInitializeAgent(String applicationDir, String libraryDir, 
			String manufacturer, String deviceIdentifier, int logLevel, byte[] configuration, 
			boolean pkiAvailable, RADInfo radInfo, CoreAgentInfo coreAgentInfo);

	/**
	 * Invokes the native library method to uninitialize the agent
	 */
	private static native int nativeUninitializeAgent(long handle);

	/**
	 * Invokes the native library method to import PKI credentials
	 * @param credentialData
	 * @param credentialsLength
	 * @param type
	 * @param fileStorePath
	 * @return
	 */
	private static native int nativeLoadPkiCredentials(byte[] credentialData, int credentialsLength, int type, String fileStorePath);

	/**
	 * Invokes the native library method to install DRM data
	 * @param contextHandle
	 * @param bitstream
	 * @param size
	 * @param type
	 * @param customData
	 * @param method
	 * @return
	 */
	private static native int nativeInstallDrmData(long contextHandle, InputStream bitstream, int size, int type, String customData, NativeInstallLicenseResponseHolder method); 

	/**
	 * Invokes the native library method to perform a shakedown
	 * @return
	 */
	private static native int nativeShakedown();
	
	/**   
	 * Resolves and returns the context (handle or pointer) corresponding to the DRMAgent instance
	 * @return context (handle or pointer)
	 */
	public static native long nativeResolveDaandContextHandle();

	/**
	 * Invokes the native library method to check if system time has been
	 * tampered.
	 * @return
	 */
	private static native int nativeIsTimeTrusted();

	/**
	 * Invokes the native JNI function to reset the database store.
	 * @return
	 */
	private static native int nativeDatabaseStoreReset();
	
	/**
	 * Cleaning up the database store 
	 * @return
	 */
	private static native int nativeDatabaseStoreCleanup();

	/**
	 * Invokes the native library method to enable/disable
	 * native logging (from the native layer to the Jvm).
	 * @return
	 */
	private static native int nativeEnableNativeLogging(boolean enable);

	/**
	 * Invokes the native library method to verify the
	 * root detection support.
	 * @return
	 */
	private static native int nativeVerifyRootDetectionSupportFeature(long handle);

	// //////////////////////////////////////////////////////////////////////////
	// Native Interfaces to Implement
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Interface defining a listener that will be notified of error callbacks
	 * received by the native library
	 */
	public static interface ErrorCallbackListener {
		/**
		 * Signals an error callback has been received
		 * @param content the content, may be null to signify no context
		 * @param error the error code
		 * @param url the url or null
		 */
		public void onError(DRMContentImpl content, int error, String url);

		/**
		 * Signals an error callback has been received
		 * @param content the content, may be null to signify no context
		 * @param error the error
		 */
		public void onError(DRMContentImpl content, DRMError error);
	}

	/**
	 * Contextual parameters of native HTTP requests
	 */
	public static final class NativeHttpRequestContext {
		public String requestUrl;
		/** URL replacing the requested one, if set */
		public String overriddenUrl;
		/** Redirect targets followed so far */
		public List<String> redirectChain = new ArrayList<String>(3);

		public final boolean hasRedirects() {
			return redirectChain.size() > 0;
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	
	/**
	 * Pooling the byte buffer from the pool
	 * @param size
	 * @return
	 */
	public static ByteBuffer acquireByteBufferFromPool(int size) {
		// Buffers taken here must go back through returnByteBufferToPool or BufferPool.release.
		// The HTTP error paths above do this for failed responses.
		return (ByteBuffer) BufferPool.getInstance().acquire(size);
	}

	/**
	 * Returning the byte buffer to the pool
	 * @param buffer
	 */
	public static void returnByteBufferToPool(ByteBuffer buffer) {
		BufferPool.getInstance().release(buffer);
	}

	/**
	 * Enables in memory caching on this thread
	 */
	public static void enableInMemoryHTTPCachingForThread() {
		inMemoryHttpCachingEnabled.set(true);
	}

	/**
	 * Disables in memory caching on this thread
	 */
	public static void disableInMemoryHTTPCachingForThread() {
		inMemoryHttpCachingEnabled.set(false);
	}

	/**
	 * Enables native logging.
	 * @param enable
	 */
	public static void enableNativeLogging(boolean enable) {
		nativeEnableNativeLogging(enable);
	}

	/**
	 * Actual storing of the native logging entry
	 * @param level
	 * @param tag
	 * @param message
	 */
	public static void storeNativeLogEvent(int level, String tag, String message) {
		DRMAgentUtils.logNative(level, tag, message);
	}
	
	/**
	 * Integer constants numbered from 1 to 9
	 */
	public static final class NativeStatusCodes{
		
		protected NativeStatusCodes() {
			
		}
		
		public static final int codeOne = 1;

		public static final int codeTwo   = 2;

		public static final int codeThree = 3;

		public static final int codeFour  = 4;
		
		public static final int codeFive  = 5;

		public static final int codeSix   = 6;

		public static final int codeSeven = 7;

		public static final int codeEight = 8;

		public static final int codeNine  = 9;

		private static final int[] allCodes = {codeOne, codeTwo, codeThree, codeFour, codeFive,
				codeSix, codeSeven, codeEight, codeNine};

	}
}
