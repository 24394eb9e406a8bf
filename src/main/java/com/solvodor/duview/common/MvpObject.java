/*
 * Keeps shared data in observable holders stored in a process-wide map keyed by string id. Callers
 * get or create a holder through newReference and read and write its payload with getData and
 * setData. Each setData notifies every registered Observer because hasChanged is forced to true.
 * Every map operation locks the map itself, so a lookup followed by an insert happens as one step
 * across threads.
 */
package com.solvodor.duview.common;

import android.graphics.Bitmap;

import com.solvodor.duview.utils.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

/*
 * MvpObject is an observable data holder kept in a global registry by id.
 * Observers are notified whenever its data is set.
 */
public class MvpObject extends Observable {
	public static boolean DEBUG = Log.DEBUG;
    public static final String TAG = MvpObject.class.getSimpleName();
    /**
     * Shared by all threads; besides the synchronized wrapper, each method holds this map's lock
     * so that compound steps stay atomic.
     */
    public static Map<String, MvpObject> mapObjects = Collections.synchronizedMap(new HashMap<String, MvpObject>());
    
    public static final String LIST_OF_REMINDERS = "LIST_OF_REMINDERS";
    
    private Object data = null;
    private String id; 

    private long lastUpdateTime = 0;
    private long lastAccessTime = 0;
    
    public static MvpObject getReference(String id){
        synchronized(mapObjects){
            MvpObject mvpObject = mapObjects.get(id);          
            return mvpObject;
    	}
    }
    
    /**
     * Asking twice for the same id returns the same instance; only the first call creates it and
     * stores the id on it.
     */
    public static MvpObject newReference(String id){
        synchronized(mapObjects){
            MvpObject mvpObject = mapObjects.get(id);
            if (mvpObject == null) {
                if (DEBUG) Log.d(TAG, " *** new MVPOBJ: "+id);
                mvpObject = new MvpObject();
                mvpObject.id = id;
                mapObjects.put(id, mvpObject);
            }            
            return mvpObject;
    	}
    }

    /*
     * Always reports a change so that observers are
     * notified on every setData call.
     */
    @Override
	public boolean hasChanged() {
		return true;
	}
	
	/**
	 * Replaces any holder already stored under the id, and a null holder is ignored. The holder's
	 * own id field is not set here.
	 */
	public static void addReference(String id, MvpObject mvpObj){
        synchronized(mapObjects){
            if (mvpObj != null) {
            	if (DEBUG) Log.d(TAG, " *** add MVPOBJ: "+id);
                mapObjects.put(id, mvpObj);
            }
    	}
	}
     
    public static MvpObject removeReference(String id){
        synchronized(mapObjects){    	   
            return mapObjects.remove(id);
    	}
    }
        
    public void remove(){
        synchronized(mapObjects){    
    	   mapObjects.remove(getId());
       }
    }
    
    public static void removeAllData() {
        synchronized(mapObjects){    	   
        	mapObjects.clear();
        }
    }

    /**
     * Removes every holder whose payload is a Bitmap. The payload is cleared first, so observers
     * are told it is now null. The entry is removed through the iterator, which avoids a
     * ConcurrentModificationException while walking the map.
     */
    public static void cleanBitmaps() {
        synchronized(mapObjects){    	   
	    	int index = 0;
	        Iterator<Map.Entry<String, MvpObject>> iter = mapObjects.entrySet().iterator();
	        while (iter.hasNext()) {
	            Map.Entry<String, MvpObject> entry = iter.next();
	            if (DEBUG) Log.d(TAG, ""+(index++)+". mvpObj = "+entry.getKey());
	            MvpObject mvpObject = entry.getValue();
	            Object objData = mvpObject.getData();
	            if (objData instanceof Bitmap) {
	            	mvpObject.setData(null);
                    iter.remove();
	            	Bitmap bmp = (Bitmap)objData;
            		synchronized(bmp) {
		            	if (!bmp.isRecycled()){
		            	}
            		}
	            	
	            }	            
	        }
        }
        
        Runtime.getRuntime().gc();
    }
    
    /**
     * Seeds the payload with a new instance from the class's no-argument constructor, but only
     * when the holder has none yet. If construction fails, the error is printed and the payload
     * stays null.
     */
    public static MvpObject newReference(String id, Class classType) {
        MvpObject mvpObject = MvpObject.newReference(id);    
        if (mvpObject.getData() == null) {
        	try {
        		mvpObject.setData(classType.newInstance());
        	} catch (InstantiationException e) {
        		e.printStackTrace();
        	} catch (IllegalAccessException e) {
        		e.printStackTrace();
        	}
        }
        return mvpObject;
    }

    public static void deleteInstance(String id){
        synchronized(mapObjects){    	   
        	mapObjects.remove(id);
    	}
    }
    
	private void MvpObject() {		
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
	}    
    
    /**
     * This is an unchecked cast, so a wrong T surfaces as a ClassCastException where the caller
     * assigns the result.
     */
    public <T> T getData() {
    	return (T) data;
    }

    public String getId() {
    	return id;
    } 
    
    public <T> void setData(T data) {
    	this.data = data;
    	setChanged();
    	notifyObservers();
    }

    public void setUpdateTime(long time){
    	lastUpdateTime = time;
    }
}
