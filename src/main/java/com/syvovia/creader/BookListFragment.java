/*
 * Shows a web-store book list inside a WebView. It fetches an XML list over HTTP and turns each
 * book into a cell of an HTML grid whose column count follows the screen width. More pages load
 * when the user scrolls to the bottom. Cover images are filled in by page script calls cim(id,
 * url): these are written inline for a first page and queued in scriptQueue for appended pages.
 * Book detail XML becomes a separate HTML block, and the fields it reads are kept on the fragment.
 * onCreateView must run first, since it sets context, which the database, display, notification
 * and network code need.
 */
package com.syvovia.creader;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookListFragment extends Fragment implements ViewActionListener{
    MyWebView contentView;
    Context context;
    /**
     * Search and menu state shared with the background tasks. menuName and encodedSearch hold
     * URL-encoded text, but buildDetailHtml overwrites encodedSearch with a decoded title and
     * fills the detail fields from the detail XML.
     */
    String searchText = "", menuName = "", encodedSearch = "",
    		price = "", bookCode = "", authors = "", publisher = "", 
    		description = "", category = "", subcategory = "", imageFile = "", imageUrl = "",
    		status = "";
    AlertDialog dialog;
    String detailUrl = "";
    /**
     * Set to 1 while a search result is shown, so handleBackKey can restore htmlContent and set it
     * back to 0.
     */
    int searchMode = 0;
    String htmlContent = "";
    
    /**
     * loading, currentPage and totalPages decide in onScrolledToBottom whether another page is
     * requested.
     */
    int loading = 0, bookCount = 0, currentPage = 1, columns = 1, rowsPerPage = 10;
    MyWebView detailWebView;
    /**
     * pageSize is computed at construction from columns 1 and rowsPerPage 10, so it is 10 until
     * computeColumns recomputes it.
     */
    int totalPages = 0, pageSize = columns * rowsPerPage, itemCount = 0;
    /**
     * Collects cim calls for pages built with type 1. Each is prefixed with javascript: and ended
     * by the marker xxx; nothing here clears it.
     */
    String scriptQueue = "";
    
    /**
     * Never reset, so element ids stay distinct across every page appended to the same WebView. It
     * advances on every text event, including whitespace-only ones, so ids are not consecutive.
     */
    int imageId = 1;
    
    /**
     * True for anything Double.parseDouble accepts, such as "12.5" or "1e3". A null argument makes
     * parseDouble throw NullPointerException, which this catch does not handle.
     */
    public static boolean isNumeric(String str)
    {
      try
      {
        Double.parseDouble(str);
      }
      catch(NumberFormatException nfe)
      {
        return false;
      }
      return true;
    }
    
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
    	String basePath = base.getCanonicalPath();
    	// The trailing separator stops a sibling such as /data/books2/x from matching the base
    	// /data/books.
    	if(!basePath.endsWith(File.separator))
    		basePath = basePath + File.separator;
    	return target.getCanonicalPath().startsWith(basePath);
    }
    
    /**
     * Extracts each entry of filePath + fileName into filePath, overwriting existing files. It
     * returns false if any IOException occurs.
     */
    static boolean unzip(String filePath, String fileName) {
    	String entryName = "";
    	boolean unzipped = true;
    	
    	// The path is built by plain concatenation, so filePath must end with a separator.
    	File zip = new File(filePath + fileName), entryFile;
    	
    	try{
    		File baseDir = zip.getAbsoluteFile().getParentFile();
    		FileInputStream fs = new FileInputStream(filePath + fileName);
    		ZipInputStream zs = new ZipInputStream(new BufferedInputStream(fs));
    		
    		ZipEntry entry;
    		
    		byte[] buffer = new byte[1024];
    		int len;
    		
    		while((entry = zs.getNextEntry()) != null) {
    			entryName = entry.getName();
    			entryFile = new File(filePath + entryName);
    			
    			// Entries whose resolved path falls outside the folder holding the zip are skipped
    			// without being written.
    			if(baseDir != null && !isInsideFolder(baseDir, entryFile)) {
    				zs.closeEntry();
    				continue;
    			}
    			
    			if(entryFile.exists())
    				entryFile.delete();
    		    FileOutputStream os = new FileOutputStream(filePath + entryName);
    		    // Copies the current entry in 1024-byte chunks; read returns -1 at the end of that
    		    // entry, not of the archive.
    		    while ( (len = zs.read(buffer)) != -1 )
    		        os.write(buffer, 0, len);
    		    os.close();
    		    zs.closeEntry();
    		}
    		zs.close();
    		
    		// The archive is deleted only after every entry has been processed. An IOException
    		// skips this, so the zip stays on disk and the method returns false.
    		zip.delete();
    	}catch(IOException e){
    		unzipped = false;
    	}
    	return unzipped;
    }
    
    /** Server text for a double-quoted script string in a single-quoted attribute; a page that loadmore adds (type 1) sits in one more script string. */
    static String escapeForPage(String text, int type) {
    	// Example: a"b becomes a\"b, then htmlEncode turns the quote into &quot;, giving
    	// a\&quot;b; type 1 doubles the backslash to a\\&quot;b.
    	String escaped = TextUtils.htmlEncode(text.replace("\\", "\\\\").replace("\"", "\\\""));
    	return type == 0 ? escaped : escaped.replace("\\", "\\\\");
    }
    
    /**
     * Pull-parses the list XML and emits one grid cell per book, row by row, in the fragment's
     * current column count. type 0 writes cim calls inline; type 1 uses the extra-escaped form and
     * queues the calls in scriptQueue. It also reads the local ebook database to label books
     * already stored.
     */
    public String buildGridHtml(String xmlContent, int type) throws IOException, XmlPullParserException {
    	// Integer division: with 3 columns each cell gets "33%".
    	String width = String.valueOf(100 / columns) + "%",
    			imageURL = "", imageFILE = "", price = "", ebookId = "";
    	StringBuilder output = new StringBuilder();
    	int found = 0;
    	
    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		
		xpp.setInput(new StringReader ( xmlContent ));
		
		int eventType = xpp.getEventType();
		
		String currentTag = "";
		
		// this is the 'parsing' part
		String bookName = "";
		
		int col = 1;
		while (eventType != XmlPullParser.END_DOCUMENT) {
		 if(eventType == XmlPullParser.START_DOCUMENT) {
			 System.out.println("Start document");
		 } else if(eventType == XmlPullParser.START_TAG) {
		    currentTag = xpp.getName();
		 } else if(eventType == XmlPullParser.END_TAG) {
		    System.out.println("End tag "+xpp.getName());
		 } else if(eventType == XmlPullParser.TEXT) {
			if(! xpp.getText().replaceAll("\\s", "").equals("")){
				// Seeing any idebook value marks the result as non-empty, so the not-found message
				// is skipped.
				if(currentTag.equals("idebook")){
	        		ebookId = xpp.getText();
	        		found = 1;
	        	}else{
	        		if(currentTag.equals("ebook_code")){
	        			xpp.getText();
	        		}else if(currentTag.equals("title")){
	        			// Titles arrive URL-encoded; decoding happens before escaping, so the
	        			// escapes apply to the real text.
	        			bookName = escapeForPage(URLDecoder.decode(xpp.getText(), "utf-8"), type);
	        		}else 
	        		if(currentTag.equals("authors")){
	        			xpp.getText();
	        		}else 
	        		if(currentTag.equals("publisher")){
	        			xpp.getText();
	        		}else
	        		if(currentTag.equals("category")){
	        			xpp.getText();
	        		}else
	        		if(currentTag.equals("imageURL")){
	        			imageURL = xpp.getText();
	        		}else
	        		if(currentTag.equals("imageFILE")){
	        			imageFILE = xpp.getText();
	        		}else
	            	if(currentTag.equals("price")) {
	            		if(xpp.getText().equals("0"))
	            			price = "Free";
	            		else
	            			price = "Rp " + MainActivity.formatPrice(xpp.getText()) + ",-";
	            		
	            		String tplPrice = "";
	            		// A database handle is opened and closed for each book. A stored book
	            		// shows its status label, not its price, and the sync menu shows no tag at
	            		// all.
	            		EbookDao ebookDao = new EbookDao(context);
	            		ebookDao.open();
	            		Ebook ebook = ebookDao.findByEbookId(ebookId);
	            		
	            		if(ebook == null){
	            			if(!menuName.toLowerCase().equals("sync"))
	                			tplPrice = "<div style='background-image:url(tagprice.png);background-repeat:no-repeat;background-size:100% 100%;float:right;font-size:75%;padding:10%;margin-top:-25%;z-index:100;position:relative;'>" + price + "</div>";
	            		}else{
	            			if(!menuName.toLowerCase().equals("sync")){
	            				if(ebook.getStatus().equals("10"))
		                			tplPrice = "<div style='background-image:url(tagprice.png);background-repeat:no-repeat;background-size:100% 100%;float:right;font-size:75%;padding:10%;margin-top:-25%;z-index:100;position:relative;'>On Progress</div>";					
		                		else if(ebook.getStatus().equals("11"))
		                			tplPrice = "<div style='background-image:url(tagprice.png);background-repeat:no-repeat;background-size:100% 100%;float:right;font-size:75%;padding:10%;margin-top:-25%;z-index:100;position:relative;'>Read</div>";
		                		else if(ebook.getStatus().equals("12"))
		                			tplPrice = "<div style='background-image:url(tagprice.png);background-repeat:no-repeat;background-size:100% 100%;float:right;font-size:75%;padding:10%;margin-top:-25%;z-index:100;position:relative;'>ReDownload</div>";
	            			}
	            		}
	            		ebookDao.close();
	            		// The raw id was needed for the lookup; only the cell markup gets the
	            		// escaped form.
	            		ebookId = escapeForPage(ebookId, type);
		                
		                // col is the next position, from 1 to columns. Position 1 opens a row
		                // table and position columns closes it. With 3 columns, books go to
		                // positions 1, 2, 3, then 1 again.
		                if(col == 1){
		                	if(type == 0)
		                		output.append("<table border='0' width='100%'><tr><td width='" + width + "'><table width='100%'><tr><td align='center'><img src='coverdefult_rmpi.gif' style='z-index: -1;' width='100%' id='" + String.valueOf(imageId) + "' onclick='javascript:alert(\"detail;;" + bookName + ";;" + ebookId + ";;\");'/><script>cim('" + String.valueOf(imageId) + "','" + imageURL + "/big_" + imageFILE + "');</script>" + tplPrice + "</td></tr><tr bgcolor='#ccc'><td align='center'></td></tr></table></td>");
		                	else
		                		output.append("<table border='0' width='100%'><tr><td width='" + width + "'><table width='100%'><tr><td align='center'><img src='coverdefult_rmpi.gif' style='z-index: -1;' width='100%' id='" + String.valueOf(imageId) + "' onclick='javascript:alert(\\\"detail;;" + bookName + ";;" + ebookId + ";;\\\");'/>" + tplPrice + "</td></tr><tr bgcolor='#ccc'><td align='center'></td></tr></table></td>");
		                	
		                	if(type != 0)
		                		scriptQueue += "javascript:cim('" + String.valueOf(imageId) + "','" + imageURL + "/big_" + imageFILE + "');xxx";
		                	col += 1;
		                }else{
		                	if(col == columns){
		                		if(type == 0)
			                		output.append("<td width='" + width + "'><table width='100%'><tr><td align='center'><img src='coverdefult_rmpi.gif' style='z-index: -1;' width='100%' id='" + String.valueOf(imageId) + "' onclick='javascript:alert(\"detail;;" + bookName + ";;" + ebookId + ";;\");'/><script>cim('" + String.valueOf(imageId) + "','" + imageURL + "/big_" + imageFILE + "');</script>" + tplPrice + "</td></tr><tr bgcolor='#ccc'><td align='center'></td></tr></table></td></tr></table>");
			                	else
			                		output.append("<td width='" + width + "'><table width='100%'><tr><td align='center'><img src='coverdefult_rmpi.gif' style='z-index: -1;' width='100%' id='" + String.valueOf(imageId) + "' onclick='javascript:alert(\\\"detail;;" + bookName + ";;" + ebookId + ";;\\\");'/>" + tplPrice + "</td></tr><tr bgcolor='#ccc'><td align='center'></td></tr></table></td></tr></table>");
			                	
			                	if(type != 0)
			                		scriptQueue += "javascript:cim('" + String.valueOf(imageId) + "','" + imageURL + "/big_" + imageFILE + "');xxx";
			                	col = 1;
		                	}else{
		                		if(type == 0)
			                		output.append("<td width='" + width + "'><table width='100%'><tr><td align='center'><img src='coverdefult_rmpi.gif' style='z-index: -1;' width='100%' id='" + String.valueOf(imageId) + "' onclick='javascript:alert(\"detail;;" + bookName + ";;" + ebookId + ";;\");'/><script>cim('" + String.valueOf(imageId) + "','" + imageURL + "/big_" + imageFILE + "');</script>" + tplPrice + "</td></tr><tr bgcolor='#ccc'><td align='center'></td></tr></table></td>");
			                	else
			                		output.append("<td width='" + width + "'><table width='100%'><tr><td align='center'><img src='coverdefult_rmpi.gif' style='z-index: -1;' width='100%' id='" + String.valueOf(imageId) + "' onclick='javascript:alert(\\\"detail;;" + bookName + ";;" + ebookId + ";;\\\");'/>" + tplPrice + "</td></tr><tr bgcolor='#ccc'><td align='center'></td></tr></table></td>");
			                	
			                	if(type != 0)
			                		scriptQueue += "javascript:cim('" + String.valueOf(imageId) + "','" + imageURL + "/big_" + imageFILE + "');xxx";
			                	col += 1;
		                	}
		                }
		                
	        		}else if(currentTag.equals("status")){
	        			xpp.getText();
	        		}else if(currentTag.equals("serviceid")){
	        			xpp.getText();
	            	}
	        	}	
			}
			// Clearing the tag after each text event keeps later text, such as whitespace after an
			// end tag, from being read as that element's value.
			currentTag = "";
			imageId += 1;
		} 
		eventType = xpp.next();
		}
		// pad the last row with empty cells
		if(col == columns || col > 1){
			for( ; col != 1; ){
				if(col == columns){
                	output.append("<td width='" + width + "'><table width='100%'><tr><td align='center'></td></tr><tr><td align='center'></td></tr></table></td>");
                	col = 1;
                }else{
                	output.append("<td width='" + width + "'><table width='100%'><tr><td align='center'></td></tr><tr><td align='center'></td></tr></table></td>");
                	col += 1;
                }
			}
			output.append("</tr></table>");
		}
		// With no book found, the message quotes searchText when a search term is set.
		if(found == 0){
    		if(searchText.trim().equals(""))
    			output.append("<h1><i>Not found.</i></h1>");
    		else
    			output.append("<h1><i>\"" + searchText + "\"</i> Not Found</h1>");
    	}
		
		return output.toString();
    }
    
    /**
     * Requests the list or sync XML and returns grid HTML for the WebView. Every failure,
     * including a response not starting with <rmpi>, returns the same connection-failure markup.
     */
    public String fetchBookList(String categoryCode, String searchParam, String firstRow, String rowCount, String type){
    	String urlString = "";
    	
    	HttpClient httpclient = new DefaultHttpClient();
        
        // Prepare a request object
        if(menuName.toLowerCase().equals("sync")){
        	urlString = "http://ebookstore.example/xml/ebooksync.php?kodereseller=RI&os=android&username=" + MainActivity.getUsername() + "&deviceid=" + MainActivity.deviceId;
        }else{
        	urlString = "http://ebookstore.example/xml/ebooklist.php?kodereseller=RI&os=android&subkat=" + categoryCode.toLowerCase() + "&judul=" + searchParam + "&page=" + firstRow + "&lmt=" + rowCount;
        }
        
        
        HttpGet httpget = new HttpGet(urlString); 
        
        // Execute the request
        HttpResponse response;
        String output = "";
        
        try {
           	response = httpclient.execute(httpget);	
           	HttpEntity entity = response.getEntity();
            	
           	InputStream instream = entity.getContent();
            		
           	BufferedReader r = new BufferedReader(new InputStreamReader(instream));
           	StringBuilder total = new StringBuilder();
           	String line;
           	// Lines are joined without line breaks, which is enough for the XML parser.
           	while ((line = r.readLine()) != null)
           		total.append(line);

            instream.close();

            output = total.toString(); 
           		
            if(!output.isEmpty() && output.startsWith("<rmpi>")) {
            	if(output.equals("")){
            		return "<br><img src='states_warning.png'><br><p style='color:#9d9d9d;'>A connection failure occurred</p>";
            	}else{
            		// type must be a decimal integer; a NumberFormatException from parseInt is not
            		// caught here.
            		return buildGridHtml(output, Integer.parseInt(type));
            	}
            }else{
            	return "<br><img src='states_warning.png'><br><p style='color:#9d9d9d;'>A connection failure occurred</p>";
            }
        }
        catch(IOException e){
       		return "<br><img src='states_warning.png'><br><p style='color:#9d9d9d;'>A connection failure occurred</p>";
        }catch (XmlPullParserException e) {
			return "<br><img src='states_warning.png'><br><p style='color:#9d9d9d;'>A connection failure occurred</p>";
		}finally {
			// The client is created per call and shut down on every exit path.
			httpclient.getConnectionManager().shutdown();
		}
    }
    
    /**
     * Chooses the column count from the display width in pixels. Example: a width of 720 gives 5
     * columns and pageSize 50.
     */
    public void computeColumns(){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	            								
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	            		
	    if(width >= 1024)
	    	columns = 6;
	    else if(width >= 600 && width < 1024)
	    	columns = 5;
	    else if(width >= 480 && width < 600)
	    	columns = 4;
	    else if(width >= 320 && width < 480)
	    	columns = 3;
	    else
	    	columns = 2;
	            		
	    pageSize = columns * rowsPerPage;
	}
    
    /**
     * Starts a search in the given category. Entering search mode lets the back key return to the
     * stored list.
     */
    public void startSearch(int position, String categoryCode, String searchTitle){
    	searchMode = 1;
		searchText = searchTitle;
		
		try {
			menuName = URLEncoder.encode(categoryCode, "utf-8");
			encodedSearch = URLEncoder.encode(searchTitle, "utf-8");
			getActivity().setTitle(categoryCode);
		} catch (UnsupportedEncodingException e1) {}
		// The request runs on StoreSyncTask with the freshly encoded menu and search text.
		new StoreSyncTask(BookListFragment.this).execute(new String[]{menuName, encodedSearch, "", "", "", ""});
    }
    
    /**
     * Posts a notification that opens Lib with the book code. Mode 0 posts it; mode 1 cancels the
     * same id first and posts one that disappears when tapped; other modes post nothing.
     */
    public void showNotification(int id, String title, String text, int mode, String kodebuku){
    	NotificationManager notificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        Intent intent = new Intent(context, Lib.class);
        intent.putExtra("kodebuku", kodebuku);
        // Using the notification id as the request code keeps one pending intent per id, whose
        // extras FLAG_UPDATE_CURRENT replaces.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);	
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	                
        if(mode == 0){
        	notification = new Notification.Builder(context)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.icon)
            .setContentIntent(pendingIntent)
            .setSound(soundUri).getNotification();	        	
            notificationManager.notify(id, notification);
        }else if(mode == 1){
        	notificationManager.cancel(id);
        	notification = new Notification.Builder(context)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.icon)
            .setContentIntent(pendingIntent)
        	.setAutoCancel(true)
            .setSound(soundUri).getNotification();	        	
            notificationManager.notify(id, notification);	
        }
    }

    @Override
    public void onScrolledToBottom(View view) {
    	// Requests the next page only when no load is running and the last page has not been
    	// reached. Example: pageSize 50 on page 2 asks for rows starting at 101.
    	if(loading == 0)
        	if(currentPage != totalPages)
        		new LoadPageTask(BookListFragment.this).execute(new String[]{menuName, URLEncoder.encode(searchText), "1", String.valueOf(((pageSize) * currentPage) + 1), String.valueOf(pageSize), "1"});
    }
    
    /**
     * JavaScript must be on, because the cells load covers through cim and report taps through
     * alert calls.
     */
    public void configureWebView(MyWebView webView){
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }
    
    /**
     * Downloads a book on a new thread, passing it an ongoing progress notification and a pending
     * intent that opens Lib for this book.
     */
    public void startDownload(String urlDownload, int idBuku, String namaBuku){
    	Intent iResult = new Intent(context, Lib.class);
		iResult.putExtra("kodebuku", String.valueOf(idBuku));
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, idBuku, iResult, PendingIntent.FLAG_UPDATE_CURRENT);	
		                    
		NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(namaBuku)
		.setContentText("Download in progress")
		.setOngoing(true)
		.setSmallIcon(R.drawable.icon);                  
		            
		// Example: a book named My Book is saved as My+Book.aeb.
		String fileName = URLEncoder.encode(namaBuku) + ".aeb";
		new Thread(new FileDownloadRunnable(this, urlDownload, fileName, mBuilder, notificationManager, idBuku, mPendingIntent, namaBuku)).start();
    }
    
    public void requestDownload(String url, MyWebView webView){
    	// The web view is kept on the fragment so it can be reached after the ContentFetchTask
    	// started below finishes.
    	detailWebView = webView;
    			
		new ContentFetchTask(BookListFragment.this).execute(new String[]{url});
    }

    /**
     * Consumes only the back key while a search is shown; any other case returns false so the
     * caller handles the key.
     */
    public boolean handleBackKey(int keyCode){
    	boolean res = false;
    	switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	if(searchMode == 1){
        		searchMode = 0;
        		contentView.loadDataWithBaseURL("file:///android_asset/images/", htmlContent, "text/html", "utf-8", null);
        		res = true;
        	}
        }
    	
    	return res;
    }
    
    /**
     * Pull-parses one book's detail XML, copying its values into the fragment's fields. The HTML
     * is written only when a preview element is read, so the other elements must come before it.
     */
    public String buildDetailHtml(String xmlContent) throws IOException, XmlPullParserException {
    	String priceText = "", thumbnailURL = "", thumbnailFile = "";
		StringBuilder output = new StringBuilder();
		String tempAuthors = "", tempPublisher = "", tempCategory = "", tempSubcategory = "", tempDescription = "";
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		
		xpp.setInput(new StringReader ( xmlContent ));
		
		int eventType = xpp.getEventType();
		
		String currentTag = "";
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			 if(eventType == XmlPullParser.START_DOCUMENT) {
			 } else if(eventType == XmlPullParser.START_TAG) {
			    currentTag = xpp.getName();
			 } else if(eventType == XmlPullParser.END_TAG) {
			 } else if(eventType == XmlPullParser.TEXT) {
				if(! xpp.getText().replaceAll("\\s", "").equals("")){
					if(currentTag.equals("authors")) {
						tempAuthors = xpp.getText(); authors = tempAuthors;
					} else if(currentTag.equals("title"))
						encodedSearch = URLDecoder.decode(xpp.getText());
					else if(currentTag.equals("publisher")) {
						tempPublisher = xpp.getText(); publisher = tempPublisher;
					} else if(currentTag.equals("description")) {
						tempDescription = xpp.getText(); description = tempDescription;
					} else if(currentTag.equals("category")) {
						tempCategory = xpp.getText(); category = tempCategory;
					} else if(currentTag.equals("subcategory")) {
						tempSubcategory = xpp.getText(); subcategory = tempSubcategory;
					} else if(currentTag.equals("imageURL")) {
						thumbnailURL = xpp.getText(); imageUrl = thumbnailURL;
					} else if(currentTag.equals("imageFILE")) {
						thumbnailFile = xpp.getText(); imageFile = thumbnailFile;
					} else if(currentTag.equals("price")) {
						price = xpp.getText();
						if(xpp.getText().equals("0"))
							priceText = "Free";
						else
							priceText = "Rp " + MainActivity.formatPrice(xpp.getText()) + ",-";
					}else if(currentTag.equals("status"))
						status = xpp.getText();
					else if(currentTag.equals("preview")) {
						String preview = xpp.getText();
						String previewHtml = "";		
		
						// "00" shows a notice, "01" a preview button; any other value leaves the
						// preview area empty.
						if(preview.equals("00"))
							previewHtml = "<p style='color:red;font-size:50%;font-weight: border;'>Preview currently not available.</p>";
						else if(preview.equals("01"))
							previewHtml = "<input type='button' value='Preview' onclick='javascript:alert(\"PREVIEW;" + escapeForPage(bookCode, 0) + ";\");'/>";	
						
						output.append("<table width='100%'>" +
						"<tr><td width='25%' style='vertical-align:top;' align='center'><img src='coverdefult_rmpi.gif' width='100%' id='1'/></td>" +
						"<td style='vertical-align:top;padding-left:5px;padding-top:5px;' align='left' width='100%'><span style='font-weight: border;color:#ff0000; font-size:75%;'>Author:</span><br><span style='font-size:75%;'>" + TextUtils.htmlEncode(tempAuthors.replaceAll(";", ", ")) + "</span>" +
						"<br><br><span style='font-weight: border;color:#ff0000; font-size:75%;'>Publisher:</span><br><span style='font-size:75%;'>" + TextUtils.htmlEncode(tempPublisher.toUpperCase()) + "</span>" +
						"<br><br><span style='font-weight: border;color:#ff0000; font-size:75%;'>Category:</span><br><span style='font-size:75%;'>" + TextUtils.htmlEncode(tempCategory.toUpperCase() + " - " + tempSubcategory.replaceAll(";", ", ")) + "</span>" +
						"<br><p style='font-size:125%;font-weight: border;color:#ff0000;'>" + priceText + "</p><span>" + previewHtml + "</span></td>" +
						"</tr></table>" + 
						"<br><div style='font-weight: border;color:green;' align='left'>Description :</div><div style='text-align: justify; text-size:75%;'>" + 
						TextUtils.htmlEncode(URLDecoder.decode(tempDescription,"UTF-8")) + "</div>" + 
						"<script>cim('1','" + thumbnailURL + "/big_" + thumbnailFile + "');</script>");
					}
				}
				currentTag = "";
			} 
			eventType = xpp.next();
		}
		
		return output.toString();
    }
    
    public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		// No active network gives null, which counts as offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
    
    /**
     * Returns the file's lines joined without line breaks. A read error is swallowed and yields
     * what was read so far, or an empty string.
     */
    public static String readFile(String filePath){
		StringBuilder text = new StringBuilder();
		File file = new File(filePath);
		
		try {
		    BufferedReader br = new BufferedReader(new FileReader(file));
		    String line;

		    while ((line = br.readLine()) != null)
		        text.append(line);
		    
		    br.close();
		}
		catch (IOException e) {}
		
		return text.toString();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	// Saved first, because computeColumns and the tasks started below depend on it.
    	context = inflater.getContext();

    	View rootView = inflater.inflate(
            R.layout.fragment_webview, container, false);
        getArguments().getInt("planet_number");
        
        searchText = getArguments().getString("searchtext");
        try {
        	// The menu name is stored URL-encoded; it is decoded again below for the activity
        	// title.
        	menuName = URLEncoder.encode(getArguments().getString("nama_menu"), "UTF-8");
			encodedSearch = URLEncoder.encode(getArguments().getString("searchtext"), "UTF-8");
		} catch (UnsupportedEncodingException e1) {}
        
		contentView = rootView.findViewById(R.id.imageContent);
		contentView.setViewListener(this, 50);
		contentView.setWebViewClient(new FragmentWebViewClient(this));
        contentView.setWebChromeClient(new StoreChromeClient(BookListFragment.this));
        configureWebView(contentView);
        // Column count and pageSize are set before the first load starts.
        computeColumns();
        
        new StoreSyncTask(BookListFragment.this).execute(new String[]{menuName, encodedSearch, "", "", "", ""});         
            	
        try {
			getActivity().setTitle(URLDecoder.decode(menuName, "utf-8"));
		} catch (UnsupportedEncodingException e1) {}
        
        return rootView;
    }
}
