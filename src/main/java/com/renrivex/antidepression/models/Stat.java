/*
 * Serializable per-symptom statistics holder. It keeps the symptom id, name, unit, data type id, a
 * list of StatsInfo entries, and flags for activity and user-defined symptoms, all through plain
 * accessors.
 */
package com.renrivex.antidepression.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Stat implements Serializable {

	private static final long serialVersionUID = -5245976131404598777L;
	private long mSympId;
	private String mName;
	private String mUnit;
	private int mDatatypeid;
	/**
	 * Stored as handed to setInfo, without a copy, so later changes to that list show here; it
	 * stays null until set.
	 */
	private ArrayList<StatsInfo> mInfo;
	private boolean mIsActivity;
	private boolean mUserDefinded;
	
	public void setIsActivity(boolean isActivity) {
		mIsActivity = isActivity;
	}

	public boolean isActivity() {
		return mIsActivity;
	}

	public boolean isUserDefinded() {
		return mUserDefinded;
	}

	public void setUserDefinded(boolean mUserDefinded) {
		this.mUserDefinded = mUserDefinded;
	}

	public long getSympId() {
		return mSympId;
	}
	
	public void setSympId(long sympId){
		this.mSympId = sympId;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public int getDatatypeid() {
		return mDatatypeid;
	}
	
	public void setDatatypeid(int datatypeid) {
		this.mDatatypeid = datatypeid;
	}
	
	public String getUnit() {
		return mUnit;
	}
	
	public void setUnit(String unit) {
		this.mUnit = unit;
	}
	
	public ArrayList<StatsInfo> getInfo() {
		return mInfo;
	}
	
	public void setInfo(ArrayList<StatsInfo> info) {
		this.mInfo = info;
	}
	
}
