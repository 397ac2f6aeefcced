/*
 * Makes a PreferenceActivity use AppCompat by forwarding its content views, menu inflater, title
 * and lifecycle callbacks to an AppCompatDelegate. The delegate is created on first use and is
 * discarded after onDestroy.
 */
package app.prefs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * PreferenceActivity that routes its content views, menu inflater, title and lifecycle
 * callbacks through an AppCompat delegate, so preference screens can use AppCompat features.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity
{
    /**
     * Created lazily by getDelegate and reset to null in onDestroy, so a later call builds a new
     * one.
     */
    private AppCompatDelegate delegate;

    protected AppCompatDelegate getDelegate() { return delegate == null ? (delegate = AppCompatDelegate.create(this, null)) : delegate; }

    @Override	public void addContentView( View view, ViewGroup.LayoutParams params)                   { getDelegate().addContentView(view, params); }
    @Override	public MenuInflater getMenuInflater()                                                   { return getDelegate().getMenuInflater(); }
    @Override	public void invalidateOptionsMenu()                                                     { super.invalidateOptionsMenu(); getDelegate().invalidateOptionsMenu(); }
    @Override	public void onConfigurationChanged( Configuration newConfig )                           { super.onConfigurationChanged(newConfig); getDelegate().onConfigurationChanged(newConfig); }
    /**
     * installViewFactory and the delegate's onCreate run before super.onCreate, so AppCompat's
     * view inflation is in place before any view is inflated.
     */
    @Override	protected void onCreate( Bundle savedInstanceState )                                    { getDelegate().installViewFactory(); getDelegate().onCreate(savedInstanceState); super.onCreate(savedInstanceState); }
    /**
     * Dropping the reference after destroy means a later getDelegate call creates a fresh delegate
     * rather than reusing the destroyed one.
     */
    @Override	protected void onDestroy()                                                              { super.onDestroy(); getDelegate().onDestroy(); delegate = null;}
    @Override	protected void onPostCreate(Bundle savedInstanceState)                                  { super.onPostCreate(savedInstanceState); getDelegate().onPostCreate(savedInstanceState); }
    @Override	protected void onPostResume()                                                           { super.onPostResume(); getDelegate().onPostResume(); }
    @Override	protected void onStop()                                                                 { super.onStop(); getDelegate().onStop(); }
    /**
     * Forwards the new title to the delegate so the AppCompat action bar shows it.
     */
    @Override	protected void onTitleChanged(CharSequence title, int color)                            { super.onTitleChanged(title, color); getDelegate().setTitle(title); }
    @Override	public void setContentView(int layoutResID)                                             { getDelegate().setContentView(layoutResID); }
    @Override	public void setContentView(View view)                                                   { getDelegate().setContentView(view); }
    @Override	public void setContentView(View view, ViewGroup.LayoutParams params)                    { getDelegate().setContentView(view, params); }
}
