/*
 * Stand-in for Fabric's kit base class (Fabric/Crashlytics is served by no registry).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
