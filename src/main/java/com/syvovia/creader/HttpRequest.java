/*
 * Performs one blocking HTTP request with the Apache client and returns the response body as text.
 * execute builds a fresh client with connect and read timeouts, sends the parameters, reads the
 * body, and then shuts the client's connections down. Protocol and IO errors are caught, so
 * callers get an empty string instead of an exception. Because it blocks, AccountTask calls it
 * from doInBackground.
 */
package com.syvovia.creader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpRequest {
	private HttpResponse response = null;
	private String url = null;
	private Map<String, String> params = new HashMap<String, String>();
	private HttpMethod method = null;

	public HttpRequest(String url, Map<String, String> params, HttpMethod method) {
		this.url = url;
		this.params = params;
		this.method = method;
	}

	public String execute() {
		BasicHttpParams httpParameters = new BasicHttpParams();
		// 60 * 1000 ms is 60 seconds, applied both to connecting and to waiting for data.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60 * 1000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		String resultString = "";

		try {
			if (method == HttpMethod.POST) {
				HttpPost httpPost = new HttpPost(url);
				if (httpPost != null) {
					httpPost.setEntity(new UrlEncodedFormEntity(toNameValuePairs(params)));
					response = httpclient.execute(httpPost);
				}
			} else if (method == HttpMethod.GET) {
				HttpGet httpGet = new HttpGet(url + buildQueryString(params));
				if (httpGet != null)
					response = httpclient.execute(httpGet);
			}

			// If neither method branch ran, response stays null and the result is the empty
			// string.
			resultString = response != null ? readStream(response.getEntity()
					.getContent()) : "";

		} catch (ClientProtocolException e) {
			
		} catch (IOException e) {
			
		} finally {
			// Runs after both success and failure, so each call releases its connections.
			httpclient.getConnectionManager().shutdown();
		}

		return resultString;
	}

	public String readStream(InputStream is) {
		// No charset is given, so the body is decoded with the platform default.
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String line = "";
		StringBuilder st = new StringBuilder();
		try {
			while ((line = br.readLine()) != null) {
				// Each line gets a newline appended, so a one-line body 00 comes back as 00 plus a
				// newline, which is why callers trim the result.
				st.append(line + "\n");
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return st.toString();
	}

	public List toNameValuePairs(Map params) {
		// Pair order follows the map's iteration order, which for a HashMap is not insertion
		// order.
		List parameters = new ArrayList(1);
		for (Object key : params.keySet()) {
			String value = (String) params.get(key);
			parameters.add(new BasicNameValuePair((String) key, value));
		}

		return parameters;
	}

	public String buildQueryString(Map params) {
		StringBuilder query = new StringBuilder("?");
		for (Object key : params.keySet()) {
			String value = (String) params.get(key);
			// A length of 1 means only the leading ? is present, so & goes before every pair
			// except the first; for example, a=1 and b=x y give ?a=1&b=x+y, in map order.
			if (query.length() > 1) {
				query.append("&");
			}
			// Keys are appended as given and only values pass through URLEncoder; an empty map
			// yields just ?.
			query.append((String) key).append("=")
					.append(URLEncoder.encode(value));
		}
		return query.toString();
	}
}
