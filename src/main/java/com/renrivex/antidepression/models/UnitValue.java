/*
 * Public-field holder for one value in a symptom row: data type, numeric count, title with an
 * optional styled span, unit name, note and ids. getCount renders count without a decimal part
 * when it is whole, e.g. 2.0 as "2".
 */
package com.renrivex.antidepression.models;

import android.text.Spannable;

import java.io.Serializable;

public class UnitValue implements Serializable {
	/**
	 * {@link java.io.Serializable}
	 */
	private static final long serialVersionUID = 1L;

	public int dataType = 0;
	public double count;
	public String title;
	public String unitName;
	public String note;
	public Spannable titleSpan;
	public long sympId;
	public long id;

	public String getCount() {
		if (((long) count) == count) {
			return ((long) count) + "";
		} else {
			return count + "";
		}
	}
}
