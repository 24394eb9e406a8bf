package com.obmelia.drmagent.v2.internal.nativeplayer.manifest;

/** A media manifest that takes over the state of a refreshed client manifest. */
public interface ManifestUpdatable {
    void updateManifest(ClientManifest manifest);
}
