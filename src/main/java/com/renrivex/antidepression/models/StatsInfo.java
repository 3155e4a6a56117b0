/*
 * Holds one named statistic made of c, sum, max, average, min and a counter, each a double. The
 * string getters drop the fractional part when a value is whole.
 */
package com.renrivex.antidepression.models;

import java.io.Serializable;

public class StatsInfo implements Serializable{
	/**
	 * {@link java.io.Serializable}
	 */
	private static final long serialVersionUID = -2941767221297620676L;
	private String mName;
	private double c;
	private double mSum = 0d;
	private double mMax;
	private double mAvg;
	private double mMin;
	/**
	 * Starts at 0 and grows only through addCount, by one per call.
	 */
	private double count;
	
	public void addCount(){
		count++;
	}
	
	public double getCount(){
		return count;
	}
	
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public double getC() {
		return c;
	}
	
	public String getCString() {
		// A whole value prints without a decimal part, so 3.0 gives "3" and 3.5 gives "3.5";
		// values beyond the long range fail the cast test and print in double form, as do NaN
		// values.
		if (((long) c)==c){
    		return ((long) c)+"";
    	}else{
    		return c+"";
    	}
	}
	
	public void setC(double c) {
		this.c = c;
	}
	public double getSum() {
		return mSum;
	}
	
	public String getSumString() {
		// Same whole-number test as getCString; mSum starts at 0, so an unset sum prints "0".
		if (((long) mSum)==mSum){
    		return ((long) mSum)+"";
    	}else{
    		return mSum+"";
    	}
	}
	
	public void setSum(double sum) {
		this.mSum = sum;
	}
	public double getMax() {
		return mMax;
	}
	
	public String getMaxString() {
		// Same test for the maximum; an unset field is 0.0 and prints "0".
		if (((long) mMax)==mMax){
    		return ((long) mMax)+"";
    	}else{
    		return mMax+"";
    	}
	}
	
	public void setMax(double max) {
		this.mMax = max;
	}
	public double getAvg() {
		return mAvg;
	}
	
	public String getAvgString() {
		// Same test for the average, so 2.5 prints "2.5" and 4.0 prints "4".
		if (((long) mAvg)==mAvg){
    		return ((long) mAvg)+"";
    	}else{
    		return mAvg+"";
    	}
	}
	
	public void setAvg(double avg) {
		this.mAvg = avg;
	}
	public double getMin() {
		return mMin;
	}
	
	public String getMinString() {
		// Same test for the minimum.
		if (((long) mMin)==mMin){
    		return ((long) mMin)+"";
    	}else{
    		return mMin+"";
    	}
	}
	
	public void setMin(double min) {
		this.mMin = min;
	}
}
