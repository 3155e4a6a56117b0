/*
 * Turns each app action (login, credential recovery, news, sync, symptoms, records, reports,
 * purchase and update download, push-token registration) into a parameter map with a command name
 * and a fixed type value. It sends the map through Downloader and packs the reply's status,
 * payload field and error text into a Response. The POST requests share one lazily built
 * HttpContext whose cookie store keeps cookies from earlier replies, including login's. Most calls
 * end in checkAuth: when the server answered "no auth", it logs in again with the saved
 * credentials and, on success, repeats the same call with the same arguments. login also records
 * the user id that getGCMRegister later sends.
 */
package com.renrivex.antidepression.api;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.renrivex.antidepression.models.TrackerActivity;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.util.ResourcesUtil;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Controller {
	private static final String TYPE = "type";
	/**
	 * Sent as the type parameter by every map-based request except the download; getSync sends its
	 * own numeric update_type instead.
	 */
	private static final String TYPE_VALUE = "8";
	private static final String COMMAND = "command";
	private static final String APP_CODE = "app_code";
	private static final String APP_CODE_DEPRESSION = "depression_app";
	private static final String DISORDER = "disorders";
	/**
	 * Sent as the disorder value of a saved symptom that is not an activity; activities send 0.
	 */
	private static final String DEPRESSION_DISORDER = "3";
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static Controller mInstance;
	/**
	 * Created together with httpContext in getHttpContext and shared by every Controller call
	 * through it.
	 */
	private static CookieStore cookieStore;
	private static HttpContext httpContext;
	/**
	 * -1 until a login succeeds; then holds the server's user_id, including after the silent
	 * re-logins done by checkAuth.
	 */
	private static long mUserId = -1;

	/**
	 * The constructor is private, so this lazy getter is the only way to obtain a Controller.
	 */
	public static Controller getInstance() {
		if (mInstance == null) {
			mInstance = new Controller();
		}
		return mInstance;
	}

	private Controller() {
	}

	public long getUserId() {
		return mUserId;
	}

	/**
	 * On an OK status the returned user_id becomes the response text and is parsed into mUserId.
	 * This method does not go through checkAuth, and checkAuth itself calls it.
	 */
	public Response login(String user, String pass) {
		Response resp = new Response();

		// Build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(COMMAND, "auth");
		values.put("login", user);
		values.put("password", pass);
		values.put(TYPE, TYPE_VALUE);

		// do request
		try {
			// Downloader gives null when the reply cannot be parsed, and getString turns a null
			// reply into an empty status, so a null reply always reaches the else branch.
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(getString(response, "user_id"));
				// A non-OK reply leaves mUserId at its previous value.
				mUserId = Long.parseLong(resp.getResponse());
			} else {
				if (response == null) {
					// response error - no internet connection
					resp.error = "No internet connection";
				} else {
					/* check if there is error in parameters */
					if (response.has("error")) {
						try {
							// Prefer the server's error text, falling back to the status if
							// reading the field fails.
							resp.setError(response.getString("error"));
						} catch (JSONException e) {
							resp.setError(status);
						}
					} else {
						resp.setError(status);
					}
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			// I/O failures get the same message as a null reply.
			resp.error = "No internet connection";
		}
		return resp;
	}

	public Response restorePassword(String email) {
		return restore(email, false);
	}

	public Response restoreLogin(String email) {
		return restore(email, true);
	}

	/**
	 * Shared by both recovery calls: login true sends forgot_login, false sends reset_password. An
	 * error field in the reply replaces the status text. On a null reply both status and error
	 * read as empty, so the Response error becomes an empty string rather than the no-connection
	 * text. There is no checkAuth step here.
	 */
	private Response restore(String email, boolean login) {
		Response resp = new Response();

		// Build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		if (login) {
			values.put(COMMAND, "forgot_login");
		} else {
			values.put(COMMAND, "reset_password");
		}
		values.put("email", email);
		values.put(TYPE, TYPE_VALUE);

		// do request
		try {
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(getString(response, "user_id"));
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		return resp;
	}

	/**
	 * Pattern shared by the fetch methods below. OK puts one field of the reply into the response
	 * as text (here articles). Any other status goes into error, and a non-empty error field
	 * replaces it. The result then passes through checkAuth, and a null from it means re-login
	 * succeeded and this same call is repeated.
	 */
	public Response getNews(Context context) {
		Response resp = new Response();
		// Build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(COMMAND, "list_articles");
		values.put(TYPE, TYPE_VALUE);
		// Do request
		try {
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(getString(response, "articles"));
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = getNews(context);
		}
		return checkResult;
	}

	/**
	 * Same flow; the payload is the count field as text.
	 */
	public Response checkNews(Context context) {
		Response resp = new Response();
		// Build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(COMMAND, "count_articles");
		values.put(TYPE, TYPE_VALUE);
		// Do request
		try {
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(getString(response, "count"));
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = checkNews(context);
		}
		return checkResult;
	}

	/**
	 * Same flow; the payload is the update field.
	 */
	public Response checkUpdates(Context context) {
		Response resp = new Response();
		// Build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(COMMAND, "update_check");
		values.put(TYPE, TYPE_VALUE);
		// Do request
		try {
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(getString(response, "update"));
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = checkUpdates(context);
		}
		return checkResult;
	}

	/**
	 * Same flow for one article: newsId goes out as article_id, and a retry reuses it.
	 */
	public Response getNewsFull(Context context, long newsId) {
		Response resp = new Response();
		// Build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(COMMAND, "get_article");
		values.put("article_id", String.valueOf(newsId));
		values.put(TYPE, TYPE_VALUE);
		// Do request
		try {
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(getString(response, "article"));
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = getNewsFull(context, newsId);
		}
		return checkResult;
	}

	/**
	 * Builds a JSONObject instead of a string map so that data can go as a nested array and the
	 * numbers keep their types. It sends update_type instead of type. On OK the whole reply, not
	 * one field, becomes the response text.
	 */
	public Response getSync(Context context, long lastSync, long lastRevision,
			JSONArray data) {
		Response resp = new Response();
		// do request
		try {
			// prepare values
			JSONObject values = new JSONObject();
			values.put(COMMAND, "sync2");
			values.put("last_sync_timestamp", lastSync);
			// Current time in whole seconds, e.g. 1700000123456 ms becomes 1700000123.
			values.put("current_timestamp", System.currentTimeMillis() / 1000);
			values.put("revision", lastRevision);
			values.put("data", data);
			// The push registration id is sent with every sync.
			values.put("update_token",
					GCMRegistrar.getRegistrationId(context));
			values.put("update_type", 8);
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(response.toString());
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
			e1.printStackTrace();
		} catch (JSONException e2) {
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = getSync(context, lastSync, lastRevision, data);
		}
		return checkResult;
	}

	/**
	 * Same flow; the payload is the symptoms field.
	 */
	public Response getActivities(Context context) {
		Response resp = new Response();
		// build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(COMMAND, "list_symptoms_full");
		values.put(TYPE, TYPE_VALUE);
		// do request
		try {
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(getString(response, "symptoms"));
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = getActivities(context);
		}
		return checkResult;
	}

	/**
	 * insert true creates a symptom; false also sends the activity's symptom id so the server
	 * updates that one. The push token is added only when GCMRegistrar returns non-null. On OK the
	 * whole reply is the response.
	 */
	public Response getSaveSymptom(Context context, TrackerActivity activity,
			boolean insert) {
		Response resp = new Response();
		// build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(COMMAND, "save_custom_symptom");
		values.put("name", activity.getName());
		values.put("datatypeid", String.valueOf(activity.getmDatatypeid()));
		values.put("disorder",
				activity.isActivity() ? "0" : DEPRESSION_DISORDER);
		values.put(TYPE, TYPE_VALUE);
		String regToken = GCMRegistrar.getRegistrationId(context);
		if (regToken != null) {
			values.put("update_token", regToken);
		}
		if (!insert) {
			// if not insert - it's update, so send symptom id
			values.put("id", String.valueOf(activity.getSympId()));
		}
		// do request
		try {
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(response.toString());
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = getSaveSymptom(context, activity, insert);
		}
		return checkResult;
	}

	/**
	 * Same flow as a save, keyed by the symptom id; the whole reply is the response.
	 */
	public Response getDeleteSymptom(Context context, long id) {
		Response resp = new Response();
		// build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(COMMAND, "delete_custom_symptom");
		values.put("id", String.valueOf(id));
		values.put(TYPE, TYPE_VALUE);
		String regToken = GCMRegistrar.getRegistrationId(context);
		if (regToken != null) {
			values.put("update_token", regToken);
		}
		// do request
		try {
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(response.toString());
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = getDeleteSymptom(context, id);
		}
		return checkResult;
	}

	public Response getDeleteRecord(Context context, long id) {
		Response resp = new Response();
		// Build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(COMMAND, "delete_record");
		values.put(TYPE, TYPE_VALUE);
		String regToken = GCMRegistrar.getRegistrationId(context);
		if (regToken != null) {
			values.put("update_token", regToken);
		}
		// The id is sent only when positive; for 0 or less the request carries no id at all.
		if (id > 0) {
			values.put("id", String.valueOf(id));
		}
		// Do request
		try {
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(response.toString());
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = getDeleteRecord(context, id);
		}
		return checkResult;
	}
	
	/**
	 * An id above 0 updates that record; 0 or less sends no id, so a new record is saved.
	 */
	public Response getSaveRecord(Context context, String date, long sympId,
			String[] symp, String notes, long id) {
		Response resp = new Response();
		// build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(COMMAND, "save_record");
		values.put(TYPE, TYPE_VALUE);
		values.put("date", date);
		values.put("symp_id", String.valueOf(sympId));
		String regToken = GCMRegistrar.getRegistrationId(context);
		if (regToken != null) {
			values.put("update_token", regToken);
		}
		if (id > 0) {
			// if not insert - we have existing record, so - update
			values.put("id", String.valueOf(id));
		}
		// fill array of symptoms parameters
		for (int i = 1; i < 6; i++) {
			if (symp[i - 1] != null) {
				values.put("symp_p" + i, symp[i - 1]);
			}
		}
		// add additional notes if any are
		if (notes != null) {
			values.put("notes", notes);
		}
		// Do request
		try {
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(response.toString());
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = getSaveRecord(context, date, sympId, symp, notes, id);
		}
		return checkResult;
	}

	/**
	 * Same flow over a date range; start and end are passed through as given and the payload is
	 * the stats field.
	 */
	public Response getReport(Context context, String start, String end) {
		Response resp = new Response();
		// Build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(COMMAND, "stats_report");
		values.put(TYPE, TYPE_VALUE);
		values.put("date_start", start);
		values.put("date_end", end);
		// Do request
		try {
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(getString(response, "stats"));
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = getReport(context, start, end);
		}
		return checkResult;
	}

	/**
	 * Same as getReport but returns the records field.
	 */
	public Response getReportsDetailed(Context context, String start, String end) {
		Response resp = new Response();
		// Build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(COMMAND, "list_records");
		values.put(TYPE, TYPE_VALUE);
		values.put("date_start", start);
		values.put("date_end", end);
		// Do request
		try {
			JSONObject response = Downloader.request(values, getHttpContext());
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(getString(response, "records"));
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = getReportsDetailed(context, start, end);
		}
		return checkResult;
	}

	/**
	 * A null or empty receipt or signature gives the error No values and returns at once, without
	 * contacting the server or checking auth.
	 */
	public Response getDownloadUpdatePayed(Context context, String signa,
			String json, String sku) {
		Response resp = new Response();
		Response checkResult;
		if ((json == null) || (json.length() == 0) || (signa == null)
				|| (signa.length() == 0)) {
			resp.setError("No values");
			checkResult = resp;
		} else {
			// The receipt is sent Base64-encoded from its bytes in the platform's default charset.
			String base64json = Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
			// Replace all end-of-lines, which have been introduced by Base64.
			base64json = base64json.replaceAll("\n", "");
			// Build http request values
			HashMap<String, String> values = new HashMap<String, String>();
			values.put(COMMAND, "update_purchase");
			values.put(TYPE, TYPE_VALUE);
			values.put("receipt", base64json);
			values.put("signature", signa);
			// Do request
			try {
				JSONObject response = Downloader.request(values,
						getHttpContext());
				String status = getString(response, "status");
				if (status.equalsIgnoreCase("ok")) {
					resp.setResponse(response.toString());
				} else {
					resp.setError(status);
				}
				String error = getString(response, "error");
				if (error.length() > 0) {
					resp.setError(error);
				}
			} catch (IOException e1) {
				resp.error = "No internet connection";
			}
			// if user is not authorised - we try to re-auth=and re-do request
			checkResult = checkAuth(context, resp);
			if (checkResult == null) {
				// The retry passes the original, unencoded json, so it is encoded again.
				checkResult = getDownloadUpdatePayed(context, signa, json, sku);
			}
		}
		return checkResult;
	}

	/**
	 * Unlike the others, this is a GET to the download URL carrying hash and an optional filename.
	 * The file is saved under the name sku inside the app's files directory, and the response is
	 * its absolute path. A null path becomes the error No file, which is not no auth, so checkAuth
	 * hands it back without a retry.
	 */
	public Response getDownloadUpdate(Context context, String hash,
			String fileName, String sku) {
		Response resp = new Response();
		// Build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("hash", hash);
		if (fileName != null) {
			values.put("filename", fileName);
		}
		// Do request
		try {
			String response = Downloader.requestDownload(values,
					getHttpContext(), ResourcesUtil.getFilesDir(context), sku);
			if (response == null) {
				resp.setError("No file");
			} else {
				resp.setResponse(response);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = getDownloadUpdate(context, hash, fileName, sku);
		}
		return checkResult;
	}

	/**
	 * Sends the push registration id together with mUserId and the device's ANDROID_ID. mUserId is
	 * still -1 if no login has succeeded in this process.
	 */
	public Response getGCMRegister(Context context, String regId) {
		Response resp = new Response();
		// Build http request values
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(COMMAND, "add_device_token");
		values.put("token", regId);
		values.put(TYPE, TYPE_VALUE);
		values.put("user_id", String.valueOf(mUserId));
		// Concatenating with an empty string turns a null ANDROID_ID into the text null rather
		// than a null value.
		values.put("device_id", ""
				+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		// Do request
		try {
			JSONObject response = Downloader.request(values, getHttpContext());
			Log.i("TAG","GCM reg resp: "+response);
			String status = getString(response, "status");
			if (status.equalsIgnoreCase("ok")) {
				resp.setResponse(response.toString());
			} else {
				resp.setError(status);
			}
			String error = getString(response, "error");
			if (error.length() > 0) {
				resp.setError(error);
			}
		} catch (IOException e1) {
			resp.error = "No internet connection";
		}
		// if user is not authorised - we try to re-auth=and re-do request
		Response checkResult = checkAuth(context, resp);
		if (checkResult == null) {
			checkResult = getGCMRegister(context, regId);
		}
		return checkResult;
	}

	/**
	 * Null-tolerant field reader used for every reply. A null reply gives an empty string, and
	 * optString gives an empty string for a missing key, so callers can compare the result and
	 * take its length without null checks.
	 */
	public static String getString(JSONObject response, String name) {
		String res = "";
		if (response == null) {
			return res;
		}
		res = response.optString(name);
		return res;
	}

	/**
	 * Returns the given resp unchanged when its error is not no auth (compared ignoring case).
	 * Returns null after a successful re-login, telling the caller to repeat its request. Returns
	 * the failed login Response when re-login fails. The saved credentials come from Prefs, with
	 * the login at index 0 and the password at index 1.
	 */
	private Response checkAuth(Context context, Response resp) {
		// If error is no auth - we should auth once more
		if (resp.error != null && resp.error.equalsIgnoreCase("no auth")) {
			Prefs prefs = new Prefs(context);
			String[] user = prefs.getUser();
			resp = login(user[0], user[1]);
			// Success is judged by a non-null response, which login sets only on an OK status.
			if (resp.response != null) {
				// auth is OK - set resp to null, so re-do request is started
				resp = null;
			}
		}
		return resp;
	}

	/**
	 * Holder for one call's outcome: response is the payload text and error the failure text.
	 * Controller also writes the fields directly. As a non-static inner class it can only be
	 * created through a Controller instance.
	 */
	public class Response {
		private String response;
		private String error;

		public Response() {
		}

		public Response(String response, String error) {
			this.response = response;
			this.error = error;
		}

		public String getResponse() {
			return response;
		}

		public void setResponse(String response) {
			this.response = response;
		}

		public String getError() {
			return error;
		}

		public void setError(String error) {
			this.error = error;
		}
	}

	/**
	 * Creates the cookie store and context together on first use. Reusing them means cookies set
	 * by any reply, such as login's, are sent with later POSTs.
	 */
	private HttpContext getHttpContext() {
		if (httpContext == null) {
			cookieStore = new BasicCookieStore();
			httpContext = new BasicHttpContext();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
		return httpContext;
	}
}
