/*
 * Describes one parameter definition: a type, a label, an optional list of item strings and a
 * value that is set separately. parseJSON builds one from a JSON string, and convertToJson writes
 * type, label and items back, leaving out the value.
 */
package com.renrivex.antidepression.models;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parameters implements Serializable {

	private static final long serialVersionUID = 4676742782406418069L;

	/**
	 * Defaults to 2, both here and when parseJSON finds no type key.
	 */
	private int mType = 2;
	private String mLabel;
	private String mValue;
	private String[] mItems;
	
	public static Parameters parseJSON(String jsonString){
		// Null or empty input yields null rather than a Parameters.
		if(jsonString == null || jsonString.length() == 0)
			return null;
		
		Parameters p = new Parameters();
		try {
			JSONObject obj = new JSONObject(jsonString);
			p.setLabel(obj.optString("label"));
			// optString returns an empty string for a missing label, so a definition without a
			// label is rejected with null.
			if(p.getLabel().length() == 0)
				return null;
			else
				p.setType(obj.optInt("type", 2));
			
			if(obj.has("items")){
				// A present items key fills an array of the same length, one string per entry.
				JSONArray items = obj.getJSONArray("items");
				p.mItems = new String[items.length()];
				
				for(int i=0; i<items.length(); i++)
					p.mItems[i] = items.optString(i);
			}
		} catch (JSONException e) {
			// Malformed JSON, or an items value that is not an array, makes the whole parse return
			// null.
			p = null;
		}
		return p;
	}
	
	public JSONObject convertToJson(){
		JSONObject objParam = new JSONObject();
		try {
			objParam.put("type", mType);
			objParam.put("label", mLabel);
			if(mItems != null){
				JSONArray items = new JSONArray();
				for(int i=0; i<mItems.length; i++){
					items.put(i, mItems[i]);
				}
				objParam.put("items", items);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A failing put prints the trace and returns null rather than a partial object.
			objParam = null;
		}
		return objParam;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		this.mValue = value;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		this.mLabel = label;
	}

	public String[] getItems() {
		return mItems;
	}

	public void setItems(String[] items) {
		this.mItems = items;
	}
}
