/*
 * Shows the about-us layout inside EnterActivity. Once the activity has been created, it sets the
 * host's header text to the about-us title.
 */
package com.renrivex.antidepression.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrivex.antidepression.EnterActivity;
import com.renrivex.antidepression.R;

/**
 * About us page of EnterActivity. Its header's back control returns to the enter page.
 */
public class AboutUsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after the host's onCreate. The cast that follows throws ClassCastException under
        // any host other than EnterActivity.
        super.onActivityCreated(savedInstanceState);
        ((EnterActivity) getActivity()).setHeaderInstructions(getString(R.string.about_us_title));
    }
}
