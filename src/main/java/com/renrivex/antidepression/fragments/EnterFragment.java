/*
 * Shows the entry screen and sends its buttons to EnterActivity, which sets the header and opens
 * the about page, the instructions page or the main flow. The contact button opens a fixed web
 * page through an ACTION_VIEW intent, which the system routes to a browser.
 */
package com.renrivex.antidepression.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrivex.antidepression.EnterActivity;
import com.renrivex.antidepression.R;

public class EnterFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_entering_screen, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((EnterActivity) getActivity()).setHeaderEnter();

        getView().findViewById(R.id.button_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with a web address lets the system pick an app that handles it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.calmhelper.example/contact-us"));
                EnterFragment.this.startActivity(i);
            }
        });

        getView().findViewById(R.id.button_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EnterActivity) getActivity()).setAboutUsPage();
            }
        });


        getView().findViewById(R.id.button_instructions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EnterActivity) getActivity()).setInfoPage();
            }
        });

        // Enter hands control to EnterActivity, which moves on to the next activity.
        getView().findViewById(R.id.button_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EnterActivity) getActivity()).goToActivity();
            }
        });

    }
}
