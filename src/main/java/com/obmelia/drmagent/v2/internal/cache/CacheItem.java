package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Generic structure for cached items (media segments, manifests, ...).
 */
public abstract class CacheItem {
    /** Version for the current CacheItem implementation */
    static final int VERSION = 9;
    /** Type for the current item */
    private CacheItemType type;
    /** Version used to build this item */
    private int version;
    /** The name of the cached element */
    public String cacheName;
    /** Entry creation timestamp */
    private long created;
    /** Timestamp of the last retrieval */
    private long lastRead;
    /** Timestamp of the last update */
    private long lastWrite;
    /** Overwrite authorization flag */
    public boolean allowOverwrite;

    /**
     * Constructor.
     *
     * @param type Item type
     * @param version Version (used to build this object)
     */
    protected CacheItem(CacheItemType type, int version) {
        this.type = type;
        this.version = version;
    }

    /**
     * Retrieves the current item type
     *
     * @return Current item type
     */
    public final CacheItemType getType() {
        return this.type;
    }

    /**
     * Retrieves the version used to build this item
     *
     * @return Version of the item
     */
    public final int getVersion()
    {
        return this.version;
    }

    /**
     * Compares every header field, timestamps included. Two items with the same name stop being
     * equal once setLastRead or setLastWrite changes one of them.
     */
    public boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof CacheItem)) {
                return false;
            } else {
                CacheItem cacheItem = (CacheItem) o;
                if (this.allowOverwrite != cacheItem.allowOverwrite) {
                    return false;
                } else if (this.created != cacheItem.created) {
                    return false;
                } else if (this.lastRead != cacheItem.lastRead) {
                    return false;
                } else if (this.lastWrite != cacheItem.lastWrite) {
                    return false;
                } else if (this.version != cacheItem.version) {
                    return false;
                } else if (this.type != cacheItem.type) {
                    return false;
                } else if (!this.cacheName.equals(cacheItem.cacheName)) {
                    return false;
                }

                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Mixes the same fields that equals compares, folding each long as high ^ low 32 bits.
     */
    public int hashCode() {
        int result = this.cacheName.hashCode();
        result = 31 * result + this.type.hashCode();
        result = 31 * result + this.version;
        result = 31 * result + (int) (this.created ^ this.created >>> 32);
        result = 31 * result + (int) (this.lastRead ^ this.lastRead >>> 32);
        result = 31 * result + (int) (this.lastWrite ^ this.lastWrite >>> 32);
        result = 31 * result + (this.allowOverwrite ? 1 : 0);
        return result;
    }

    public String toString() {
        return "CacheItem{mCacheName='" + this.cacheName + '\'' + ", mCacheItemType=" + this.type + ", mVersion=" + this.version + ", mCreated=" + this.created + ", mLastRead=" + this.lastRead + ", mLastWrite=" + this.lastWrite + ", mAllowOverwrite=" + this.allowOverwrite + '}' + " " + super.toString();
    }

    /**
     * Writes current instance to the specified stream.
     *
     * @param dos Stream used to store item
     * @throws IOException Exception thrown in case of IO issues
     */
    protected final void writeTo(DataOutputStream dos) throws IOException {
        // The header is written before the payload, and read consumes them in the same order.
        this.writeHeader(dos);
        this.writePayload(dos);
    }

    protected final void writeHeader(DataOutputStream dos) throws IOException {
        // The header is always stamped with the current VERSION, whatever version the item was
        // read with. The field order here must match read.
        this.version = VERSION;
        // The type is stored by ordinal, so reordering CacheItemType changes how stored entries
        // decode.
        dos.writeInt(this.type.ordinal());
        dos.writeInt(this.version);
        dos.writeLong(this.created);
        dos.writeLong(this.lastRead);
        dos.writeLong(this.lastWrite);
        dos.writeUTF(this.cacheName);
        dos.writeBoolean(this.allowOverwrite);
    }

    /**
     * Stores payload in the specified stream.
     *
     * @param dos Stream used to store the payload
     * @throws IOException Exception thrown in case of IO issues
     */
    protected abstract void writePayload(DataOutputStream dos) throws IOException;

    /**
     * Retrieves boolean indicating if the specified cache item type is persistent or not.
     *
     * @return False by default, true if persistent
     */
    public boolean isPersistent() {
        return false;
    }

    /**
     * Retrieves boolean indicating if the item is read only.
     *
     * @return False by default (read-write)
     */
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Constructs an item from an input stream extracting appropriate data.
     */
    public static final CacheItem read(InputStream inputStream, DataSpec dataSpec) {
        try {
            // Buffer size is available() clamped to 4096..65536. For example, 200 bytes available
            // gives 4096, and 1 MB gives 65536.
            int maxBufferSize = 0x10000;
            int minBufferSize = 4096;
            int bufferSize = Math.max(inputStream.available(), minBufferSize);
            bufferSize = Math.min(maxBufferSize, bufferSize);

            // The tracking wrapper counts the bytes consumed, which lets CachedMediaContent locate
            // its body inside the file.
            TrackingDataInputStream tracked = new TrackingDataInputStream(new TrackingInputStream(new BufferedInputStream(inputStream, bufferSize)));
            DataInputStream dataInput = tracked;

            int rawCacheType = dataInput.readInt();
            CacheItemType type = CacheItemType.fromOrdinal(rawCacheType);
            int version = dataInput.readInt();
            CacheItem cacheItem;
            switch (type) {
                case CACHE_INDEX:
                    cacheItem = new CacheIndex(version);
                    break;
                case CACHED_MEDIA_INFO:
                    cacheItem = new CachedMediaInfo(version);
                    break;
                case CACHED_MEDIA_CONTENT:
                    cacheItem = new CachedMediaContent(version);
                    break;
                default:
                    throw new DRMAgentException("Unhandled cache item type: " + rawCacheType, DRMError.IO_ERROR);
            }

            // Items older than version 5 carry no timestamps, name or overwrite flag here. Those
            // fields keep their defaults, and the subclass reads what it needs.
            if (cacheItem.version >= 5) {
                cacheItem.created = dataInput.readLong();
                cacheItem.lastRead = dataInput.readLong();
                cacheItem.lastWrite = dataInput.readLong();
                cacheItem.cacheName = dataInput.readUTF();
                cacheItem.allowOverwrite = dataInput.readBoolean();
            }

            // The stream is left open when the subclass still reads from it later
            // (shouldCloseStream returns false). Closing it here would cut off that read.
            try {
                cacheItem.readPayload(dataInput, dataSpec);
            } finally {
                if (cacheItem.shouldCloseStream()) {
                    dataInput.close();
                }

            }

            return cacheItem;
        } catch (DRMAgentException e) {
            throw e;
        } catch (Exception e) {
            DRMAgentLogger.e("CacheItem", "Error while loading cache item: " + e.getMessage(), e);
            throw new DRMAgentException("Error while loading cache item: " + e.getMessage(), DRMError.CACHE_CONSISTENCY_ERROR, e);
        }
    }

    /**
     * Subclasses return false when readPayload leaves a stream over the data for the caller to
     * consume.
     */
    protected boolean shouldCloseStream() {
        return true;
    }

    /**
     * The default size hint is 80 KiB.
     */
    protected int estimateSize() {
        return 81920;
    }

    public final void setLastRead(long lastRead) {
        this.lastRead = lastRead;
    }

    public final void setLastWrite(long lastWrite) {
        this.lastWrite = lastWrite;
    }

    public final void setCreated(long created) {
        this.created = created;
    }

    public final long getLastWrite() {
        return this.lastWrite;
    }

    public final long getLastRead() {
        return this.lastRead;
    }

    /**
     * Extracts the payload from the specified stream.
     *
     * @param inputStream Stream used to load payload
     * @param netDataInput Network data input (can be null)
     * @throws IOException Exception thrown in case of IO issues
     */
    protected abstract void readPayload(DataInputStream inputStream, DataSpec netDataInput) throws IOException;
}
