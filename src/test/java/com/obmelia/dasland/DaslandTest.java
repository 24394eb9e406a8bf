/*
 * Runs the Dasland device check under Robolectric with two packages installed through the shadow
 * package manager. It then checks the root findings, the attestation verdict and the serialized
 * report. The native library is loaded once for the class, before any test runs.
 */
package com.obmelia.dasland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DaslandTest {

    @BeforeClass
    public static void loadAgentLibrary() {
        // The Dasland natives live in the agent's library, which the agent loads before any check.
        System.loadLibrary("drmagent_downloadable_jni");
    }

    @Test
    public void checkDeviceReportsRootPackagesAndNoAttestation() {
        Context context = RuntimeEnvironment.getApplication();
        // Both names contain supersu, yet only the first must be reported. The check therefore
        // does not flag every name that merely contains that text.
        install(context, "eu.chainfire.supersu");
        install(context, "com.binhbv.supersudoku");

        Dasland dasland = new Dasland(context);
        DeviceReport report = dasland.checkDevice();

        // None of the three flags may be set on this emulated device.
        assertFalse(report.bitFlag2 || report.bitFlag3 || report.bitFlag4);
        assertEquals(java.util.Collections.singletonList("eu.chainfire.supersu"), report.rootPackages);
        // SafetyNet can't reach Google's attestation service, so no verdict is given.
        assertEquals(DeviceReport.Verdict.UNKNOWN, report.attestVerdict);
        // The report is UTF-8 text that starts with a version tag and then the root section.
        assertTrue(new String(dasland.getReport(), StandardCharsets.UTF_8).startsWith("DASL1;root="));
    }

    private static void install(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A source path like an installed app's is filled in, so the shadow entry carries complete
        // application info.
        info.applicationInfo.publicSourceDir = "/data/app/" + packageName + "-1/base.apk";
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
