/*
 * Builds a tree from a RadioTime JSON outline: each object's keys other than children become
 * string values, and each entry of a "children" array becomes a nested outline built recursively.
 * Callers read values by key, walk the children, and use getViewType to choose a header, plain
 * list item or station row. getId derives a numeric id from the id values and caches it.
 */
package com.pelvazo.common.model;

import com.pelvazo.common.Log;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the values and child outlines of a RadioTime JSON outline object.
 */
public class RadioTimeOutline implements Serializable {
	public static final int VIEW_TYPE_HEADER = 0;
	public static final int VIEW_TYPE_LIST_ITEM = 1;
	public static final int VIEW_TYPE_STATION = 2;

	private Hashtable<String, String> mValues = new Hashtable<String, String>();
	private Vector<RadioTimeOutline> mChildren = null;
	private int id = 0;

	/**
	 * A null object yields an empty outline. Any parse failure is logged, and the keys read before
	 * it stay in place.
	 */
	public RadioTimeOutline(JSONObject object) {
		try {
			if(object != null) {

				Iterator<String> keys = object.keys();
				while(keys.hasNext()) {

					String key = String.valueOf(keys.next());

					if("children".equals(key)) {
						// A children array that is present but empty still creates the vector, so
						// hasChildren reports true with nothing to iterate.
						if(mChildren == null) {
							mChildren = new Vector<RadioTimeOutline>();
						}
						JSONArray children = object.getJSONArray("children");
						for(int i = 0; i < children.length(); ++i) {
							JSONObject obj = children.getJSONObject(i);
							mChildren.add(new RadioTimeOutline(obj));
						}
						continue;
					}

					mValues.put(key, object.getString(key));

				}
			}
		} catch (Exception e) {
			Log.d("PelvaZo", "JSON Object: " + object.toString());
			e.printStackTrace();
		}
	}


	public String getValue(String key){
		String value = mValues.get(key);
		if(value == null){
			value = "";
		}
		return value;
	}

	/**
	 * mChildren stays null when the JSON had no children key, so check hasChildren before calling
	 * this.
	 */
	public Iterator<RadioTimeOutline> childrenIterator(){
		return mChildren.iterator();
	}

	public boolean hasChildren(){
		return (mChildren != null);
	}

	public String toString(){

		String type = getValue("type");

		if (type == null)
			return "<<< null value: type = " +type+ " >>>";

		return getValue("text");
	}

	public String toDebugString() {

		StringBuilder sb = new StringBuilder();

		for(String key : mValues.keySet()) {

			sb.append(key);
			sb.append('=');
			sb.append(mValues.get(key));
			sb.append(", ");

		}
		return sb.toString();

	}

	/**
	 * A positive id is cached and returned. Otherwise show_id is tried, then now_playing_id, then
	 * preset_id, so "p123" gives 123. A failed parse leaves 0, and the lookup repeats on the next
	 * call.
	 */
	public int getId(){
		if (id > 0) {
			return id;
		}
		// Ids carry a one-letter prefix that is skipped when parsing
		String show_id = getValue("show_id");
		if(show_id == null || show_id.length() == 0){
			show_id = getValue("now_playing_id");
		}
		if(show_id == null || show_id.length() == 0){
			show_id = getValue("preset_id");
		}
		if(show_id != null && show_id.length() > 1){
			try{
				id = Integer.parseInt(show_id.substring(1));
			}catch(Exception ex){
				Log.e("RT Station", "Unable to parse show id: " +show_id+ " (" +ex.getMessage() + ")");
			}
		}
		return id;
	}

	public boolean isHeading(){
		return !mValues.containsKey("item");
	}


	/**
	 * An object without an "item" key is a heading: with children it is a header, and without them
	 * a list item. An object with "item" is a station.
	 */
	public int getViewType(){
		if(isHeading() && hasChildren()){
			return VIEW_TYPE_HEADER;
		}
		else if(isHeading()){
			return VIEW_TYPE_LIST_ITEM;
		}
		else
			return VIEW_TYPE_STATION;
	}

	public void addValue(String key, String value) {
		mValues.put(key, value);
	}

}
