/*
 * Keeps an in-memory list of news articles backed by the news table and refreshes it from the
 * server through Controller. getFromServer first fills the list from the database if it is still
 * null. On a good response it parses the JSON array, appending and storing each article until it
 * meets one with a known id, and then sorts the list newest first. An auth error opens
 * LoginActivity and a null response sets a no-internet flag; in both cases the list keeps its
 * earlier contents.
 */
package com.renrivex.antidepression.models.managers;

import static com.renrivex.antidepression.storage.DBF.COLUMN_ARTICLE_ID;
import static com.renrivex.antidepression.storage.DBF.COLUMN_PREVIEW;
import static com.renrivex.antidepression.storage.DBF.COLUMN_TIME_INT;
import static com.renrivex.antidepression.storage.DBF.COLUMN_TITLE;
import static com.renrivex.antidepression.storage.DBF.KEY_ARTICLE_ID;
import static com.renrivex.antidepression.storage.DBF.KEY_PREVIEW;
import static com.renrivex.antidepression.storage.DBF.KEY_TIME_INT;
import static com.renrivex.antidepression.storage.DBF.KEY_TITLE;
import static com.renrivex.antidepression.storage.DBF.TABLE_NEWS;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.renrivex.antidepression.LoginActivity;
import com.renrivex.antidepression.api.Controller;
import com.renrivex.antidepression.models.News;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsManager implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Null until getFromDb or getFromServer runs; parseNewsList and contains need it non-null,
	 * which getFromServer ensures by loading from the database first.
	 */
	private ArrayList<News> mNews;
	/**
	 * Set only to true, on a null server response, and never cleared, so it stays true for the
	 * rest of this instance's life.
	 */
	private boolean noInternet = false;

	public NewsManager() {

	}

	public ArrayList<News> getList() {
		return mNews;
	}

	public ArrayList<News> getFromDb(Context context) {
		ArrayList<News> result = new ArrayList<News>();
		Database db = Database.getInstance(context.getApplicationContext());
		// Null columns select every column, so the fixed COLUMN_* positions from DBF must match
		// the table's column order; ordering by the time column alone is ascending.
		Cursor query = db.query(TABLE_NEWS, null, null, null, null, null, KEY_TIME_INT);
		if (query != null && query.moveToFirst()) {
			do {
				// Only id, date, preview and title are stored, so articles read back here have no
				// intro text, full text or reference.
				News news = new News();
				news.setId(query.getLong(COLUMN_ARTICLE_ID));
				news.setDate(query.getLong(COLUMN_TIME_INT));
				news.setPreview(query.getString(COLUMN_PREVIEW));
				news.setTitle(query.getString(COLUMN_TITLE));
				result.add(news);
			} while (query.moveToNext());

		}
		if (query != null) {
			query.close();
		}
		// Replaces the cached list, dropping any new-article flags set by an earlier refresh.
		mNews = result;

		return result;
	}

	public ArrayList<News> getFromServer(Context context) {

		// The database copy is needed so parseNewsList can tell new ids from known ones.
		if (mNews == null) {
			mNews = getFromDb(context);
		}
		Controller controller = Controller.getInstance();
		Controller.Response resp = controller.getNews(context);
		if (resp.getError() != null && resp.getError().contains("auth error")) {
			Intent i = new Intent(context, LoginActivity.class);
			context.startActivity(i);
		} else if (resp.getResponse() == null) {
			noInternet = true;
		} else {
			mNews = parseNewsList(context, resp.getResponse());
		}
		// Sorting runs on every path, so the database list, read oldest first, is also returned
		// newest first.
		sort();
		return mNews;
	}

	private void sort() {
		if (mNews == null || mNews.isEmpty()) {
			return;
		}

		// newest first
		Collections.sort(mNews, new Comparator<News>() {

			@Override
			public int compare(News lhs, News rhs) {
				// Compares the sign of the difference instead of casting it to int, which could
				// drop high bits of two long timestamps; e.g. lhs 1000, rhs 2000 gives diff 1000
				// and result 1, so lhs sorts after the newer rhs.
				long diff = rhs.getDate() - lhs.getDate();
				return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
			}

		});
	}

	public boolean hasNoInternetError() {
		return noInternet;
	}

	private ArrayList<News> parseNewsList(Context context, String response) {
		Database db = Database.getInstance(context.getApplicationContext());
		try {
			JSONArray array = new JSONArray(response);

			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					if (obj != null) {
						// optLong gives 0 when the key is absent.
						long id = obj.optLong("id");
						// stop at the first article that is already known
						if (contains(id)) {
							// Later entries in the array are not read, even if their ids are
							// unknown.
							break;
						}
						News article = getNewsFromObject(obj);
						article.setIsNew(true);
						// New articles are appended after the known ones; the final sort in
						// getFromServer puts them in date order.
						mNews.add(article);
						insertToDb(db, article);
					}
				}
			}
		} catch (JSONException ex) {
			// On a parse error, articles already added and inserted stay, and the partly updated
			// list is returned.
			ex.printStackTrace();
		}
		return mNews;
	}

	/**
	 * optString fills each missing text field with an empty string rather than null.
	 */
	public static News getNewsFromObject(JSONObject obj) {
		News article = new News();
		article.setId(obj.optLong("id"));
		article.setTitle(obj.optString("title"));
		article.setPreview(obj.optString("preview"));
		String time = obj.optString("published");
		article.setDate(parseServerTime(time));
		article.setIntroText(obj.optString("introtext"));
		article.setFullText(obj.optString("fulltext"));
		article.setReference(obj.optString("xreference"));
		return article;
	}

	public static long parseServerTime(String time) {
		long result = Util.parseFromServerDate(time, "yyyy-MM-dd HH:mm:ss");
		return result;
	}

	/**
	 * Writes only the four columns that getFromDb reads back.
	 */
	private void insertToDb(Database db, News news) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_ARTICLE_ID, news.getId());
		cv.put(KEY_PREVIEW, news.getPreview());
		cv.put(KEY_TIME_INT, news.getDate());
		cv.put(KEY_TITLE, news.getTitle());
		db.insert(TABLE_NEWS, cv);
	}

	/**
	 * Linear search; as a side effect a matching article loses its new flag, so articles seen
	 * again on a later refresh no longer count as new.
	 */
	private boolean contains(long id) {
		boolean found = false;

		for (News news : mNews) {
			if (news.getId() == id) {
				news.setIsNew(false);
				found = true;
			    break;
			}
		}
		return found;
	}
}
