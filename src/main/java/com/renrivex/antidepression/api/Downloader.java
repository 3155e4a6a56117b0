/*
 * Does the HTTP work for Controller: JSON POSTs to the API endpoint and GET downloads to a file. A
 * string map becomes a JSONObject and is posted as the body with the caller's HttpContext, so
 * cookies carry across calls. The reply body is read as UTF-8 and parsed back into a JSONObject,
 * or null when that fails. Downloads build a query-string URL from hash and filename, stream the
 * body into a file and return its absolute path, or null on any failure.
 */
package com.renrivex.antidepression.api;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class is main for communication with web. All HTTP request are done via that class
 */
public class Downloader {
	
	// The server address is a setting: the system property "antidepression.server" (for example
	// http://127.0.0.1:8080) replaces the default.
	private static final String SERVER = System.getProperty("antidepression.server", "https://www.wellbeing-api.example");
	/**
	 * Every JSON request is posted to this single endpoint.
	 */
	private static final String BASEURL = SERVER + "/app/api.php";
	// Url for downloading files. We put GET parameters inside Url
	private static final String DOWNLOADURL = SERVER + "/app/get_update.php?";
	
	/**
	 * Each map entry becomes a string member of the JSON body.
	 */
	public static JSONObject buildContent(HashMap<String, String> values) throws JSONException {
		// Building content in JSON for POST requests
		JSONObject object = new JSONObject(values);
		return object;
	}
	
	public static String requestDownload(HashMap<String, String> values, HttpContext httpContext, File filePath, String fileOut) throws IOException {
		// Download the file described by the given parameters
		String holder = buildDownloadUrl(values);
		return requestDownload(holder, httpContext, filePath, fileOut);
	}
	
	/**
	 * Appends hash, then filename, as query parameters; e.g. hash ab and filename f.zip give
	 * DOWNLOADURL followed by hash=ab&filename=f.zip.
	 */
	private static String buildDownloadUrl(HashMap<String, String> values) {
		// build url from giving parameters

		StringBuilder sb = new StringBuilder();
		sb.append(DOWNLOADURL);
		if (values.containsKey("hash")) {
			sb.append("hash=").append(values.get("hash"));
		}
		if (values.containsKey("filename")) {
			sb.append("&filename=").append(values.get("filename"));
		}
		return sb.toString();
	}

	/**
	 * Returns null if building the body fails; I/O errors from the POST propagate to the caller.
	 */
	public static JSONObject request(HashMap<String, String> values, HttpContext httpContext)
			throws IOException {
		// do POST request to the API URL
		JSONObject holder = null;
		try {
			holder = buildContent(values);
			return request(holder, httpContext);
		} catch (JSONException e) {
		}
		return holder;
		
	}
	
	/**
	 * Never throws. Returns null on a status other than 200, a short download, an unknown host or
	 * any other exception.
	 */
	private static String requestDownload(String url, HttpContext httpContext, File dir, String fileOut) {
		// Low-level method to download file
		if (!dir.exists()) {
			// Creates the target directory, including parents, when it is not there yet.
			dir.mkdirs();
		}
		File outputFile = new File(dir, fileOut);
		String s = null;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url)
					.openConnection();
			c.setRequestMethod("GET");
			c.connect();

			Integer responseCode = c.getResponseCode();
			if (responseCode.intValue() == HttpURLConnection.HTTP_OK) {
				// getContentLength gives -1 when the server sends no length, which lets the
				// short-download check below pass.
				int fileLength = c.getContentLength();
				if ((outputFile.exists()) && (outputFile.isFile())) {
					// An old file with the same name is removed before writing.
					outputFile.delete();
				}
				InputStream input = new BufferedInputStream(c.getInputStream());
				OutputStream output = new FileOutputStream(outputFile);

				byte[] data = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
				// A body shorter than the announced length, e.g. 4096 of 5000 bytes, counts as
				// failed and returns null.
				if (total < fileLength) {
					c.disconnect();
					return null;
				}
			} else {
				c.disconnect();
				return null;
			}
			if (c != null) {
				c.disconnect();
			}
		} catch (UnknownHostException e) {
			return s;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// Reached only after a complete download with status 200.
		s = outputFile.getAbsolutePath();

		return s;
	}
	
	public static JSONObject request(JSONObject holder, HttpContext httpContext)
			throws IOException {
		JSONObject result = null;
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpPost httpost = new HttpPost(BASEURL);

			// Only the auth command gets a 10-second connect timeout; other commands use the
			// client's defaults.
			if (holder != null && holder.optString("command").equals("auth")) {
				int timeoutConnection = 10000;
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
						timeoutConnection);
			}
			
			StringEntity se = new StringEntity(holder.toString());

			httpost.setEntity(se);

			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");

			// Passing the shared context makes the client send cookies from its cookie store and
			// store new ones there.
			HttpResponse response = httpclient.execute(httpost, httpContext);
			if (response != null) {
				HttpEntity entity = response.getEntity();

				result = parseResponse(entity);
			}
		} catch (MalformedURLException | JSONException e) {
		}
		// null when there is no reply or when parsing fails. MalformedURLException and
		// JSONException are swallowed here, while other IOExceptions from execute reach the
		// caller.
		return result;
	}
	
	/**
	 * Read failures are printed and give null. A body that is not a JSON object throws
	 * JSONException, which request catches.
	 */
	private static JSONObject parseResponse(HttpEntity entity) throws JSONException {
		// method for parsing response to JSON
		JSONObject loaded = null;
		try {
			InputStream stream = entity.getContent();
			loaded = new JSONObject(convertStreamToString(stream));
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return loaded;
	}
	
	/**
	 * Joins lines without separators, which drops newlines but keeps JSON valid. The stream is
	 * closed whether or not reading succeeds.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
}
