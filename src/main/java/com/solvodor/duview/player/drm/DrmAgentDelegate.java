package com.solvodor.duview.player.drm;

import android.content.Context;

import com.obmelia.drmagent.v2.AcquireLicenseRequest;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.PKIType;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.solvodor.duview.config.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * The app's access to the DRM agent: set up once by MainApp.initDrm from the app's RAD and PlayReady
 * key resources, then used to open contents and fetch their licences.
 */
public class DrmAgentDelegate {

	/** The agent, once acquireAgent succeeded; null before. */
	public static DRMAgent agent;

	/** The app's PlayReady key resources, installed into the agent when it is made. */
	public static KeyResources keyResources;

	private static String clientId = "EXOPLAYER";
	private static int radResId;

	/** Raw resources of the PlayReady model key and certificate. */
	public interface KeyResources {
		int getPrivateKeyResId();

		int getCertificateResId();
	}

	/** The player the contents are played with (e.g. "EXOPLAYER"). */
	public static void setClientId(String id) {
		clientId = id;
	}

	/** The raw resource of the agent's RAD (installer data). */
	public static void setRadResId(int resId) {
		radResId = resId;
	}

	/** Makes the agent from the RAD and installs the key resources, once; points it at the app's analytics server. */
	public static synchronized DRMAgent acquireAgent(Context context) {
		if (agent == null) {
			DRMAgentConfiguration configuration = new DRMAgentConfiguration();
			configuration.setClientId(clientId);
			InputStream radIn = context.getResources().openRawResource(radResId);
			byte[] rad;
			try {
				rad = DRMAgentNativeBridge.readBytes(radIn);
			} finally {
				try {
					radIn.close();
				} catch (IOException ignored) {
				}
			}
			DRMAgent made = DRMAgent.DRMAgentFactory.getInstance(context, rad, configuration);
			if (keyResources != null) {
				install(context, made, PKIType.PLAYREADY_MODEL_KEY, keyResources.getPrivateKeyResId());
				install(context, made, PKIType.PLAYREADY_MODEL_CERTIFICATE, keyResources.getCertificateResId());
			}
			agent = made;
		}
		// The analytics server as the app's settings name it now: they may change after the agent is made.
		agent.getDRMAgentConfiguration().setAnalyticsServer(AppConfig.getInstance().getCountlyUrl(), AppConfig.getInstance().getCountlyAppKey());
		return agent;
	}

	private static void install(Context context, DRMAgent target, PKIType type, int resId) {
		InputStream in = context.getResources().openRawResource(resId);
		target.installPKI(type, in);
	}

	public static DRMContent getDrmContent(Context context, URI uri, DRMContentFormat format, DRMScheme scheme) {
		return acquireAgent(context).getDRMContent(uri, format, scheme);
	}

	/** Fetches the content's licence through the handler (on this thread). */
	public static void acquireLicense(Context context, DRMContent content, String customData, DRMLicenseAcquisitionHandler handler) {
		AcquireLicenseRequest request = new AcquireLicenseRequest(content, handler);
		request.setCustomData(customData);
		acquireAgent(context).acquireLicense(request);
	}
}
