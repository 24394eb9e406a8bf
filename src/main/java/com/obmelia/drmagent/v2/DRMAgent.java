package com.obmelia.drmagent.v2;

import android.content.Context;

import com.obmelia.drmagent.v2.internal.DRMAgentImpl;

import java.io.InputStream;
import java.net.URI;
import java.util.UUID;

/**
 * The DRM agent: opens contents, fetches and installs their licences, and checks the device.
 * One agent exists per process, made by {@link DRMAgentFactory}.
 */
public interface DRMAgent {

	void acquireLicense(AcquireLicenseRequest request);

	InstallEntitlementResponse installEntitlement(InstallEntitlementRequest request);

	DRMContent getDRMContent(URI uri, DRMContentFormat format, DRMScheme scheme);

	DRMContent getDRMContent(byte[] header, DRMContentFormat format, DRMScheme scheme);

	void installPKI(PKIType pkiType, InputStream inputStream);

	UUID getPlayReadyDeviceID();

	SecureDeviceResult performSecureDeviceCheck();

	DRMAgentConfiguration getDRMAgentConfiguration();

	/** Makes and holds the process's agent. */
	final class DRMAgentFactory {

		private static DRMAgentImpl instance;

		private DRMAgentFactory() {
		}

		/**
		 * Initializes the agent with the application's RAD (agent installer data), once; later
		 * calls return the same agent.
		 */
		public static synchronized DRMAgent getInstance(Context context, byte[] radData, DRMAgentConfiguration configuration) {
			if (instance == null) {
				instance = new DRMAgentImpl(context.getApplicationContext(), radData, configuration);
			}
			return instance;
		}

		/** The agent made by {@link #getInstance(Context, byte[], DRMAgentConfiguration)}. */
		public static synchronized DRMAgent getInstance() {
			if (instance == null) {
				throw new DRMAgentException("The DRM agent is not initialized", DRMError.INVALID_STATE);
			}
			return instance;
		}

		public static DRMAgentVersionInfo getDRMVersion() {
			return new DRMAgentVersionInfo();
		}
	}
}
