/*
 * Shows a pull-to-refresh news list backed by a serializable NewsManager that is filled from the
 * local database or from the server. On first creation the database loader runs, and when it
 * finishes it starts the server loader, so stored items appear before fresh ones. A
 * pull-to-refresh also starts the server loader. Both loaders get the current manager and fill it,
 * or make a new one if there is none. The result goes to the adapter and into the saved state, and
 * a restored manager is shown without loading. A no-internet flag on the manager shows a toast.
 */
package com.renrivex.antidepression.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.adapters.NewsAdapter;
import com.renrivex.antidepression.models.managers.NewsManager;
import com.renrivex.antidepression.ui.RefreshableListView;
import com.renrivex.antidepression.util.Util;

public class NewsFragment extends Fragment implements LoaderManager.LoaderCallbacks<NewsManager>, RefreshableListView.OnRefreshListener {
	
	/**
	 * Loader ids; onCreateLoader uses the id to choose the source.
	 */
	private static final int LOADER_DATABASE = 0;
	private static final int LOADER_SERVER = 1;
	
	private RefreshableListView mList;
	private NewsAdapter mAdapter;
	private NewsManager mNewsManager;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_news, container, false);
        mList = (RefreshableListView)content.findViewById(R.id.news_list);
        mList.setEmptyView(content.findViewById(R.id.empty_view));
        mList.setOnRefreshListener(this);
        // 0 turns off the list's cache color hint, so no solid color is painted behind rows while
        // scrolling.
        mList.setCacheColorHint(0);
        View header = content.findViewById(R.id.header);
        setUpHeader(header);
        return content;
    }
    
    private void setUpHeader(View header) {
        Util.setHeader(getActivity(), header, getString(R.string.articles_title), new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).replaceBack();
            }
        }, null, false, null, "", -1);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	mAdapter = new NewsAdapter(getActivity(), null);
    	((MainActivity)getActivity()).setNewsState(false);
    	// After recreation the saved manager is shown directly and no loader starts. Otherwise the
    	// database load runs first.
    	if(savedInstanceState != null && savedInstanceState.containsKey("NewsManager")) {
    	    mNewsManager = (NewsManager)savedInstanceState.getSerializable("NewsManager");
    	    mAdapter.setNewsManager(mNewsManager);
    	} else {
    	    getLoaderManager().initLoader(LOADER_DATABASE, null, this).forceLoad();
    	}
    	mList.setAdapter(mAdapter);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(mNewsManager != null) {
            outState.putSerializable("NewsManager", mNewsManager);
        }
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onRefresh(RefreshableListView listView) {
        // initLoader reuses an existing loader with this id, so a later refresh runs the same
        // NewsLoader again rather than a new one.
        getLoaderManager().initLoader(LOADER_SERVER, null, this).forceLoad();
    }

    @Override
    public Loader<NewsManager> onCreateLoader(int loader, Bundle args) {
        Loader<NewsManager> newsLoader = null;
        switch(loader) {
        case LOADER_DATABASE:
            // On the first load mNewsManager is null, so the loader creates a new manager.
            newsLoader = new NewsLoader(getActivity(), mNewsManager, false);
            break;
        case LOADER_SERVER:
            newsLoader = new NewsLoader(getActivity(), mNewsManager, true);
            break;
        }
        return newsLoader;
    }

    @Override
    public void onLoadFinished(Loader<NewsManager> loader, NewsManager nm) {
        mNewsManager = nm;
        mAdapter.setNewsManager(mNewsManager);
        // Ends the pull-to-refresh animation whichever loader finished.
        if(mList != null && mList.isRefreshing()) {
            mList.completeRefreshing();
        }
        if(nm.hasNoInternetError()) Util.makeNoInternetToast(getActivity());
        // Chains database then server. Only a database result starts the server load, so a server
        // result does not start another one.
        if(!((NewsLoader)loader).isLoadingServer()) {
            getLoaderManager().initLoader(LOADER_SERVER, null, this).forceLoad();
        }
    }

    @Override
    public void onLoaderReset(Loader<NewsManager> loader) {
    }
    
    private static class NewsLoader extends AsyncTaskLoader<NewsManager> {

        private NewsManager newsManager;
        private boolean loadFromServer;
        
        public NewsLoader(Context context, NewsManager newsManager, boolean loadFromServer) {
            super(context);
            this.newsManager = newsManager;
            this.loadFromServer = loadFromServer;
        }

        @Override
        public NewsManager loadInBackground() {
            // A manager passed in is reused, so the loader adds to the same instance instead of
            // replacing it.
            if(newsManager == null) newsManager = new NewsManager();
            if(loadFromServer) {
                newsManager.getFromServer(getContext());
            } else {
                newsManager.getFromDb(getContext());
            }
            return newsManager;
        }
        
        public boolean isLoadingServer() {
            return loadFromServer;
        }
        
    }
    
}
