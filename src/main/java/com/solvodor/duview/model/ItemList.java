/*
 * A list backed by an ArrayList whose mutators take a reentrant lock, and which can fill itself
 * from JSON with one new item per element. readJson creates items through the item class and hands
 * each its sub-object. writeJson asks each item to write itself into a new array, and toJsonString
 * reuses the key last read. Adding an item that is already present moves it to the end instead of
 * duplicating it.
 */
package com.solvodor.duview.model;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solvodor.duview.utils.TaggedLock;

public class ItemList <T> extends AbstractList<T> implements JsonPersistable {
	protected List<T> items=new ArrayList<T>();
	/**
	 * For readJson and writeJson to work, this must be a class with a public no-argument
	 * constructor that implements JsonPersistable.
	 */
	protected Class<T> itemClass;
	private ReentrantLock lock = new TaggedLock();
	private String jsonKey="";

	public ItemList(Class<T> oItemClass){
		itemClass = oItemClass;
	}

	@Override
	public void readJson(JSONObject jsonValues, String key) throws JSONException, InstantiationException, IllegalAccessException {
		if (jsonValues.has(key)){
			JSONArray subArray = null;
			try {
				subArray = jsonValues.getJSONArray(key);
			} catch (Exception e) {
				subArray = null;
			}
			// Remembered so that toJsonString writes the list back under the same key.
			jsonKey = key;
			if (subArray != null){
				for (int j = 0; j < subArray.length(); j++) {
					JSONObject jobj = subArray.getJSONObject(j);
					JsonPersistable oItem = (JsonPersistable) itemClass.newInstance();
					oItem.readJson(jobj, null);
					lock.lock();
					try {
						// The lock is reentrant, so add can take it again while this thread
						// already holds it.
						this.add((T) oItem);
					} finally{
						lock.unlock();
					}
				}

			} else {
				// A single object in place of an array becomes one item.
				JSONObject jobj = jsonValues.getJSONObject(key);
				JsonPersistable oItem = (JsonPersistable) itemClass.newInstance();
				oItem.readJson(jobj, null);
				lock.lock();
				try{
					this.add((T) oItem);
				} finally{
					lock.unlock();
				}

			}
		}
	}
	@Override
	public T get(int location){
		return getItem(location);
	}

	public T getItem(int location){
		T obj=null;
		// An empty list returns null for any index. A non-empty list passes the index to the
		// backing list, which throws when the index is out of range.
		if ((items!=null)&&(items.size()!=0)){
			lock.lock();
			try{
				obj=items.get(location);
			} finally{
				lock.unlock();
			}
		}

		return obj;
	}
	@Override
	public boolean add(T themThing){
		lock.lock();
		try {
			// An equal item is removed first, so adding A to [A, B] gives [B, A].
			if (items.contains(themThing))
			{
				items.remove(themThing);
			}
			return items.add(themThing);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void add(int position, T themThing){
		lock.lock();
		try {
			// Inserts without the duplicate check that add(T) applies.
			items.add(position, themThing);
		} finally {
			lock.unlock();
		}
	}

	public T remove(int position){
		lock.lock();
		try {
			return items.remove(position);
		} finally {
			lock.unlock();
		}
	}
	@Override
	public Iterator<T> iterator(){
		// Hands out the backing list's own iterator, without taking the lock.
		return items.iterator();
	}
	
	public boolean remove(Object themObject){
		lock.lock();
		try {
			return items.remove(themObject);
		} finally {
			lock.unlock();
		}
	}
	
	public void clearItems(){
		lock.lock();
		try {
			items.removeAll(items);
		} finally {
			lock.unlock();
		}
	}
	
	public int size(){
		return items.size();
	}

	public void writeJson(JSONObject jsonValues, String key) throws JSONException, InstantiationException, IllegalAccessException {
		JSONArray jsonArray = new JSONArray();
		lock.lock();
		try {
			if (items!=null){
				for (int i = 0; i < items.size(); i++) {
					JSONObject oiValue = new JSONObject();
					JsonPersistable jp = (JsonPersistable) items.get(i);
					jp.writeJson(oiValue, null);
					jsonArray.put(oiValue);
				}
			}
		} finally {
			lock.unlock();
		}
		jsonValues.put(key, jsonArray);		
	}
	
	// A HashSet argument matches when any of its elements is in the list
	public boolean contains(Object compareValue){
		boolean foundValue = false;
		// Only a HashSet gets the any-element match; any other collection is compared as one
		// value, and an empty HashSet gives false.
		if (compareValue instanceof HashSet<?>){
			HashSet<?> compareList = (HashSet<?>) compareValue;
			for (Object oiValue : compareList) {
				foundValue = items.contains(oiValue);
				if (foundValue) break;
			}
		} else {
			return items.contains(compareValue);
		}
		
		return foundValue;
	}

	public String toJsonString()
	{
		JSONObject jso = new JSONObject();
		String jsonString="{error}";
		try {
			this.writeJson(jso, jsonKey);
			// Indents by one space per level; any failure before this leaves the "{error}" result.
			jsonString = jso.toString(1);
		} catch (Exception e) {

		}

		return jsonString;
	}
	public void sort(Comparator compareObj){
		// Sorts the backing list in place without taking the lock.
		Collections.sort(items, compareObj);

	}

}
