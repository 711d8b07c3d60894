// Stand-in for the support library's action-bar drawer toggle (shrunk name "a").
// The drawer layout calls a(View) when a drawer opens and b(View) when it closes;
// the home button opens or closes the first drawer.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

public class a {
    private final DrawerLayout layout;

    public a(Activity activity, DrawerLayout layout, int drawerImageRes, int openDescRes, int closeDescRes) {
        this.layout = layout;
        activity.getActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getActionBar().setHomeAsUpIndicator(drawerImageRes);
    }

    public void a(android.view.View drawerView) {
    }

    public void b(android.view.View drawerView) {
    }

    /** Toggles the first drawer on the home button; true when the item was handled. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return false;
        android.view.View drawer = layout.getChildAt(1);
        if (layout.isDrawerOpen(drawer))
            layout.i(drawer);
        else
            layout.openDrawer(drawer);
        return true;
    }
}
