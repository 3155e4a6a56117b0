/*
 * Reads and writes values in one private SharedPreferences file, with commit writing each change
 * before the call returns. A null context leaves mPrefs null; only setUser checks for that, and
 * the other methods use mPrefs directly.
 */
package com.renrivex.antidepression.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
	
	private String PREF_NAME = "con.rosberry.antianxietty";
	SharedPreferences mPrefs;

    public Prefs(Context context) {
        if (context != null) {
            mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }

    public void setUser(String accUsername, String accPassword) {
        if (mPrefs != null) {
            mPrefs.edit()
                    .putString("account_user", accUsername)
                    .putString("account_pass", accPassword)
                    .commit();
        }
    }
    
    public String[] getUser() {
    	String[] acc = new String[2];
    	// Element 0 is the user name and element 1 the password, each null when unset.
    	acc[0] = mPrefs.getString("account_user", null);
    	acc[1] = mPrefs.getString("account_pass", null);
        return acc;
    }

    public void setSex(boolean sex) {
        mPrefs.edit().putBoolean("user_sex", sex).commit();
    }

    public boolean getUserSex() {
        // Defaults to true when unset.
        return mPrefs.getBoolean("user_sex", true);
    }

    public void setAge(int age) {
        mPrefs.edit().putInt("user_age", age).commit();
    }

    public int getUserAge() {
        // Defaults to 30 when unset.
        return mPrefs.getInt("user_age", 30);
    }

    public void putInt(String name, int value) {
        mPrefs.edit().putInt(name, value).commit();
    }

    public int getInt(String name, int def) {
        return mPrefs.getInt(name, def);
    }

    public void putBoolean(String name, boolean value) {
        mPrefs.edit().putBoolean(name, value).commit();
    }

    public boolean getBoolean(String name, boolean def) {
        return mPrefs.getBoolean(name, def);
    }

    public void putLong(String string, long time) {
        mPrefs.edit().putLong(string, time).commit();
    }

    public long getLong(String string) {
        // Defaults to 0 when unset.
        return mPrefs.getLong(string, 0);
    }
	
}
