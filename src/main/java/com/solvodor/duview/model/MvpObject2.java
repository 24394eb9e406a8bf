/*
 * A named, observable holder for one value of any type, kept in the shared MvpObjectStorage, with
 * static helpers that forward to that storage's cache. Every setValue reaches the observers added
 * with addObserver, even when the new value equals the old one, because notifyObservers marks the
 * object changed before notifying and hasChanged always answers true.
 */
package com.solvodor.duview.model;

import com.solvodor.duview.utils.DebugLog;

import java.util.Observable;

public class MvpObject2 extends Observable {

    public static final String TAG = MvpObject2.class.getSimpleName();
    public static boolean debugEnabled = DebugLog.debugLogging;

    private String name;
    private Object value = null;

    private long expirationTime = 0;
    private long lastAccessTime = 0;

    /** Called when the object is dropped from the storage; does nothing here. */
    public void release() {
    }

    public static MvpObject2 getCached(String name) {
        return MvpObjectStorage.MVP_OBJECT_STORAGE.getCached(name);
    }

    public static MvpObject2 getOrCreateCached(String name) {
        return MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateCached(name);
    }

    public static void putCached(String name, MvpObject2 object) {
        MvpObjectStorage.MVP_OBJECT_STORAGE.putCached(name, object);
    }

    public static MvpObject2 removeCached(String name) {
        return MvpObjectStorage.MVP_OBJECT_STORAGE.removeCached(name);
    }

    public static void preserveEssential() {
        MvpObjectStorage.MVP_OBJECT_STORAGE.preserveEssential();
    }

    public static void releaseBitmaps() {
        MvpObjectStorage.MVP_OBJECT_STORAGE.releaseBitmaps();
    }

    /**
     * The unchecked cast means the type is checked at the caller's assignment, so a value of
     * another type fails there with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) value;
    }

    public String getName() {
        return name;
    }

    public <T> void setValue(T value) {
        this.value = value;
        notifyObservers();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void notifyObservers() {
        setChanged();
        super.notifyObservers();
    }

    @Override
    public boolean hasChanged() {
        return true;
    }

    /**
     * The storage sets this when it creates or stores an object, so the name follows the key the
     * object was last stored under.
     */
    protected void setName(String name) {
        this.name = name;
    }
}
