/*
 * Closes the soft keyboard on the Done action and reports that action as handled; every other
 * action is left to the system.
 */
package com.renrivex.antidepression.util;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Hides the soft keyboard when its Done key is pressed.
 */
public class OnDoneEditorAction implements TextView.OnEditorActionListener {

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Returning true consumes the action, so default Done handling does not run as well.
            return true;
        }
        // Returning false lets the system handle Next, Search and other actions as usual.
        return false;
    }
}
