/*
 * Wraps an appcompat Toolbar inflated from a layout and exposes a narrow API for the title,
 * subtitle, navigation icon and menu. Clicks on the navigation button go to an optional
 * presenter's onBack, so callers wire that behavior with setNavigationListener after construction;
 * until then, clicks do nothing. Every menu method works on the toolbar's current menu, so
 * inflateMenu must run before getActionViewAt or setMenuItemIcon can find an item.
 */
package com.belvania.fieldtrials.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import androidx.core.content.res.ResourcesCompat;

import com.belvania.fieldtrials.R;

public class AppBarView extends FrameLayout {
	
    private Toolbar toolbar;
    private AppBarPresenter navigationListener;
    
    public AppBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the layout's contents to this view. The cast below assumes the first child is a
        // Toolbar; any other layout makes construction fail with a ClassCastException.
        inflater.inflate(R.layout.view_app_bar, this, true);
        toolbar = (Toolbar) getChildAt(0);
        
        setBackground(ResourcesCompat.getDrawable(getResources(), R.color.brand_primary, context.getTheme()));
        toolbar.setNavigationOnClickListener((View view) -> this.onNavigationClicked(view));
    }

    private void onNavigationClicked(View view) {
        if (navigationListener != null)
            navigationListener.onBack();
    }
    
    public void setNavigationListener(AppBarPresenter navigationListener) {
        this.navigationListener = navigationListener;
    }

    public View getActionViewAt(int i) {
        // An index outside the menu's range yields null instead of propagating the exception.
        try {
            return toolbar.getMenu().getItem(i).getActionView();
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public void setMenuItemIcon(int menuResourceId, int iconResourceId) {
        MenuItem item = toolbar.getMenu().findItem(menuResourceId);
        if (item != null)
            item.setIcon(iconResourceId);
    }
    
    public void inflateMenu(int menuId, Toolbar.OnMenuItemClickListener listener) {
        // Clearing first makes repeated calls replace the menu instead of appending items to it.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuId);
        toolbar.setOnMenuItemClickListener(listener);
    }
    
    public Menu getMenu() {
        return toolbar.getMenu();
    }

    public void setNavigationType(NavigationType navigationType) {
        // Null removes the navigation icon entirely. BACK picks the back drawable, and CLOSE, the
        // only other value, picks the close drawable.
        if (navigationType == null) {
            toolbar.setNavigationIcon(null);
            return;
        }
        else if (navigationType.equals(NavigationType.BACK)) {
			toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        }
        else {
			toolbar.setNavigationIcon(R.drawable.ic_nav_close);
        }
    }

    public void setSubtitle(String s) {
        toolbar.setSubtitle(s);
    }

    public void setTitle(int titleResId) {
        toolbar.setTitle(titleResId);
    }

    public void setTitle(String text) {
        toolbar.setTitle(text);
    }

    public enum NavigationType {BACK, CLOSE}
    
}
