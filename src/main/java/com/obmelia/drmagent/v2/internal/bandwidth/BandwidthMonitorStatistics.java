/*
 * Public mutable snapshot of one bandwidth measurement, with its URL, sample count, byte count,
 * operation time and start and end times.
 */
package com.obmelia.drmagent.v2.internal.bandwidth;

import java.net.URL;

/**
 * Bandwidth monitoring statistics
 *
 */
public final class BandwidthMonitorStatistics
{
	public URL url;
	public int  samplesCount;
	public long byteCount;
	public long operationTime;
	public long startTime;
	public long endTime;

	@Override
	public String toString()
	{
		// Prints every field in declaration order; an unset URL prints as null.
		return "BandwidthMonitorStatistics{"
			    + "URL=" + url
			    + ", _samplesCount=" + samplesCount
			    + ", byteCount=" + byteCount
			    + ", operationTime=" + operationTime
			    + ", startTime=" + startTime
			    + ", endTime=" + endTime
			    + "}";
	}
}
