package com.estimote.coresdk.filter;

/**
 * Kalman-style RSSI filter tracking the signal level and its rate of change.
 * Its state is reset when consecutive samples arrive further apart than the reset interval.
 */
class KalmanRssiFilter implements RssiFilter {

    /**
     * The constructor always overwrites this. It is in seconds so it can be compared with the gap
     * between samples.
     */
    private double resetInterval = 5.0; // seconds
    private Long lastTimestamp; // ms

    private double processNoise;
    private double errorCovariance;

    private double rssiState;
    private double rssiRate;
    private double varianceEstimate;

    private double gain;
    private double filteredRssi;

    /**
     * Milliseconds become seconds through a double division, e.g. 5000 ms gives 5.0 and 2500 ms
     * gives 2.5.
     */
    KalmanRssiFilter(long expiryMillis) {
        resetInterval = expiryMillis / 1000.;
        reset();
    }

    @Override
    public int filter(int rssi, long timestamp) {

        // don't filter outlier rssi values
        if (rssi > 20) return rssi;

        // Values above 20 have already returned, leaving the state and lastTimestamp untouched.
        final double measurement = rssi;

        // This is the gap since the previous sample in seconds, e.g. 1200 ms apart gives 1.2. It
        // is 0 on the first sample and after a reset.
        double samplingFrequency; // seconds
        if (lastTimestamp != null) {
            samplingFrequency = (timestamp - lastTimestamp) / 1000.;
            // A gap longer than resetInterval discards the learned state, and this update then
            // treats the sample like a first one.
            if (samplingFrequency > resetInterval) {
                reset();
                samplingFrequency = 0.0;
                lastTimestamp = timestamp;
            }
        } else {
            samplingFrequency = 0.0;
        }

        lastTimestamp = timestamp;

        // These tuning constants are fixed. 3280.5 equals 81 * 81 * 0.5.
        final double processNoiseCovariance = 0.04;
        final double stateNoiseCovariance = 0.5;
        final double measurementNoiseCovariance = 81.;
        final double maximalNoiseCovariance = 3280.5;

        // Previous values are snapshotted so every formula below reads old state, not fields
        // already overwritten in this call.
        final double currentProcessNoise = processNoise;
        final double currentErrorCovariance = errorCovariance;

        final double currentRssiState = rssiState;
        final double currentRssiRate = rssiRate;
        final double currentVarianceEstimate = varianceEstimate;
        final double currentGain = gain;

        // shared terms of the update step
        final double predictedVariance = samplingFrequency * currentVarianceEstimate + currentGain;
        final double innovation = ((predictedVariance + currentProcessNoise) * samplingFrequency + currentErrorCovariance
                + measurementNoiseCovariance) * stateNoiseCovariance + 2.0 * samplingFrequency;

        rssiRate = currentRssiRate - predictedVariance * stateNoiseCovariance
                * (-measurement + samplingFrequency * currentRssiRate + currentRssiState) / innovation;

        rssiState = measurement + (currentRssiState + (currentRssiRate * samplingFrequency - measurement))
                * (measurementNoiseCovariance * stateNoiseCovariance) / innovation;

        varianceEstimate = processNoiseCovariance * samplingFrequency / stateNoiseCovariance + currentVarianceEstimate
                - predictedVariance * (samplingFrequency * currentVarianceEstimate + currentProcessNoise)
                * stateNoiseCovariance / innovation;

        gain = predictedVariance * measurementNoiseCovariance * stateNoiseCovariance / innovation;

        processNoise = gain;

        // After a reset the innovation is about 5e7, so this starts close to 81.
        errorCovariance = measurementNoiseCovariance - maximalNoiseCovariance / innovation;

        filteredRssi = rssiState;

        // Floor rounds toward negative infinity, so -70.3 gives -71, not -70.
        return (int) Math.floor(filteredRssi);
    }

    private void reset() {
        // With a variance of 1e8, the first sample after a reset outweighs -128 almost entirely.
        // The innovation is about 5e7, so the output is roughly the measurement.
        rssiState = -128;
        rssiRate = 0;
        filteredRssi = rssiState;
        errorCovariance = 100000000; // infinity error covariance
        varianceEstimate = 100000000;  // infinity variance of state
        gain = 0;
        processNoise = 0;
    }
}
