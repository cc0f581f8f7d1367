package com.syratix.raadalkurdy;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, the toolbar as action bar with an up
 * arrow to the parent screen, and hands the toolbar theme's colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled())
            setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated are there to be coloured. The
     * ads load a little later, once the screen is up.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        int primaryColor = ThemeUtils.getThemeColor(this, ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme));
        onToolbarSwatchReady(primaryColor, ThemeUtils.getSwatchColor(primaryColor));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        }, 500);
    }

    /**
     * Sets the layout of the screen.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * The subclasses inflate their menu and return this.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result)
    {
        return super.onCreateOptionsMenu(menu) && result;
    }

    /**
     * Up returns to the first parent, closing the screens above it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if ((item.getItemId() == android.R.id.home) && isParentReachable())
        {
            Intent intent = new Intent();
            intent.setClassName(this, getPackageName() + "." + getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onToolbarSwatchReady(int primaryColor, int tintColor)
    {
    }

    public void onDelayedAdLoad()
    {
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Short class names of the parent screens; the first one is where up goes.
     */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    protected String getActivityTitleForAnalytics()
    {
        return "";
    }

    /**
     * Tells whether a screen has a parent to go up to.
     */
    public static class ParentChecker {

        /**
         * True when the first parent name is another activity of this app that the package
         * manager knows. navigationStyle does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle)
        {
            String[] names = activity.getParentClassNamesArray();
            if ((names == null) || (names.length == 0))
                return false;
            String className = activity.getPackageName() + "." + names[0];
            if (className.equals(activity.getClass().getName()))
                return false;
            try
            {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
        }
    }
}
