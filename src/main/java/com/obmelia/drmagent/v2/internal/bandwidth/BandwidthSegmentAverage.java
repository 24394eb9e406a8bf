/*
 * Plain public holder for one segment's real average, effective average and byte count, with a
 * toString that prints all three.
 */
package com.obmelia.drmagent.v2.internal.bandwidth;

/**
 * Class to track segment measurements
 *
 */
public final class BandwidthSegmentAverage
{
	public long realAverage;
	public long effectiveAverage;
	public long byteCount;

	@Override
	public String toString()
	{
		return "BandwidthSegmentAverage{" +
				"_realAverage=" + realAverage +
				", _effectiveAverage=" + effectiveAverage +
				", _byteCount=" + byteCount +
				'}';
	}
}
