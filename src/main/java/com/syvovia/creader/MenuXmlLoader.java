/*
 * Background task that fetches the category menu XML with an HTTP GET, has MainActivity parse it,
 * then puts the parsed categories into the drawer list. loadMenuXml runs off the UI thread and
 * returns "Executed" only after both the download and the parse succeed. onMenuLoaded then runs on
 * the UI thread, switches the activity to server categories and selects position 1. On an I/O or
 * parse failure it returns an empty string and the list is left as it was.
 */
package com.syvovia.creader;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParserException;

public class MenuXmlLoader extends AsyncTask {
	final MainActivity activity;
	String payload = "";
	String fallbackText = "";

	public MenuXmlLoader(MainActivity context) {
		activity = context;
	}

	protected String loadMenuXml(String... params) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet("http://bookshelf.example/xml/ebooksubkatmenu.php?kodereseller=RI&os=android");
        String result = "";
        String xml = "";
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            InputStream instream = entity.getContent();

            BufferedReader reader = new BufferedReader(
                new InputStreamReader(instream));
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            instream.close();
            xml = sb.toString();

            // Parsing runs on the background thread, so the activity's category arrays are filled
            // before onMenuLoaded reads them.
            activity.parseMenuXml(xml);

            return "Executed";
        } catch (IOException e) {
            // an empty result marks the failure
        } catch (XmlPullParserException e) {

        } finally {
            // Runs on success and failure alike and releases the client's connections.
            httpclient.getConnectionManager().shutdown();
        }
        return result;
    }
    
    protected void onMenuLoaded(String result) {
        if (result.equals("Executed")) {
        	// categoryMode 1 makes other code, such as the search dialog, use categoryCodes rather
        	// than localCategoryCodes.
        	activity.categoryMode = 1;
    		CategoryAdapter adapter = new CategoryAdapter(activity, activity.categoryCodes, activity.categoryNames);
    		activity.categoryList.setAdapter(adapter);
    		activity.selectCategory(1);
        }
    }
	
	/**
	 * Empty hook that onProgressUpdate forwards to.
	 */
	protected void publishStatus(Void... values) {

	}

	@Override
	protected Object doInBackground(Object... params) {
		return loadMenuXml((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onMenuLoaded((String) result);
	}

	@Override
	protected void onPreExecute() {

	}
	
	@Override
	protected void onProgressUpdate(Object[] values) {
		publishStatus((Void[]) values);
	}

}
