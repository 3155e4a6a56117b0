/*
 * Displays one news article's HTML intro text, fetched by id through Controller on a background
 * loader and kept across recreation as a serialized News. Title and id come from the fragment
 * arguments. A missing id returns to the previous screen at once; a failed load shows a toast
 * first and then returns through a Handler message.
 */
package com.renrivex.antidepression.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.api.Controller;
import com.renrivex.antidepression.models.News;
import com.renrivex.antidepression.models.managers.NewsManager;
import com.renrivex.antidepression.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadArticleFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<News> {

	private TextView mContent;

	private News mNews;

	private String mNewsTitle;

	private long mNewsId = -1;

	/**
	 * Message 0 pops back through MainActivity. The posted message runs after onLoadFinished has
	 * returned, because the support library forbids fragment transactions inside that callback.
	 * Failures such as a detached activity are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == 0) {
				try{
					((MainActivity) getActivity()).replaceBack();
				}catch(Exception e){
				}
			}

			super.dispatchMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.fragment_read_article,
				container, false);

		return content;
	}

	private void setHeader(String newsTitle) {
		Util.setHeader(getActivity(), getView(), newsTitle, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).replaceBack();
			}
		}, null, false, null, "", -1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mContent = (TextView) getView().findViewById(R.id.article_content);
		
		mNewsTitle = getArguments().getString("newsTitle");
		setHeader(mNewsTitle);
		mNewsId = getArguments().getLong("newsId", -1L);

		// A saved News is shown directly without a new request; its intro text is parsed as HTML
		// and skipped when null.
		if (savedInstanceState != null && savedInstanceState.containsKey("News")) {
			mNews = (News) savedInstanceState.getSerializable("News");

			if (mNews.getIntroText() != null) {
				mContent.setText(Html.fromHtml(mNews.getIntroText()));
			}
		} else {

			// newsId defaults to -1 when absent, so only an id of zero or more starts the network
			// load.
			if (mNewsId >= 0) {
				getLoaderManager().initLoader(0, null, this).forceLoad();
			} else {
				((MainActivity) getActivity()).replaceBack();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mNews != null) {
			outState.putSerializable("News", mNews);
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public Loader<News> onCreateLoader(int id, Bundle args) {
		return new NewsContentLoader(getActivity(), mNewsId);
	}

	@Override
	public void onLoadFinished(Loader<News> loader, News result) {
		// A null result with a null error means the request itself reported nothing, as after a
		// JSON parse failure or an empty response, so the generic no-internet toast is shown;
		// otherwise the server's error text is shown.
		if (result == null) {
			String error = ((NewsContentLoader) loader).getError();

			if (error == null) {
				Util.makeNoInternetToast(getActivity());
			} else {
				Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			}

			handler.sendMessage(Message.obtain(null, 0));

		} else {
			mNews = result;

			if (mNews.getIntroText() != null) {
				mContent.setText(Html.fromHtml(mNews.getIntroText()));
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<News> loader) {

	}

	private static class NewsContentLoader extends AsyncTaskLoader<News> {

		private String error;

		private long newsId;

		public NewsContentLoader(Context context, long id) {
			super(context);
			newsId = id;
		}

		@Override
		public News loadInBackground() {
			Controller controller = Controller.getInstance();

			Controller.Response resp = controller.getNewsFull(getContext(), newsId);
			// Stored before parsing so onLoadFinished can tell a reported error from a response
			// that failed to parse.
			error = resp.getError();

			if (resp.getError() == null && resp.getResponse() != null) {
				try {
					JSONObject obj = new JSONObject(resp.getResponse());

					return NewsManager.getNewsFromObject(obj);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		public String getError() {
			return error;
		}
	}

}
