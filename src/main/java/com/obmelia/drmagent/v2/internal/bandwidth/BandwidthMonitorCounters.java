/*
 * Holds package-private counters for one bandwidth measurement; the constructor and reset set the
 * same starting values, with byte count and operation time at -1 and the rest at 0.
 */
package com.obmelia.drmagent.v2.internal.bandwidth;

/**
 * Counters to track bandwidth statistics
 *
 */
public final class BandwidthMonitorCounters
{
	int _samplesCount;
	long _byteCount;
	long _operationTime;
	long _startTime;
	long _endTime;
	
	public BandwidthMonitorCounters()
	{
		super();
		_samplesCount = 0;
		_byteCount = -1;
		_operationTime = -1;
		_startTime = 0;
		_endTime = 0;
	}
	
	/**
	 * Resets all counters
	 */
	public void reset() 
	{
		// Keep these values in step with the constructor so a reset object matches a new one.
		_samplesCount = 0;
		_byteCount = -1;
		_operationTime = -1;
		_startTime = 0;
		_endTime = 0;
	}
}
