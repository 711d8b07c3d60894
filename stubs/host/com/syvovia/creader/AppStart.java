// The start command's host: Robolectric stands in for the Android device. With the store
// stand-in running, it launches the manifest's launcher activity, follows it to the store's
// book grid, saves a screenshot as target/start.png and prints the title and the grid's books
// (their titles read from the page as a browser reads them).
// -Dcategory=<name> picks a category from the drawer, -Dsearch=<title> searches it.
package com.syvovia.creader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StoreServer.start();
        MainActivity main = App.start();
        App.waitUntil(() -> grid(main).contains("detail;;"));
        String category = System.getProperty("category", "");
        for (int i = 0; i < main.categoryList.getCount() && !category.isEmpty(); i++)
            if (main.categoryList.getItemAtPosition(i).toString().equalsIgnoreCase(category)) {
                main.categoryList.performItemClick(null, i, i);
                App.waitUntil(() -> main.title.toString().equalsIgnoreCase(category) && grid(main).contains("</html>"));
            }
        String search = System.getProperty("search", "");
        if (!search.isEmpty()) {
            String before = grid(main);
            main.selectMenuItem(3);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.searchText)).setText(search);
            dialog.findViewById(R.id.searchButton).performClick();
            App.waitUntil(() -> !grid(main).equals(before) && grid(main).contains("</html>"));
        }
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + main.title);
        Matcher books = Pattern.compile("detail;;(.*?);;(\\d+);;").matcher(grid(main));
        while (books.find())
            System.out.println("Book " + books.group(2) + ": " + new JSONTokener("\"" + Html.fromHtml(books.group(1), Html.FROM_HTML_MODE_LEGACY) + "\"").nextValue());
        System.out.println("Screenshot: target/start.png");
    }

    static String grid(MainActivity main) {
        MyWebView view = main.findViewById(R.id.imageContent);
        if (view == null || shadowOf(view).getLastLoadDataWithBaseURL() == null)
            return "";
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }
}
