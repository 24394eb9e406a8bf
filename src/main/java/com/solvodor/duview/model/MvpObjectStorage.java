/*
 * Keeps MvpObject2 holders under string names in one shared instance, in two maps: a long-lived
 * cache and a temporary map whose entries are reference counted. Callers acquire a temporary name
 * to raise its count and release it to lower it, and the release that brings the count to zero
 * removes the entry. Creating, storing, removing, clearing through releaseAll and changing counts
 * all run under mutationLock. Plain lookups take cacheLock or tempLock, and preserveEssential and
 * releaseBitmaps hold cacheLock while they rebuild or prune the cache.
 */
package com.solvodor.duview.model;

import android.graphics.Bitmap;

import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum MvpObjectStorage {

    MVP_OBJECT_STORAGE;

    /**
     * Holding this lock makes each check-then-put a single step, so two threads asking for the
     * same new name get one shared object.
     */
    private final Object mutationLock = new Object();
    private final Object cacheLock = new Object();
    private final Object tempLock = new Object();
    private Map<String, MvpObject2> cacheMap = new ConcurrentHashMap<>();
    private Map<String, MvpObject2> tempMap = new ConcurrentHashMap<>();
    // Reference counts of the temporary objects.
    private Map<String, Integer> refCounts = new ConcurrentHashMap<>();

    public void prepare() {
    }

    public MvpObject2 getCached(String name) {
        synchronized (cacheLock) {
            return cacheMap.get(name);
        }
    }

    public MvpObject2 getTemporary(String name) {
        synchronized (tempLock) {
            return tempMap.get(name);
        }
    }

    /**
     * Only an existing temporary entry is counted; a missing name returns null and leaves its
     * count unchanged.
     */
    public MvpObject2 acquireTemporary(String name, String tag) {
        MvpObject2 mvpObject = getTemporary(name);
        if (mvpObject != null) {
            incrementRef(name);
        }
        return mvpObject;
    }

    public MvpObject2 getOrCreateTemporary(String name) {
        return getOrCreate(name, tempMap);
    }

    /**
     * Creates the entry if needed, then counts the caller as a holder. Example: two acquires and
     * one release leave a count of 1 and keep the entry; the second release drops it to 0 and
     * removes it.
     */
    public MvpObject2 acquireOrCreateTemporary(String name, String tag) {
        MvpObject2 ret = getOrCreateTemporary(name);
        incrementRef(name);
        return ret;
    }

    public MvpObject2 releaseTemporary(String name, String tag) {
        // decrementRef also answers true when no count was recorded, so releasing a name that was
        // never acquired removes that entry at once.
        return decrementRef(name) ? removeTemporary(name) : null;
    }

    public MvpObject2 removeTemporary(String name) {
        return removeFromMap(name,tempMap);
    }

    public MvpObject2 getOrCreateCached(String name) {
        return getOrCreate(name, cacheMap);
    }

    /**
     * Fills the cached entry with a new instance from the class's no-argument constructor only
     * when the entry has no value. If construction throws, the stack trace is printed and the
     * entry is returned still empty.
     */
    public MvpObject2 getOrCreateInstance(String name, Class<? extends Object> clazz) {
        MvpObject2 ret = getOrCreateCached(name);
        if (ret.getValue() == null) {
            try {
                ret.setValue(clazz.newInstance());
            } catch (InstantiationException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (IllegalAccessException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return ret;
    }

    /**
     * A cached object is also put into the temporary map and stays in the cache, so both maps then
     * hold the same instance under this name.
     */
    public MvpObject2 getOrMoveToTemporary(String name) {
        MvpObject2 ret = getCached(name);
        if (ret != null) {
            putTemporary(name, ret);
        } else {
            ret = getOrCreate(name, tempMap);
        }
        return ret;
    }

    public MvpObject2 acquireAndMove(String name, String tag) {
        MvpObject2 ret = getOrMoveToTemporary(name);
        incrementRef(name);
        return ret;
    }

    public MvpObject2 removeCached(String name) {
        return removeFromMap(name,cacheMap);
    }

    /**
     * Removes the name from both maps and returns the cached object if there was one, otherwise
     * the temporary one.
     */
    public MvpObject2 removeAny(String name) {
        MvpObject2 ret = removeCached(name);
        MvpObject2 removedTmp = removeTemporary(name);
        if (ret == null) {
            ret = removedTmp;
        }
        return ret;
    }

    public void putTemporary(String name, MvpObject2 object) {
        storeInMap(name, object, tempMap);
    }

    public void putCached(String name, MvpObject2 object) {
        storeInMap(name, object, cacheMap);
    }

    /**
     * Calls release on each object before clearing the map, all under mutationLock so that no
     * other change can interleave.
     */
    private void releaseAll(Map<String,MvpObject2> objectMap) {
        synchronized (mutationLock) {
            for (MvpObject2 object : objectMap.values()) {
                object.release();
            }
            objectMap.clear();
        }
    }

    public void clearAll() {
        cacheMap.clear();
        tempMap.clear();
    }

    /**
     * Looks up the auth data, creating it if absent, and four optional context entries. It then
     * empties the whole cache and puts back only those that were found, so every other cached name
     * is dropped.
     */
    public void preserveEssential() {
        synchronized (cacheLock) {
            MvpObject2 authDataObject = MvpObject2.getOrCreateCached("MvpAuthData");
            MvpObject2 mediaContext2o = MvpObject2.getCached("SINGLE_MEDIA_CONTEXT0");
            MvpObject2 mediaContext2t = MvpObject2.getCached("SINGLE_MEDIA_CONTEXT1");
            MvpObject2 dpContext2o = MvpObject2.getCached("SINGLE_DETAILS_PAGER_CONTEXT0");
            MvpObject2 dpContext2t = MvpObject2.getCached("SINGLE_DETAILS_PAGER_CONTEXT1");
            releaseAll(cacheMap);
            cacheMap.put("MvpAuthData", authDataObject);
            if (mediaContext2o != null) {
                cacheMap.put("SINGLE_MEDIA_CONTEXT0", mediaContext2o);
            }
            if (mediaContext2t != null) {
                cacheMap.put("SINGLE_MEDIA_CONTEXT1", mediaContext2t);
            }
            if (dpContext2o != null) {
                cacheMap.put("SINGLE_DETAILS_PAGER_CONTEXT0", dpContext2o);
            }
            if (dpContext2t != null) {
                cacheMap.put("SINGLE_DETAILS_PAGER_CONTEXT1", dpContext2t);
            }
        }
    }

    /**
     * For each cached entry whose value is a Bitmap, clears the value, which notifies its
     * observers, and removes the entry through the iterator. Every key is logged with a running
     * index.
     */
    public void releaseBitmaps() {
        synchronized (cacheLock) {
            Iterator<Map.Entry<String, MvpObject2>> iterator =
                    cacheMap.entrySet().iterator();
            int index = 0;
            while (iterator.hasNext()) {
                Map.Entry<String, MvpObject2> entry = iterator.next();
                DebugLog.logDebug(MvpObjectStorage.class.getSimpleName(), (index++) +
                        ". mvpObj = " + entry.getKey());
                MvpObject2 mvpObject = entry.getValue();
                Object value = mvpObject.getValue();
                if (value instanceof Bitmap) {
                    mvpObject.setValue(null);
                    iterator.remove();
                    Bitmap bitmap = (Bitmap) value;
                    synchronized (bitmap) {
                        if (!bitmap.isRecycled()) {
                        }
                    }
                }
            }
        }
        // Try to ensure the memory is freed.
        System.gc();
    }

    private MvpObject2 getOrCreate(String name, Map<String,MvpObject2> objectMap) {
        synchronized (mutationLock) {
            MvpObject2 object = objectMap.get(name);
            if (object == null) {
                DebugLog.logDebug(getClass().getSimpleName(), " *** new MVPOBJ: " + name);
                object = new MvpObject2();
                object.setName(name);
                objectMap.put(name, object);
            }
            return object;
        }
    }

    /**
     * A null object is ignored; otherwise it replaces any earlier entry under the name and takes
     * that name.
     */
    private void storeInMap(String name, MvpObject2 object, Map<String,MvpObject2> objectMap) {
        synchronized (mutationLock) {
            if (object != null) {
                DebugLog.logDebug(getClass().getSimpleName(),
                        " *** add MVPOBJ: " + name);
                objectMap.put(name, object);
                object.setName(name);
            }
        }
    }

    private MvpObject2 removeFromMap(String name, Map<String,
            MvpObject2> objectMap) {
        synchronized (mutationLock) {
            MvpObject2 object = objectMap.remove(name);
            if (object != null) {
                object.release();
            }
            return object;
        }
    }

    private void incrementRef(String name) {
        synchronized (mutationLock) {
            Integer count = refCounts.get(name);
            if (count == null) {
                count = 0;
            }
            count++;
            refCounts.put(name, count);
        }
    }

    /**
     * Lowers the count but never below zero, and returns true once it is zero; a missing or zero
     * count is stored as 0. Example: a count of 2 becomes 1 and returns false, and a count of 1
     * becomes 0 and returns true.
     */
    private boolean decrementRef(String name) {
        synchronized (mutationLock) {
            Integer count = refCounts.get(name);
            if (count == null || count == 0) {
                count = 0;
            } else {
                count--;
            }
            boolean doRelease = count <= 0;
            refCounts.put(name, count);
            return doRelease;
        }
    }
}
