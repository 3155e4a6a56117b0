package com.renrivex.antidepression.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.models.Content;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.util.ResourcesUtil;
import com.renrivex.antidepression.util.Util;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ResourceBookFragment extends Fragment {

    private Content mBook;

    private WebView mContent;

    private boolean isCopyright = false;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_res_article, container, false);
        mContent = (WebView) v.findViewById(R.id.content);
        mContent.getSettings().setSupportZoom(true);
        mContent.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden;
        // setDisplayZoomControls exists only from API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            mContent.getSettings().setDisplayZoomControls(false);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments take priority over saved state; with neither, the fragment pops back and skips
        // the remaining setup.
        if (mBook == null) {
            if (getArguments() != null && getArguments().containsKey("content")) {
                mBook = (Content)getArguments().getSerializable("content");
            } else if (savedInstanceState != null && savedInstanceState.containsKey("content")) {
                mBook = (Content) savedInstanceState.getSerializable("content");
            } else {
                ((MainActivity) getActivity()).replaceBack();
                return;
            }
        }

        if (mBook.getTitle().startsWith("http://")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(mBook.getTitle()));
            startActivity(i);
            ((MainActivity) getActivity()).replaceBack();
        } else {

            ResourcesUtil util = new ResourcesUtil(getActivity());

            try {
                // getFileBook turns the file name into a URL for loadUrl; on IOException the
                // WebView stays empty but the header is still set.
                String path = util.getFileBook(mBook.getFile());

                mContent.loadUrl(path);
                // The value is zero, so alpha is 0 and the WebView is fully transparent over the
                // layout background.
                mContent.setBackgroundColor(0x0000000);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (getArguments() != null && getArguments().containsKey("question")) {
            setHeaderQuestions();
        } else {
            setHeaderNormal();
        }

        if (mBook.getType() == 1) {
            if (mBook.getFile().equals("Copyright")) {
                setCopyrightShown();
            } else if (!new Prefs(getActivity()).getBoolean("Copyright", false)) {
                showCopyright();
            }
        }

        if (getArguments() != null && getArguments().containsKey("firstcopyright")) {
            isCopyright = true;

            Timer timer = new Timer();

            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The timer runs on its own thread, so the pop is posted to the UI thread
                    // through runOnUiThread.
                    if (isCopyright) {
                        FragmentActivity act = getActivity();
                        if (act != null && !act.isFinishing()) {
                            act.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ((MainActivity) getActivity()).replaceBack();
                                }
                            });
                        }
                    }
                    // The task runs once, so its timer thread ends with it.
                    timer.cancel();
                }
            }, 5000);
        }
    }

    private void showCopyright() {
        // The preference is set before the page is stacked, so later type 1 books skip
        // showCopyright.
        setCopyrightShown();

        Content copyright = new Content();

        copyright.setFile("Copyright");
        copyright.setTitle("Copyright");
        copyright.setType(1);

        ResourceBookFragment fragment = new ResourceBookFragment();

        Bundle b = new Bundle();

        b.putSerializable("content", copyright);
        // Only the presence of this key is tested, not its value.
        b.putSerializable("firstcopyright", true);

        fragment.setArguments(b);

        ((MainActivity) getActivity()).addFragment(fragment);
    }

    private void setCopyrightShown() {
        new Prefs(getActivity()).putBoolean("Copyright", true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when null, which is why onActivityCreated checks the arguments before the
        // saved state.
        outState.putSerializable("content", mBook);
        super.onSaveInstanceState(outState);
    }

    /**
     * Type 1 gets the book title and every other type the article title; the first button pops
     * back and the second opens NewsFragment.
     */
    private void setHeaderNormal() {
        String title;
        if (mBook.getType() == 1) {
            title = getString(R.string.resources_title_book);
        } else {
            title = getString(R.string.resources_title_article);
        }
        Util.setHeader(getActivity(), getView(), title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).replaceBack();
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = new NewsFragment();
                ((MainActivity) getActivity()).addFragment(fragment);
            }
        }, false, true, "", -1);
    }

    /**
     * Same titles as setHeaderNormal; the second button tells MainActivity to move to the next
     * question before popping back.
     */
    private void setHeaderQuestions() {
        String title;
        if (mBook.getType() == 1) {
            title = getString(R.string.resources_title_book);
        } else {
            title = getString(R.string.resources_title_article);
        }

        Util.setHeader(getActivity(), getView(), title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).replaceBack();
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).setSwitchToNextQuestion();
                ((MainActivity)getActivity()).replaceBack();
            }
        }, false, false, getString(R.string.header_button_next), -1);
    }

}
