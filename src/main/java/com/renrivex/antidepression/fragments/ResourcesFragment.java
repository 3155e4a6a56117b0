/*
 * Shows resources in three tabs, all filled by one background load that reads three XML files
 * through ResourcesUtil and tags every item with type 0, 1 or 2. The finished list goes to all
 * three adapters. switchState then picks the adapter for mListState and marks the matching tab
 * button. onActivityCreated either restores the list from saved state or starts the loader. While
 * the fragment is resumed, a receiver restarts the load whenever UpdaterService broadcasts
 * ACTION_NEW_DOWNLOADS.
 */
package com.renrivex.antidepression.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.adapters.AudioAdapter;
import com.renrivex.antidepression.adapters.ContentAdapter;
import com.renrivex.antidepression.api.UpdaterService;
import com.renrivex.antidepression.models.Content;
import com.renrivex.antidepression.models.Video;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.util.ContentXMLParser;
import com.renrivex.antidepression.util.ResourcesUtil;
import com.renrivex.antidepression.util.Util;
import com.renrivex.antidepression.util.VideoXMLParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as its own loader callback, so loader results arrive in onLoadFinished on this fragment.
 */
public class ResourcesFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<Content>> {

    /**
     * These values select an adapter in switchState; the video tab shows mAudioAdapter, whose
     * items the loader tags with type 0.
     */
    public static final int STATE_VIDEO = 0;
    public static final int STATE_BOOKS = 1;
    public static final int STATE_ARTICLES = 2;
    private UpdateReceiver mReceiver;
    private ListView mList;
    private View mButtonVideo, mButtonBooks, mButtonArticles;
    /**
     * Starts on the first tab and is overwritten by a tab click or by the restored bundle value.
     */
    private int mListState = STATE_VIDEO;
    /**
     * Shared by all three adapters and saved on rotation; the loader result replaces it wholesale.
     */
    private ArrayList<Content> mContent;
    private ContentAdapter mBookAdapter;
    private ContentAdapter mArticlesAdapter;
    private AudioAdapter mAudioAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_resources, container, false);

        mList = (ListView) content.findViewById(R.id.resources_list_view);
        mList.setEmptyView(content.findViewById(R.id.empty_view));

        mButtonVideo = content.findViewById(R.id.button_video);
        mButtonBooks = content.findViewById(R.id.button_chapter);
        mButtonArticles = content.findViewById(R.id.button_articles);
        // A tab click only swaps adapters over the data already loaded; it never triggers a
        // reload.
        mButtonVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListState = STATE_VIDEO;
                switchState();
            }
        });
        mButtonBooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListState = STATE_BOOKS;
                switchState();
            }
        });
        mButtonArticles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListState = STATE_ARTICLES;
                switchState();
            }
        });
        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHeaderNormal();

        // Starts non-null so onSaveInstanceState can run before any load finishes; while empty it
        // is not saved.
        mContent = new ArrayList<>();

        mAudioAdapter = new AudioAdapter(getActivity());
        // The second arguments 1 and 2 equal the type numbers the loader sets on books and
        // articles.
        mBookAdapter = new ContentAdapter(getActivity(), 1);
        mArticlesAdapter = new ContentAdapter(getActivity(), 2);

        // Only a non-empty list is saved, so an empty result from before rotation has no
        // "mContent" key and falls through to a fresh load instead of restoring nothing. After a
        // content update the files are loaded afresh too.
        Prefs prefs = new Prefs(getActivity());
        if(savedInstanceState != null && savedInstanceState.containsKey("mContent")
                && !prefs.getBoolean("last_successful_update", false)){
            mListState = savedInstanceState.getInt("mListState");
            // The cast is unchecked; it holds because the only value stored under this key is
            // mContent, put in onSaveInstanceState.
            mContent = (ArrayList<Content>) savedInstanceState.getSerializable("mContent");
            mAudioAdapter.set(mContent);
            mBookAdapter.set(mContent);
            mArticlesAdapter.set(mContent);
        } else {
            // Clears the flag so the next rotation can restore from the bundle again.
            prefs.putBoolean("last_successful_update", false);
            startLoader();
        }

        // Runs on both paths; on the load path it runs again from onLoadFinished once data
        // arrives.
        switchState();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(UpdaterService.ACTION_NEW_DOWNLOADS);
        mReceiver = new UpdateReceiver();
        // A new receiver is registered on every resume and unregistered in onPause, so at most one
        // is active.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        // The null check covers a pause that arrives before any resume has registered a receiver.
        if (mReceiver != null) getActivity().unregisterReceiver(mReceiver);
        super.onPause();
    }

    // Preserve values in case of screen rotation
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("mListState", mListState);
        // putSerializable requires every element of the list to be Serializable when the bundle is
        // written.
        if (mContent != null && !mContent.isEmpty()) outState.putSerializable("mContent", mContent);
        super.onSaveInstanceState(outState);
    }

    private void setHeaderNormal() {
        Util.setHeader(getActivity(), getView(), getString(R.string.resources_title),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.createInfoDialog(getActivity(), getString(R.string.dialoginfo_resources))
                                .show();
                        // Stores false under TabInfo_4 each time the info dialog is opened from
                        // the header.
                        new Prefs(getActivity()).putBoolean("TabInfo_4", false);
                        ((MainActivity) getActivity()).cancelQuestionAnim();
                    }
                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Fragment fragment = new NewsFragment();
                        ((MainActivity) getActivity()).addFragment(fragment);
                    }
                }, true, true, "", 4);
    }

    /**
     * A value outside the three constants keeps the current adapter, and setTabChecked then clears
     * all three buttons.
     */
    private void switchState() {
        switch (mListState) {
            case STATE_VIDEO:
                mList.setAdapter(mAudioAdapter);
                // Marks the list to be laid out again on the next layout pass after the adapter
                // change.
                mList.forceLayout();
                break;
            case STATE_BOOKS:
                mList.setAdapter(mBookAdapter);
                mList.forceLayout();
                break;
            case STATE_ARTICLES:
                mList.setAdapter(mArticlesAdapter);
                mList.forceLayout();
                break;
        }
        setTabChecked(mListState);
    }

    /**
     * For the three valid states exactly one button is selected.
     */
    private void setTabChecked(int state) {
        mButtonVideo.setSelected(state == STATE_VIDEO);
        mButtonBooks.setSelected(state == STATE_BOOKS);
        mButtonArticles.setSelected(state == STATE_ARTICLES);
    }

    @Override
    public Loader<ArrayList<Content>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; startLoader only ever uses loader id 0.
        return new ResourceLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Content>> loader, ArrayList<Content> data) {
        // The same list object goes to all three adapters. switchState then refreshes the visible
        // list and the tab.
        mContent = data;
        mArticlesAdapter.set(mContent);
        mBookAdapter.set(mContent);
        mAudioAdapter.set(mContent);
        switchState();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Content>> loader) {

    }

    /**
     * Destroying first matters because initLoader with an existing id would reuse the old loader
     * and its cached result. Destroying forces onCreateLoader to build a fresh one. forceLoad is
     * needed because ResourceLoader does not override onStartLoading, so a new loader would not
     * start on its own.
     */
    private void startLoader() {
        if (getLoaderManager() != null) {
            Loader<ArrayList<Content>> loader = getLoaderManager().getLoader(0);
            if(loader != null) {
                getLoaderManager().destroyLoader(0);
            }

            getLoaderManager().initLoader(0, null, this).forceLoad();
        }
    }

    private class UpdateReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so the loader restart here is made from the main thread.
            startLoader();
        }
    }

    /**
     * Static so the background task holds no reference to the fragment, only to the loader's
     * context.
     */
    private static class ResourceLoader extends AsyncTaskLoader<ArrayList<Content>> {

        public ResourceLoader(Context context) {
            super(context);
        }

        @Override
        public ArrayList<Content> loadInBackground() {
            // Items are added in a fixed order: audio, then books, then articles. Each helper
            // catches its own parse and IO errors, so a bad file leaves only its own items out.
            ArrayList<Content> result = new ArrayList<>();
            ResourcesUtil util = new ResourcesUtil(getContext());
            getAudios(util, result);
            getBooks(util,result);
            getArticles(util, result);
            return result;
        }

        private void getAudios(ResourcesUtil util, ArrayList<Content> result) {
            ContentXMLParser parser = new ContentXMLParser();
            try {
                // parse returns the whole list before the loop runs, so a failure adds nothing
                // from this file. Any exception is caught here, not only XML and IO errors.
                ArrayList<Content> content = parser.parse(util.getAudioFile());
                for(Content c : content){
                    c.setType(0);
                    result.add(c);
                }
            } catch (Exception e) {
                Log.e(ResourcesFragment.class.getSimpleName(), e.toString());
            }
        }

        private void getVideos(ResourcesUtil util, ArrayList<Content> result) {
            VideoXMLParser parser = new VideoXMLParser();
            Database db = Database.getInstance(getContext().getApplicationContext());
            try {
                ArrayList<Video> videos = parser.parse(util.getVideoFile());
                for(Video vid : videos){
                    db.checkVideo(vid);
                    result.add(vid);
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void getBooks(ResourcesUtil util, ArrayList<Content> result) {
            ContentXMLParser parser = new ContentXMLParser();
            try {
                // Books are read with parseBooks, while audio and articles use parse.
                ArrayList<Content> content = parser.parseBooks(util.getBooksFile());
                for(Content vid : content){
                    vid.setType(1);
                    result.add(vid);
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        private void getArticles(ResourcesUtil util, ArrayList<Content> result) {
            ContentXMLParser parser = new ContentXMLParser();
            try {
                // Articles are parsed the same way as audio but tagged with type 2. Runtime
                // exceptions are not caught here.
                ArrayList<Content> content = parser.parse(util.getArticlesFile());
                for(Content vid : content){
                    vid.setType(2);
                    result.add(vid);
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
