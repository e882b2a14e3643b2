package com.elrenix.myplaces.utils;

/**
 * Kalman filter over latitude and longitude: the state is the position, its variance grows with
 * the elapsed time and the process noise Q, and each fix pulls the state towards it by the Kalman
 * gain of its accuracy.
 */
public class KalmanLatLong {
    private static final float MIN_ACCURACY = 1;

    private float qMetresPerSecond;
    private long timeStampMilliseconds;
    private double lat;
    private double lng;
    // negative until the first fix sets the state
    private float variance = -1;
    private int consecutiveRejectCount;

    public KalmanLatLong(float qMetresPerSecond) {
        this.qMetresPerSecond = qMetresPerSecond;
    }

    public void process(double latMeasurement, double lngMeasurement, float accuracy, long timeStampMilliseconds, float q) {
        qMetresPerSecond = q;
        if (accuracy < MIN_ACCURACY) {
            accuracy = MIN_ACCURACY;
        }
        if (variance < 0) {
            this.timeStampMilliseconds = timeStampMilliseconds;
            lat = latMeasurement;
            lng = lngMeasurement;
            variance = accuracy * accuracy;
            return;
        }
        long timeIncMilliseconds = timeStampMilliseconds - this.timeStampMilliseconds;
        if (timeIncMilliseconds > 0) {
            variance += timeIncMilliseconds * qMetresPerSecond * qMetresPerSecond / 1000;
            this.timeStampMilliseconds = timeStampMilliseconds;
        }
        float k = variance / (variance + accuracy * accuracy);
        lat += k * (latMeasurement - lat);
        lng += k * (lngMeasurement - lng);
        variance = (1 - k) * variance;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getConsecutiveRejectCount() {
        return consecutiveRejectCount;
    }

    public void setConsecutiveRejectCount(int consecutiveRejectCount) {
        this.consecutiveRejectCount = consecutiveRejectCount;
    }
}
