package com.estimote.coresdk.cloud.model;

/**
 * One telemetry reading sent to the cloud in CloudClient.sendTelemetry.
 */
public class TelemetryEvent {
}
