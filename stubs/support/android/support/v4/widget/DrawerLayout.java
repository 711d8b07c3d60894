// Stand-in for the support library's drawer layout (shrunk names as the app calls them).
// The first child is the content; every later child is a drawer, hidden until it is opened,
// placed by its layout_gravity and drawn over the content.
package android.support.v4.widget;

import android.content.Context;
import android.support.v4.app.a;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    private a listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 1; i < getChildCount(); i++)
            getChildAt(i).setVisibility(View.GONE);
    }

    public void setDrawerListener(a toggle) {
        listener = toggle;
    }

    public boolean isDrawerOpen(View drawer) {
        return drawer.getVisibility() == View.VISIBLE;
    }

    public void openDrawer(View drawer) {
        for (int i = 1; i < getChildCount(); i++)
            if (getChildAt(i) != drawer && isDrawerOpen(getChildAt(i)))
                i(getChildAt(i));
        drawer.setVisibility(View.VISIBLE);
        if (listener != null)
            listener.a(drawer);
    }

    /** Closes that drawer. */
    public void i(View drawer) {
        if (!isDrawerOpen(drawer))
            return;
        drawer.setVisibility(View.GONE);
        if (listener != null)
            listener.b(drawer);
    }
}
