/*
 * Interface for recording a first-launch and a monthly-playback event, each with segmentation
 * values, and for stopping delivery.
 */
package com.obmelia.drmagent.v2.internal.countly;

import java.util.Map;

public interface Analytics
{
   public abstract void recordFirstLaunch(Map<String, String> segmentation);

   public abstract void recordMonthlyPlayback(Map<String, String> segmentation);

   public abstract void shutdown();
}
