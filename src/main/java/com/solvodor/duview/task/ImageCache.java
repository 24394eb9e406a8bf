package com.solvodor.duview.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvodor.duview.model.CachedImage;
import com.solvodor.duview.utils.DebugLog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageCache {

    /**
     * imageMap finds entries by key; imageList holds the entries that can be evicted, and eviction
     * removes them from both.
     */
    private static Map<String, CachedImage> imageMap = Collections.synchronizedMap(new HashMap<String, CachedImage>() );

//hold reference to current in use. to be able to flush if low in memory etc
    private static List<CachedImage> imageList = Collections.synchronizedList(new ArrayList<CachedImage>());

    /**
     * Counted in pixels, like usedSpace; with 0, every new image starts eviction.
     */
    public static long totalSpace = 0;
    private static long usedSpace = 0;

    /**
     * Cache image object the image contained in the file passed
     * @param key
     * @param imgFile
     */
    public static CachedImage cacheImage(String key, Object imgFile) {
        synchronized (imageMap) {
            CachedImage cacheImg = imageMap.get(key);
            // A hit needs an entry already stored under this exact key; any other entry is loaded
            // again.
            if(cacheImg != null && cacheImg.getKey().equals(key)){
                //return cached image
                DebugLog.logDebug("MvpImageFactory", " cache image aleady in cache");
            }else{

                DebugLog.logDebug("MvpImageFactory", " caching new image :" + key);

                //create for first time
                if(cacheImg == null){
                    cacheImg = new CachedImage();
                    imageMap.put(key, cacheImg);
                }else{
                    //remove if already exist
                    imageList.remove(cacheImg);
                    // Takes away the old size before reloading, so the image is not counted twice.
                    usedSpace = usedSpace - cacheImg.getSize();
                }

                //convert to bitmap
                Bitmap bitmap = loadBitmap(imgFile);
                if (bitmap == null) {
                    // On a failed decode the entry is removed from imageMap and is not in imageList.
                    imageMap.remove(key);
                    return null;
                }

//size of the new image in pixels
                long size = bitmap.getHeight() * bitmap.getWidth();

                // Pixels, not bytes: an 800x600 file decoded at inSampleSize 2 adds 400*300 =
                // 120000.
                usedSpace = usedSpace + size;
//free space if low
                if (usedSpace > totalSpace) {
                    DebugLog.logDebug("MvpImageFactory", " Ocupied space :" + usedSpace + " more then totalSpace: " + totalSpace + " will start freeing space");

                    int totalFree = 0;
//sort, then release images from the end of the list
                    Collections.sort(imageList);

                    // Walks backwards so remove(i) does not shift entries still to be visited.
                    // Images in use are skipped, and the new image is not in the list yet, so it
                    // cannot evict itself.
                    for (int i = (imageList.size() - 1); i >= 0; i--) {
                        CachedImage cach2free = imageList.get(i);
                        DebugLog.logDebug("MvpImageFactory", " will try to remove image:" + cach2free.getKey());

//remove if possible
                        if (!cach2free.isInUse()) {
                            DebugLog.logDebug("MvpImageFactory", " removed image:" + cach2free.getKey());
                            totalFree = (int) (totalFree + cach2free.getSize());
                            imageList.remove(i);
                            imageMap.remove(cach2free.getKey());
                        } else {
                            DebugLog.logDebug("MvpImageFactory", " cannot remove image strill referenced:" + cach2free.getKey());

                        }

//if total freed is enough then release space
                        if (totalFree > totalSpace / 3) {
                            break;
                        }

                    }

//release free space from occupieed space
                    DebugLog.logDebug("MvpImageFactory", " freed " + totalFree + " space");
                    // If every image is in use, usedSpace can stay above totalSpace; the new image
                    // is still added.
                    usedSpace = usedSpace - totalFree;

                }


                imageList.add(cacheImg);
                cacheImg.store(key, bitmap);

            }

            return cacheImg;
        }
    }



    /**
     * Convert image to bitmap.
     * @param obj can be a file path, an url string (downloaded and decoded) or a byte array
     */

    public static Bitmap loadBitmap(Object obj){
        Bitmap bitMap = null;

        if (obj != null) {
//convert to bitmap
            DebugLog.logDebug("MvpImageFactory", " converting to bitmap");

            InputStream in = null;
            HttpURLConnection conn = null;
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Halves each side, a quarter of the pixels, for file and byte-array input; the
                // URL stream below is decoded at full size.
                o.inSampleSize = 2;

                if(obj instanceof String){
//expect filepath or url
                    File f = new File((String)obj);
                    // Any String that is not an existing file is treated as a URL.
                    if(f.exists()) {
//is  a file
                        bitMap = BitmapFactory.decodeFile((String) obj, o);
                    }else{
//url
                        URL currentUrl = new URL((String) obj);
                        conn = (HttpURLConnection)currentUrl.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        in = conn.getInputStream();
                        bitMap = BitmapFactory.decodeStream(in);
                    }

                }else{

                    // Any other non-null type fails the byte[] cast and ends in the catch below.
                    bitMap = BitmapFactory.decodeByteArray((byte[])obj, 0 ,((byte[])obj).length, o);
                }

            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                // Any failure, such as a bad URL, an unreachable host or a wrong type, returns
                // null.
                bitMap = null;
            } finally {
                // in and conn are null on the file and byte-array paths; the resulting exceptions
                // are caught and only logged.
                try {
                    in.close();
                }catch (Exception io){
                    DebugLog.logDebug("MvpImageFactory", "::convertToBitmap exception thrown when closing inputStream ");
                }
                try {
                    conn.disconnect();
                }catch (Exception io){
                    DebugLog.logDebug("MvpImageFactory", "::convertToBitmap exception thrown when disconnecting from connection ");
                }
            }
        }
        return bitMap;
    }


    /**
     * Removes all images from the cache.
     */
    public static void clearCache() {
        // The map's lock is taken first, as cacheImage takes it, so the two can't wait on each other.
        synchronized (imageMap) {
        synchronized (imageList) {
            DebugLog.logDebug("MvpImageFactory", " removed images: ");
            try {
                // Only entries in imageList are removed from imageMap.
                for(int i = imageList.size() - 1 ; i >= 0 ; i--) {
                    CachedImage removed = imageList.remove(i);
                    imageMap.remove(removed.getKey());
                    usedSpace = usedSpace - removed.getSize();
                }
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
        }
    }

    /**
     * Returns the cached image for the key, or null if there is none.
     * @param key
     */
    public static CachedImage getImage(String key) {
        // Returns null when the key was never cached or has been evicted.
        CachedImage cachedImg = null;
        synchronized (imageMap) {
            if (imageMap.containsKey(key)) {
                DebugLog.logDebug("MvpImageFactory", " getImage found image  :" + key);
                cachedImg = imageMap.get(key);
            }
        }
        return cachedImg;
    }

}
