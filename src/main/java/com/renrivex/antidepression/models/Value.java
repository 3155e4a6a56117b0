/*
 * Public-field group of UnitValue entries for one symptom, with a row count, symptom id and title;
 * the list starts empty rather than null.
 */
package com.renrivex.antidepression.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Value implements Serializable{
	/**
	 * {@link java.io.Serializable}
	 */
	private static final long serialVersionUID = 1L;

	public ArrayList<UnitValue> unitValues = new ArrayList<UnitValue>();
	public int rowCount;
	public long sympId;
	public String sympTitle;
}
