/*
 * Runs the store's main screen: a category drawer, a menu drawer, a flipping banner, and a
 * BookListFragment tagged "fr" in the content frame. Start-up shows local category codes. isReady
 * checks the network, and onReady starts MenuXmlLoader, whose XML parseMenuXml turns into server
 * category codes and names. retry opens a local category if no store is showing and posts
 * MenuStateRunnable again after 10 seconds. Static fields share the device id, the session and the
 * search text with the other screens.
 */
package com.syvovia.creader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

// The store: category drawer, menu drawer, banner and the book grid fragment.
public class MainActivity extends Activity {
    /**
     * These are static so other screens can read them without a reference to this activity. Lib
     * reads deviceId, LoginScreen takes session, and showStore resets searchQuery.
     */
    static String deviceId = "", storagePath = "", searchQuery = "";
    static int screenHeight;
    /**
     * Set again in each onCreate, so it refers to the view of the most recently created activity.
     */
    static View loadingView;
    static Session session;

    Context context;
    DrawerLayout drawerLayout;
    ListView categoryList, menuList;
    View mainPanel;
    CharSequence title = "";
    ViewFlipper bannerFlipper;
    String alertTitle = "";
    /**
     * A value of 1 makes selectCategory use the server's categoryCodes; any other value uses the
     * local codes.
     */
    int categoryMode = 0;
    /**
     * categoryCodes and categoryNames start empty and are replaced only by a successful
     * parseMenuXml; localCategoryCodes comes from resources in onCreate.
     */
    String[] categoryCodes = {}, categoryNames = {}, localCategoryCodes;
    DrawerToggleListener drawerToggle;
    /**
     * Created along with the activity on the UI thread, so MenuStateRunnable and its delayed
     * retries run on that thread.
     */
    final Handler handler = new Handler();

    /** The logged-in user's name, "" when logged out. */
    public static String getUsername() {
        return session.getUsername();
    }

    /** "25000" -> "25.000". */
    public static String formatPrice(String price) {
        // price is trimmed and must parse as a long, so " 25000 " works but "25.000" or "" throws
        // NumberFormatException. The pattern groups by three, so 1234567 becomes "1.234.567".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        return new DecimalFormat("#,###", symbols).format(Long.parseLong(price.trim()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        mainPanel = findViewById(R.id.main_panel);
        loadingView = findViewById(R.id.loading);
        bannerFlipper = findViewById(R.id.banner);
        // Touches on the banner go through a gesture detector to FlingGestureListener, while
        // startFlipping advances it on its own.
        bannerFlipper.setOnTouchListener(new GestureTouchListener(this, new GestureDetector(this, new FlingGestureListener(this))));
        bannerFlipper.startFlipping();

        categoryList = findViewById(R.id.category_list);
        categoryList.setOnItemClickListener(new CategoryItemClickListener(this));
        localCategoryCodes = getResources().getStringArray(R.array.local_categories);
        // Until the server menu loads, the local codes serve as both the codes and the displayed
        // names.
        categoryList.setAdapter(new CategoryAdapter(this, localCategoryCodes, localCategoryCodes));

        menuList = findViewById(R.id.menu_list);
        // The seven icons pair by position with R.array.menu_titles and with positions 0 to 6 in
        // selectMenuItem.
        menuList.setAdapter(new DrawerListAdapter(this, getResources().getStringArray(R.array.menu_titles), new int[] {
            R.drawable.menu_store, R.drawable.menu_shelf, R.drawable.menu_sync, R.drawable.menu_search,
            R.drawable.menu_coupon, R.drawable.menu_account, R.drawable.menu_topup }));
        menuList.setOnItemClickListener(new ItemOpenClickListener(this));

        drawerToggle = new DrawerToggleListener(this, this, drawerLayout, R.drawable.menu_drawer, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Posted rather than run inline, so it runs only after onCreate has returned.
        handler.post(new MenuStateRunnable(this));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the restored state is applied keeps the drawer icon in step with whether a
        // drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item reuses R.id.menu_list as its id, and onOptionsItemSelected matches that id to
        // open the menu drawer.
        menu.add(0, R.id.menu_list, 0, "Menu").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_list) {
            drawerLayout.openDrawer(menuList);
            return true;
        }
        // Other items, such as the home button, reach the drawer toggle before the default
        // handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence newTitle) {
        title = newTitle;
        getActionBar().setTitle(newTitle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The store fragment sees the key first and can consume it; otherwise the activity's
        // default handling runs.
        BookListFragment store = (BookListFragment) getFragmentManager().findFragmentByTag("fr");
        if (store != null && store.handleBackKey(keyCode))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    boolean isReady() {
        // No active network, or one that is not connected, counts as not ready.
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    void onReady() {
        new MenuXmlLoader(this).execute(new String[] {});
    }

    /** No network: the local categories stay; asks again later. */
    void retry() {
        // Position 1 of the local list opens only when no store is showing, so a repeated retry
        // does not replace the page on screen.
        if (getFragmentManager().findFragmentByTag("fr") == null)
            selectCategory(1);
        // Checks again after 10000 ms, that is, 10 seconds.
        handler.postDelayed(new MenuStateRunnable(this), 10000);
    }

    /** Reads the server's category menu into categoryCodes and categoryNames. */
    void parseMenuXml(String xml) throws XmlPullParserException, IOException {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader(xml));
        List<String> codes = new ArrayList<String>(), names = new ArrayList<String>();
        String tag = "";
        // Text counts only while directly inside a kode or nama element, because the tag is
        // cleared at every end tag. So <kode>01</kode><nama>X</nama> adds "01" and "X", and
        // whitespace between elements is ignored.
        for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
            if (event == XmlPullParser.START_TAG)
                tag = xpp.getName();
            else if (event == XmlPullParser.TEXT && tag.equals("kode"))
                codes.add(xpp.getText().trim());
            else if (event == XmlPullParser.TEXT && tag.equals("nama"))
                names.add(xpp.getText().trim());
            else if (event == XmlPullParser.END_TAG)
                tag = "";
        }
        // Codes and names are matched by position. Unequal counts, or no codes at all, fail the
        // whole parse, and the earlier arrays stay as they were.
        if (codes.isEmpty() || codes.size() != names.size())
            throw new XmlPullParserException("no categories");
        categoryCodes = codes.toArray(new String[0]);
        categoryNames = names.toArray(new String[0]);
    }

    /** Shows the book grid of that category. */
    void selectCategory(int position) {
        // position must lie within the chosen array; categoryMode decides between the server codes
        // and the local ones.
        String[] codes = categoryMode == 1 ? categoryCodes : localCategoryCodes;
        showStore(position, codes[position]);
        // Checking the row lets menu position 0 reopen this category through
        // getCheckedItemPosition.
        categoryList.setItemChecked(position, true);
    }

    void showStore(int position, String menuName) {
        // Clears the static search text so a category view starts without a search.
        searchQuery = "";
        Fragment fragment = new BookListFragment();
        Bundle args = new Bundle();
        args.putInt("planet_number", position);
        args.putString("searchtext", "");
        args.putString("nama_menu", menuName);
        fragment.setArguments(args);
        // The tag "fr" is how onKeyDown, retry and applyCoupon find the store; replace drops any
        // earlier fragment.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "fr").commit();
    }

    /** The menu drawer's entries, in the order of R.array.menu_titles. */
    void selectMenuItem(int position) {
        drawerLayout.closeDrawer(menuList);
        if (position == 0) {
            // With nothing checked, getCheckedItemPosition returns -1, and max turns that into the
            // first category.
            selectCategory(Math.max(categoryList.getCheckedItemPosition(), 0));
        } else if (position == 1) {
            startActivity(new Intent(this, Lib.class));
        } else if (position == 2) {
            // Sync reuses the store fragment with position 0 and the menu name "sync".
            showStore(0, "sync");
        } else if (position == 3) {
            View layout = LayoutInflater.from(this).inflate(R.layout.search, null);
            EditText text = layout.findViewById(R.id.searchText);
            ImageButton button = layout.findViewById(R.id.searchButton);
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Search").setView(layout)
                .setNegativeButton("Cancel", new MainCancelListener(this)).create();
            button.setOnClickListener(new SaveTitleClickListener(this, text, dialog));
            // The keyboard's editor action goes to a listener that is given the search button,
            // which in turn holds the text field and the dialog.
            text.setOnEditorActionListener(new EditorActionClickListener(this, button));
            dialog.show();
        } else if (position == 4) {
            View layout = LayoutInflater.from(this).inflate(R.layout.coupon, null);
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Coupon").setView(layout)
                .setPositiveButton("Apply", new MainNoOpClickListener(this))
                .setNegativeButton("Cancel", new MainEmptyClickListener(this)).create();
            dialog.show();
            // Attached after show(), so tapping Apply does not close the dialog by itself.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CouponApplyClickListener(this, layout));
        } else if (position == 5) {
            // An empty username means logged out, so the login screen opens instead of the account
            // screen.
            startActivity(new Intent(this, getUsername().equals("") ? LoginScreen.class : AccScreen.class));
        } else if (position == 6) {
            alertTitle = "Top-Up";
            WebView webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new OfflineWebViewClient(this, new ProgressDialog(this)));
            webView.setWebChromeClient(new JsAlertChromeClient(this));
            webView.setOnTouchListener(new FocusOnTouchListener(this));
            webView.setOnLongClickListener(new ConsumeLongClickListener(this));
            // The same top-up page as the account screen, addressed by the current username.
            webView.loadUrl("http://store.example/buy/rmpiappsvcr/buy.php?username=" + getUsername());
            new AlertDialog.Builder(this).setTitle(alertTitle).setView(webView)
                .setNegativeButton("Close", new MainDismissListener(this)).create().show();
        }
    }

    /** Redeems a coupon for the book the store has open, as the detail dialog's coupon does. */
    void applyCoupon(String code) {
        BookListFragment store = (BookListFragment) getFragmentManager().findFragmentByTag("fr");
        // A coupon needs a book already open in the store's detail dialog; without the fragment or
        // that dialog, only a toast appears.
        if (store == null || store.dialog == null) {
            Toast.makeText(this, "Open a book's detail first", Toast.LENGTH_SHORT).show();
            return;
        }
        // The request carries the fragment's book code, the device id, the username and the typed
        // coupon; the detail dialog's web view is passed along with it.
        store.requestDownload("http://store.example/download/rmpi/rmpi_app_coupon.php?idebook=" + store.bookCode
            + "&resellercode=RI&deviceid=" + deviceId + "&username=" + getUsername()
            + "&os=android&programid=rmpi_r&coupon=" + code, store.dialog.findViewById(R.id.webDetails));
        // Not cancelable, so only its button closes it; the message shows the fragment's
        // encodedSearch.
        new AlertDialog.Builder(this).setTitle("Downloading").setMessage("Start Downloading " + store.encodedSearch)
            .setNegativeButton(android.R.string.ok, new MainDialogNoOpListener(this)).setCancelable(false).create().show();
    }
}
