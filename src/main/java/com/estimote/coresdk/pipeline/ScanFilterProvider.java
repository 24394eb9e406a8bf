/*
 * Each newPipeline call returns a new, independent ScanPipeline with its own parsers and caches.
 */
package com.estimote.coresdk.pipeline;

public class ScanFilterProvider {

    public PacketProcessor newPipeline() {
        return new ScanPipeline();
    }
}
