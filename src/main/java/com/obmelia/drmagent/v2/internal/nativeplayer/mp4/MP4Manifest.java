package com.obmelia.drmagent.v2.internal.nativeplayer.mp4;

import com.obmelia.drmagent.v2.internal.nativeplayer.manifest.ClientManifest;

/**
 * A PIFF file described by a client manifest: its fragments are read from the file itself, at the
 * ranges the manifest's chunk template names.
 */
public final class MP4Manifest {

    private final ClientManifest clientManifest;

    public MP4Manifest(ClientManifest clientManifest) {
        this.clientManifest = clientManifest;
    }

    public ClientManifest getClientManifest() {
        return clientManifest;
    }
}
