/*
 * Serves HLS requests to the player in two ways. URLs containing .m3u8 are downloaded, or taken
 * from the in-memory playlist, then optionally parsed for key extensions and replayed from
 * playlistBytes. Every other URL is opened on the upstream source, and its encrypted bytes are
 * pushed in chunks into a native converter that hands back plaintext. open must run before read;
 * it records the calling thread so onSuspend can interrupt it, and close tears down the native
 * stream and resets fields so the instance can be opened again. A static flag shared by all
 * instances is set when a playlist URL is rewritten, cleared on construction and release, and its
 * previous value is handed to the rewrite state.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.hls;

import android.net.Uri;

import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.buffer.BufferPool;
import com.obmelia.drmagent.v2.internal.keyextensions.KeyExtensionManager;
import com.obmelia.drmagent.v2.internal.keyextensions.KeyExtensionsParserCallback;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.media.hls.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.media.manifest.HlsContentSource;
import com.obmelia.drmagent.v2.internal.nativeplayer.PlayerProperties;
import com.obmelia.drmagent.v2.internal.util.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HlsEncryptionConversionDataSource implements DataSource, DRMContentImpl.ContentReleaseListener {
    private final DataSource upstream;
    /**
     * Scratch buffer for encrypted input; its 256 KiB length caps each chunk handed to the native
     * converter.
     */
    private final byte[] inputBuffer;
    private DataSpec dataSpec;
    /**
     * Per-stream handle returned by nativeConversionOpen; zero until a segment is opened, and set
     * back to zero by resetState.
     */
    private long nativeHandle;
    /**
     * Agent-wide native handle passed to setup and to every nativeConversionOpen.
     */
    private long nativeContext;
    /**
     * Non-null only while a playlist is being served; read checks it first, so it takes priority
     * over decryption.
     */
    private byte[] playlistBytes;
    private int readPosition = 0;
    private long contentLength;
    /**
     * Encrypted bytes still expected from upstream, or -1 when upstream reported no length, in
     * which case chunks are sized by the buffer alone.
     */
    private long remainingEncrypted;
    /**
     * Plaintext bytes still to hand out, as reported by the converter; -1 means unknown and turns
     * off the end-of-data check in read.
     */
    private long remainingPlain;
    protected DRMContentImpl content;
    private boolean drmEnabled;
    private long startTime;
    /**
     * Set just before upstream.open, so close and the interrupt paths only close upstream when it
     * may have been opened.
     */
    boolean opened;
    /**
     * Thread currently inside open, held weakly and guarded by lock, so onSuspend can interrupt it
     * without keeping it alive.
     */
    public WeakReference<Thread> downloadThread;
    /**
     * Set by onSuspend and not cleared anywhere here, so every later open fails.
     */
    private boolean shutdown;
    public Lock lock = new ReentrantLock();
    /**
     * Read once from the rewritePlaylistUrls property; conversionState exists only when it is
     * true.
     */
    final boolean nativeEnabled;
    HlsPlaylist2.ConversionState conversionState;
    /**
     * Passed as an int to every native call; open may switch it to KRYPTON or NONE, and resetState
     * returns it to ENVELOPE.
     */
    private EncryptionMode encryptionMode = EncryptionMode.ENVELOPE;

    private static AtomicBoolean nativeBusy = new AtomicBoolean(false);

    /**
     * Sets up the native converter on the agent's context, enables DRM handling when the content
     * is headless, and registers for the content's suspend and release callbacks.
     */
    HlsEncryptionConversionDataSource(final DataSource dataSource, final DRMContentImpl content) {

        this.upstream = dataSource;
        this.content = content;
        this.inputBuffer = new byte[1024 * 256];
        this.nativeHandle = 0;
        this.nativeContext = content.getAgent().getNativeHandle();
        this.nativeConversionSetup(this.nativeContext);
        this.drmEnabled = content.isHeadless();
        content.addReleaseListener(this);
        nativeEnabled = PlayerProperties.getProperty(PlayerProperties.HlsKeys.HlsExtensionKeys.rewritePlaylistUrls);
        if (nativeEnabled) {
            nativeBusy.set(false);
            this.conversionState = new HlsPlaylist2.ConversionState();
            this.conversionState.active = false;
        }
    }

    @Override
    public final void onSuspend() {
        // Taking the same lock that open uses when recording its thread means a suspend either
        // makes that open fail on the shutdown check or finds its thread to interrupt.
        this.lock.lock();
        try {
            this.shutdown = true;
            if (this.downloadThread != null) {
                Thread thread = this.downloadThread.get();
                if (thread != null) {
                    DRMAgentLogger.v("HlsEncryptionConversionDataSource", "Executing thread found, interrupting");
                    // The interrupt is seen by checkInterrupted and by the interrupted checks in
                    // readEncryptedChunk and read, which abort the transfer.
                    thread.interrupt();
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public final void onRelease() {
        nativeBusy.set(false);
    }

    /**
     * Reads the whole upstream response into memory through a pooled 16 KiB buffer, stores it in
     * playlistBytes and contentLength, and returns its size; the buffer goes back to the pool even
     * when a read throws.
     */
    private int downloadPlaylist(final DataSpec pDataSpec) throws IOException {
        DRMAgentLogger.v("HlsEncryptionConversionDataSource", "Downloading playlist for: " + pDataSpec.uri);
        this.opened = true;
        this.upstream.open(pDataSpec);

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] lData = BufferPool.getInstance().acquire(1024 * 16);

        int dataRead;
        int readReturn;

        try {
            readReturn = this.upstream.read(lData, 0, 8192);
            dataRead = 0;
            // Upstream signals end of input with -1; every other result is appended as is.
            while (readReturn != -1) {
                dataRead += readReturn;
                byteArrayOutputStream.write(lData, 0, readReturn);
                readReturn = this.upstream.read(lData, 0, 1024 * 16);
            }

            this.playlistBytes = byteArrayOutputStream.toByteArray();
            this.contentLength = dataRead;
            Preconditions.checkArgument(!(dataRead != this.playlistBytes.length));

        } finally {
            BufferPool.getInstance().release(lData);
        }

        return dataRead;
    }

    /**
     * Pulls at most one buffer of encrypted bytes, bounded by remainingEncrypted when known, and
     * pushes them into the converter. Returns -1 when nothing is left, when upstream ends, or when
     * the thread is interrupted, after resetState has closed the native stream. Example: with
     * 300000 bytes remaining the first call asks for 262144 bytes and, if all arrive, the next
     * asks for 37856.
     */
    private int readEncryptedChunk() throws IOException {
        int bytesRead = -1;
        int toRead;

        if (this.remainingEncrypted == -1L) {
            toRead = this.inputBuffer.length;
        } else {
            toRead = (int) Math.min(this.remainingEncrypted, this.inputBuffer.length);
        }
        if (toRead > 0) {

            if (Thread.currentThread().isInterrupted()) {
                DRMAgentLogger.v("HlsEncryptionConversionDataSource", "Interrupted while fetching encrypted bytes, will error out");
                resetState();
            } else {
                bytesRead = this.upstream.read(this.inputBuffer, 0, toRead);

                if (bytesRead > 0) {
                    if (this.remainingEncrypted != -1L) {
                        this.remainingEncrypted -= bytesRead;
                    }
                    this.nativeConversionAddBytes(this.nativeHandle, this.inputBuffer, 0, bytesRead, this.encryptionMode.getValue());
                }

            }
        }

        return bytesRead;
    }


    @Override
    public long open(final DataSpec pDataSpec) throws IOException {
        this.dataSpec = pDataSpec;
        this.startTime = System.currentTimeMillis();
        String lUriString = this.dataSpec.uri.toString();

        DRMAgentLogger.v("HlsEncryptionConversionDataSource", "Downloading requested for: " + lUriString);

        this.lock.lock();
        try {
            // The thread is recorded before the shutdown check, under the lock, so a suspend
            // racing this call is never missed.
            this.downloadThread = new WeakReference<Thread>(Thread.currentThread());
            if (this.shutdown) {
                DRMAgentLogger.w("HlsEncryptionConversionDataSource", "Shutdown in background, will not open connection");
                throw new IOException("Shutdown in background, will not open connection");
            }
        } finally {
            this.lock.unlock();
        }

        checkInterrupted();

        // The substring match covers the whole URL, query included, so any URL containing .m3u8
        // takes the playlist path.
        if (lUriString.contains(".m3u8")) {
            final HlsPlaylist2 hlsPlaylist;
            final HlsContentSource hlsContentSource = (HlsContentSource) this.content.getMediaManifest();
            hlsPlaylist = hlsContentSource.getPlaylist();
            HlsPlaylist2 myPlaylist = hlsPlaylist;

            // For a master playlist the variant matching this URL is used when there is one;
            // otherwise the master itself is refreshed.
            if (!hlsPlaylist.mediaPlaylist) {
                final HlsPlaylist2 videoVariantPlaylist = hlsPlaylist.getVariant(lUriString);
                if (videoVariantPlaylist != null) {
                    myPlaylist = videoVariantPlaylist;
                }
            }

            final int bytesDownloaded;

            // Live content is always downloaded again; other playlists are fetched only until
            // loaded, after which the cached text is served.
            if (this.content.isLive() || !myPlaylist.isLoaded()) {
                if (PlayerProperties.getProperty(PlayerProperties.HlsKeys.HlsExtensionKeys.rewritePlaylistUrls)) {
                    // getAndSet marks a rewrite as busy and tells the rewrite state whether one
                    // was already marked.
                    boolean oldState = nativeBusy.getAndSet(true);
                    conversionState.previouslyBusy = oldState;
                    final URL url = conversionState.rewrite(new URL(lUriString));
                    // Only the URI changes; position, length, key and flags are carried over from
                    // the request.
                    this.dataSpec = new DataSpec(Uri.parse(url.toString()), this.dataSpec.absoluteStreamPosition,
                            this.dataSpec.position, this.dataSpec.length, this.dataSpec.key, this.dataSpec.flags);
                }
                // we have to download the playlist here and expose it again as a byte array
                bytesDownloaded = downloadPlaylist(this.dataSpec);
                final byte[] dataBytes = this.playlistBytes;
                // The old parsed state is cleared and the text replaced so the parse below sees
                // the fresh download.
                myPlaylist.clear();
                myPlaylist.playlistText = new String(dataBytes);
            } else {
                // if playlist is already in memory we just simply use as is.
                this.playlistBytes = myPlaylist.playlistText.getBytes();
                bytesDownloaded = this.playlistBytes.length;
                this.contentLength = bytesDownloaded;
            }

            if (this.drmEnabled && bytesDownloaded != -1) {
                try {
                    final KeyExtensionsParserCallback callback = new KeyExtensionsParserCallback();
                    myPlaylist.parse(callback);
                    // Key extensions found in the playlist are registered under the session ID and
                    // the playlist URL, which segment opens later look up.
                    if (callback.hasExtensions()) {
                        this.content.getKeyExtensionManager()
                                .replaceKeyExtensions(this.content.getSessionID(), callback.getExtensions(),
                                        lUriString);
                    }
                } catch (DRMAgentException lDRMAgentException) {
                    // Already a DRMAgentException, simply rethrow
                    throw lDRMAgentException;
                } catch (Exception lException) {
                    // Any other failure during parsing is wrapped as an unexpected-content DRM
                    // error.
                    throw new DRMAgentException(lException.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, lException);
                }
            }

            return bytesDownloaded;
        }

        byte[] drmHeader = null;
        byte[] iv = null;
        int drmHeaderLength = 0;
        if (this.drmEnabled) {
            // Byte-range segments are looked up by URL plus start offset, e.g. seg.ts with
            // position 376 becomes seg.ts@376.
            if (this.dataSpec.length != -1L) {
                lUriString += "@" + this.dataSpec.position;
            }

            final KeyExtensionManager.KeyInformation keyInformation = this.content.getKeyExtensionManager().getKeyInformation(lUriString);
            if (keyInformation != null) {
                // Only KRYPTON keys need a header and IV; other key types keep the current mode,
                // which is ENVELOPE after construction or resetState.
                if (keyInformation.headlessType == KeyExtensionManager.HeadlessType.KRYPTON) {
                    this.encryptionMode = EncryptionMode.KRYPTON;

                    drmHeader = keyInformation.drmHeader;
                    drmHeaderLength = keyInformation.drmHeader.length;
                    iv = keyInformation.iv;
                    if (drmHeader.length <= 0) {
                        throw new DRMAgentException("Invalid length for drmheader.", DRMError.DRM_INVALID_HEADER);
                    }

                    if (iv.length != 16) {
                        throw new DRMAgentException("Invalid length for IV - it must be 16 bytes; received " + iv.length + ".",
                                DRMError.DRM_INVALID_KEY_MATERIAL);
                    }
                }
            } else {
                DRMAgentLogger.e("HlsEncryptionConversionDataSource", "Could not find key information for " + lUriString);
                // Without key information the converter is opened in NONE mode rather than failing
                // the request.
                this.encryptionMode = EncryptionMode.NONE;
            }
        }

        try {
            this.opened = true;
            this.remainingEncrypted = this.upstream.open(this.dataSpec);
            // the remaining number of bytes must be a multiple of 188, if drm is enabled and the
            // content is a transport file (.ts)
            if (this.remainingEncrypted != -1L && this.remainingEncrypted % 188L != 0L && this.dataSpec.uri.toString().contains(".ts") &&
                    this.drmEnabled) {
                DRMAgentLogger.d("HlsEncryptionConversionDataSource",
                        "Content is not a multiple of 188, simply reducing size ...");
                this.remainingEncrypted -= this.remainingEncrypted % 188L;

            }
            this.contentLength = this.remainingEncrypted;
        } catch (InterruptedIOException lInterruptedIOException) {
            // Notify the interruption and rethrow the error
            Thread.currentThread().interrupt();
            DRMAgentLogger.e("HlsEncryptionConversionDataSource",
                    "Interrupted while opening datasource: " + lInterruptedIOException.getMessage(), lInterruptedIOException);
            throw new DRMAgentException("Interrupted while opening datasource: " + lInterruptedIOException.getMessage(), DRMError.INTERRUPTED);
        } catch (IOException lIOException) {
            DRMAgentLogger.e("HlsEncryptionConversionDataSource",
                    "Error while opening datasource: " + lIOException.getMessage(), lIOException);
            // Rethrow the exception after logging
            throw lIOException;
        }

        checkInterrupted();

        // The converter receives the total encrypted size, which is -1 when unknown, along with
        // the header, mode and IV; header and IV are null outside KRYPTON mode.
        this.nativeHandle = this.nativeConversionOpen(this.nativeContext, this.remainingEncrypted, drmHeader, drmHeaderLength,
                this.encryptionMode.getValue(), iv, this.content);

        // Encrypted chunks are fed in until the converter can report a non-zero plaintext length,
        // or the input ends.
        do {
            // If upstream ends before any length is resolved, open returns whatever remainingPlain
            // held, which is 0 after construction or resetState.
            checkInterrupted();
            final int chunkRead = readEncryptedChunk();
            checkInterrupted();
            if (chunkRead < 0) {
                break;
            }
            if (chunkRead >= 0) {
                this.remainingPlain = this.nativeConversionResolveLen(this.nativeHandle, this.encryptionMode.getValue());
            }
        } while (this.remainingPlain == 0L);

        return this.remainingPlain;
    }

    /**
     * isInterrupted leaves the flag set, so every later check on the same thread also fails.
     */
    private static void checkInterrupted() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            DRMAgentLogger.v("HlsEncryptionConversionDataSource", "Interrupted during download, will bail");
            throw new IOException("Interrupted during download, will bail");
        }
    }


    @Override
    public void close() throws IOException {
        try {
            DRMAgentLogger.d("HlsEncryptionConversionDataSource", "Closing %s (%d of %d bytes after %d ms)",
                    this.dataSpec == null ? "Not Available" : this.dataSpec.uri.toString(),
                    this.readPosition, this.contentLength, System.currentTimeMillis() - this.startTime);

            try {
                if (this.upstream != null && this.opened) {
                    this.upstream.close();
                }
            } finally {
                resetState();
            }
        } finally {
            this.lock.lock();
            try {
                if (this.downloadThread != null) {
                    this.downloadThread.clear();
                    this.downloadThread = null;
                }
            } finally {
                this.lock.unlock();
            }
        }
    }

    /**
     * Returns the instance to its pre-open state; the native stream is closed with the current
     * mode before the mode reverts to ENVELOPE, so the close matches the mode it was opened with.
     */
    private void resetState() {
        this.playlistBytes = null;
        this.readPosition = 0;
        this.dataSpec = null;
        this.contentLength = 0;
        this.remainingEncrypted = 0;
        this.remainingPlain = 0;
        if (this.nativeContext != 0L) {
            this.nativeConversionClose(this.nativeHandle, this.encryptionMode.getValue());
            this.nativeHandle = 0L;
        }
        this.encryptionMode = EncryptionMode.ENVELOPE;
        this.opened = false;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int readLength) throws IOException {
        int toRead;

        if (this.playlistBytes != null) {
            // Example: a 1000-byte playlist at position 960 with readLength 4096 copies 40 bytes;
            // the next call copies 0 and returns -1.
            toRead = Math.min(this.playlistBytes.length - this.readPosition, readLength);
            System.arraycopy(this.playlistBytes, this.readPosition, buffer, offset, toRead);
            this.readPosition += toRead;
            if (toRead == 0) {
                return -1;
            }
            return toRead;
        }

        int bytesRead;

        // A known length that has reached zero means all plaintext has been handed out.
        if (this.remainingPlain != -1L && this.remainingPlain <= 0) {
            return -1;
        }

        do {

            if (Thread.currentThread().isInterrupted()) {
                DRMAgentLogger.v("HlsEncryptionConversionDataSource",
                        "Interrupted while reading, will return no data (read)");

                // Terminate
                if (this.upstream != null && this.opened) {
                    this.upstream.close();
                }
                resetState();

                return -1;
            }


            // Attempt to decrypt.
            bytesRead = this.nativeConversionRead(this.nativeHandle, buffer, offset, readLength, this.encryptionMode.getValue());
            // A non-negative result, zero included, is returned to the caller without feeding more
            // input.
            if (bytesRead >= 0) {
                if (this.remainingPlain != -1L) {
                    this.remainingPlain -= bytesRead;
                    // readPosition only feeds the byte count logged by close.
                    this.readPosition += bytesRead;
                }

                return bytesRead;
            }

            if (Thread.currentThread().isInterrupted()) {
                DRMAgentLogger.v("HlsEncryptionConversionDataSource",
                        "Interrupted while reading, will return no data (read)");

                // Terminate
                if (this.upstream != null && this.opened) {
                    this.upstream.close();
                }
                resetState();

                return -1;
            }

            // Feed more encrypted bytes to the converter; stop when none could be read
        } while (readEncryptedChunk() > 0);

        // There was an issue reading from the encrypted datasource
        DRMAgentLogger.e("HlsEncryptionConversionDataSource", "FAILED TO READ FROM ENCRYPTED SOURCE: " + this.dataSpec.uri);
        DRMAgentLogger.e("HlsEncryptionConversionDataSource", "ENC AVAIL:   " + this.remainingEncrypted);
        DRMAgentLogger.e("HlsEncryptionConversionDataSource", "PLAIN AVAIL: " + this.remainingPlain);
        throw new IOException("BAD BUFFERING");
    }


    @Override
    public Uri getUri() {
        // Valid only between open and close, since resetState clears dataSpec.
        return this.dataSpec.uri;
    }

    /**
     * Each per-stream call takes the handle from nativeConversionOpen plus the mode value;
     * nativeConversionSetup runs once per instance with the agent context.
     */
    private native void nativeConversionAddBytes(long handle, byte src[], int offset, int size, int encType);

    private native void nativeConversionClose(long handle, int encType);

    private native long nativeConversionOpen(long context, long inputSize, byte[] drm_header, int drm_header_length, int encType,
            byte[] iv,
            DRMContent content);

    private native int nativeConversionRead(long handle, byte dst[], int offset, int size, int encType);

    private native long nativeConversionResolveLen(long handle, int encType);

    private native void nativeConversionSetup(long context);

    /**
     * The integer values are what the native converter receives.
     */
    private enum EncryptionMode {
        ENVELOPE(0), KRYPTON(1), NONE(2);

        private final int value;

        EncryptionMode(final int pValue) {
            this.value = pValue;
        }

        public final int getValue() {
            return this.value;
        }
    }
}
