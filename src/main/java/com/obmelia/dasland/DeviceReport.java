package com.obmelia.dasland;

import java.util.List;

/**
 * Result of {@link Dasland#checkDevice()}: the native check bits (1: properties, 2: file system,
 * 3: executables, 4: directory permissions, 5: debugger, 6: emulator), the installed packages
 * and APK paths that point at rooting tools, and the SafetyNet verdict.
 */
public class DeviceReport {

    /** Verdict of the SafetyNet attestation. */
    public enum Verdict {
        UNKNOWN,
        SECURE,
        INSECURE
    }

    public boolean bitFlag1;
    public boolean bitFlag2;
    public boolean bitFlag3;
    public boolean bitFlag4;
    public boolean bitFlag5;
    public boolean bitFlag6;
    public List<String> rootPackages;
    public List<String> rootApkPaths;
    public Verdict attestVerdict = Verdict.UNKNOWN;
}
