/*
 * Hosts the main screen, where a navigation drawer fragment picks which content fragment fills the
 * container and the action bar title follows the selected section. onCreate sets up fonts,
 * language, layout, the drawer, an HTTP response cache and the title. While resumed, the activity
 * listens to the user cache and passes login and logout changes on to the drawer. After each
 * resume, a remote config flag decides whether a blocking overlay shows termination HTML, built
 * from a bundled asset plus text chosen by language. Back returns to the bonus section first and
 * closes the app only on a second press within two seconds.
 */
package com.talrovel.JumboApp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ToolbarWidgetWrapper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem;
import com.talrovel.JumboApp.fragments.BaseFragment;
import com.talrovel.JumboApp.fragments.NavigationDrawerFragment;
import com.talrovel.JumboApp.fragments.NavigationFactory;
import com.talrovel.JumboApp.language.LanguageHelper;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.account.User;
import com.talrovel.JumboApp.models.account.UserChangeCallback;
import com.talrovel.JumboApp.typography.TypefaceManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.yc.utils.common.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks
{
    private static final String TAG = Util.calculateTag(MainActivity.class);
    private static boolean DEBUG = false;

    private NavigationDrawerFragment mNavigationDrawerFragment;

    private CharSequence mTitle;
    private long backPressed;
    private FrameLayout terminateOverlay;

    /**
     * Only a null-to-user change (login) or a user-to-null change (logout) reaches the drawer; a
     * switch between two non-null users does nothing here.
     */
    private UserChangeCallback mUserChangeCallback = new UserChangeCallback() {
        @Override
        public void onCurrentUserChanged(User oldUser, User currentUser) {
            if ( oldUser == null && currentUser != null ){
                login();
            } else if(oldUser != null && currentUser == null){
                logout();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypefaceManager.initialize(this, R.xml.fonts);
        setupAppLanguage();
        setContentView(R.layout.activity_main);
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        terminateOverlay = (FrameLayout) findViewById(R.id.terminateOverlay);
        // The empty listener makes the overlay clickable, so it takes up taps and the views
        // beneath can't be reached while it is visible.
        terminateOverlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //DO NOTHING
            }
        });

        mTitle = getTitle();
        registerAppToBackend();
        enableCaching();
        restoreActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so user changes are only passed on while
        // in the foreground; the two calls must stay paired or the cache keeps holding this
        // activity.
        ApplicationData.getInstance().getUserCache().addUserChangeCallback(mUserChangeCallback);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Checked in onPostResume, so the flag is read again on every return to the foreground and
        // the overlay can appear or disappear between visits.
        if (FirebaseRemoteConfig.getInstance().getBoolean("app_termination_active")) {
            terminateOverlay.setVisibility(View.VISIBLE);
            WebView myWebView = terminateOverlay.findViewById(R.id.terminateLayout);
            myWebView.setBackgroundColor(Color.TRANSPARENT);
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Every link the page tries to open is handed to an external ACTION_VIEW intent, and
            // returning true stops the WebView itself from navigating away from the termination
            // page.
            myWebView.setWebViewClient(new WebViewClient(){

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri url = request.getUrl();

                    Intent internetIntent = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(internetIntent);

                    return true;
                }
            });

            String html = updateTerminationAssetsHtml(LanguageHelper.getAppLanguage(this).getShortcut());
            myWebView.loadDataWithBaseURL(null,html,"text/html", "utf-8", null);

        } else {
            terminateOverlay.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationData.getInstance().getUserCache().removeUserChangeCallback(mUserChangeCallback);
    }

    private void enableCaching(){
        try {
            File httpCacheDir = new File(this.getCacheDir(), "http");
            // 10 * 1024 * 1024 = 10,485,760 bytes; if install throws, the error is logged and the
            // app runs without a response cache.
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException e) {
            Util.loge(TAG, "Cache enabling error: " + e.getMessage(),e);
        }
    }


    @Override
    public void onNavigationDrawerItemSelected(final NavigationMenuItem selectedItem) {

        // The swap runs 300 ms later on the main thread, not at once inside the drawer callback.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // update the main content by replacing fragments
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final  BaseFragment fragment = NavigationFactory.buildFragment(selectedItem.getNavigationItemType());
                // If the factory gives no fragment, the container keeps its current content, but
                // NavigationFactory.select below still runs for the type.
                if(fragment != null){

                    if(getNavigationDrawerFragment() != null){
                        getNavigationDrawerFragment().setCurrentType(selectedItem.getNavigationItemType());
                    }

                    fragment.setArgFragmentNumber((int) mNavigationDrawerFragment.getNavigationMenuAdapter().getItemId(selectedItem));
                    // Because the commit happens 300 ms after selection, the activity may already
                    // have saved its state; commitAllowingStateLoss avoids the
                    // IllegalStateException a plain commit would throw then, at the cost that this
                    // replacement may be lost on restore.
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                            .replace(R.id.container, fragment)
                            .commitAllowingStateLoss();
                }
                NavigationFactory.select(MainActivity.this, selectedItem.getNavigationItemType());
            }
        }, 300 );

    }

    /**
     * number is used as an adapter position; negative values are ignored, and an empty label falls
     * back to the voucher title string. The title is shown at once only while the drawer is
     * closed.
     */
    public void onSectionAttached(int number) {
        if (number >= 0) {
            String title = ((NavigationMenuItem) mNavigationDrawerFragment.getNavigationMenuAdapter().getItem(number)).getNavigationItemLabel();
            mTitle = title.equals("") ? getString(R.string.voucher_title) : title;
            if (!mNavigationDrawerFragment.isDrawerOpen() ) {
                restoreActionBar();
            }
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowTitleEnabled(true);
            Util.log(DEBUG,TAG, "title restore action bar " + mTitle);
            setTitle(mTitle.toString());
        }

    }
    /**
     * Keeping mTitle in step with every setTitle call, including those from fragments, lets
     * restoreActionBar reapply the last title.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        super.setTitle(title);
    }

    /**
     * Walks declared fields by reflection on three levels: the action bar's fields, then fields of
     * any ToolbarWidgetWrapper found, then fields of any View it holds. Only fields declared on
     * each concrete class are seen, not inherited ones. If nothing matches, no styling happens but
     * the title is still set. An IllegalAccessException skips setTitle.
     */
    public static void setActionBarFormattedTitle (Context context, ActionBar actionBar, String title){
        if(actionBar != null){
            try {

                actionBar.setBackgroundDrawable(context.getResources().getDrawable(R.color.white));

                Field[] actionBarFields = actionBar.getClass().getDeclaredFields();
                for(int i = 0; i < actionBarFields.length; i++){
                    actionBarFields[i].setAccessible(true);
                    Object actionBarFieldValue = actionBarFields[i].get(actionBar);
                    if(actionBarFieldValue instanceof ToolbarWidgetWrapper){
                        ToolbarWidgetWrapper toolbarWrapper = (ToolbarWidgetWrapper)actionBarFields[i].get(actionBar);
                        Field[] wrapperFields = toolbarWrapper.getClass().getDeclaredFields();
                        for (int j=0; j < wrapperFields.length; j++){
                            wrapperFields[j].setAccessible(true);
                            Object wrapperFieldValue = wrapperFields[j].get(toolbarWrapper);
                            if ( wrapperFieldValue instanceof View){
                                View view = (View)wrapperFields[j].get(toolbarWrapper);
                                Field[] viewFields = view.getClass().getDeclaredFields();
                                for (int k = 0; k < viewFields.length; k++){
                                    viewFields[k].setAccessible(true);
                                    Object viewFieldValue = viewFields[k].get(view);
                                        // Every ImageButton field gets the blue SRC_ATOP filter,
                                        // so the up arrow is tinted over its original shape.
                                        if(viewFieldValue instanceof ImageButton){
                                            Drawable upArrow = ((ImageButton)viewFields[k].get(view)).getDrawable();
                                            upArrow.setColorFilter(context.getResources().getColor(R.color.jumbo_blue), PorterDuff.Mode.SRC_ATOP);
                                            ((ImageButton)viewFields[k].get(view)).setImageDrawable(upArrow);
                                        }
                                        // Only the TextView field named mTitleTextView is
                                        // restyled; setTextSize(20) is in sp, the TextView default
                                        // unit, and the font is loaded from the app's assets.
                                        if ( viewFieldValue instanceof TextView && viewFields[k].getName().equals("mTitleTextView")  ){
                                            TextView titleView = (TextView)viewFields[k].get(view);
                                            titleView.setTextColor(context.getResources().getColor(R.color.jumbo_blue));
                                            titleView.setTextSize(20);
                                            Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-BlackCond.otf");
                                            titleView.setTypeface(myFont );
                                        }
                                }
                            }
                        }

                    }

                }
                actionBar.setTitle(title);

            } catch (IllegalAccessException e) {
                Util.loge(TAG, e.getMessage(),e);
            }

        }
    }

    public void login(){
        mNavigationDrawerFragment.login();
    }

    public void logout(){
        mNavigationDrawerFragment.logout();
    }

    public void updateBonus(){
            mNavigationDrawerFragment.updateBonus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer closed, the title is restored and true is returned without inflating any
        // menu items; with it open, the super implementation decides.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {

        final NavigationDrawerFragment drawer = this.mNavigationDrawerFragment;
        // From any section but bonus, back selects the bonus item if the drawer has one, and stays
        // in the app. Example on bonus: a press at 10,000 ms stores the time; one at 11,500 exits
        // since 12,000 > 11,500; one at 12,500 instead re-arms and shows the toast again.
        if ( drawer.getCurrentItemType() != NavigationMenuItem.NavigationMenuItemType.BONUS){
            final NavigationMenuItem bonus = drawer.getItemByType(NavigationMenuItem.NavigationMenuItemType.BONUS);

            if (bonus != null) {
                drawer.selectItemAtPosition(drawer.getPositionByType(bonus.getNavigationItemType()));

            }
        }
        else{
            if(backPressed + 2000 > System.currentTimeMillis()){
                super.onBackPressed();
                setIsInBackground(true);

            } else {
                backPressed = System.currentTimeMillis();
                Toast.makeText(this, R.string.press_again_to_close, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return FirebaseRemoteConfig.getInstance().getBoolean("app_termination_active");
    }

    public NavigationDrawerFragment getNavigationDrawerFragment(){
        return this.mNavigationDrawerFragment;
    }

    public void setUpNavigation(){
        mNavigationDrawerFragment.getNavigationMenuAdapter().setUpNavigation(this);
    }

    /**
     * Does nothing if the reference or its view is gone; the flag hides the view with GONE,
     * otherwise it is made visible.
     */
    public static void handleRegisterButtonVisibility(WeakReference<View> registerView) {
        if (registerView != null && registerView.get() != null) {

            if (FirebaseRemoteConfig.getInstance().getBoolean("register_button_disabled")) {
                registerView.get().setVisibility(View.GONE);
            } else {
                registerView.get().setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Only "it" and "fr" have their own remote text keys; any other language shortcut uses the de
     * key.
     */
    private String updateTerminationAssetsHtml(String langId) {
        String html = "";
        String content = "";

        if (langId.equals("it")) {
            content = FirebaseRemoteConfig.getInstance().getString("it_app_termination_text");
        } else if (langId.equals("fr")) {
            content = FirebaseRemoteConfig.getInstance().getString("fr_app_termination_text");
        } else {
            content = FirebaseRemoteConfig.getInstance().getString("de_app_termination_text");
        }

        try {
            // Reads the asset into a buffer sized by available() and replaces each
            // {injected_content} placeholder. If opening or reading throws, the empty string is
            // returned and the overlay shows a blank page.
            InputStream stream = getAssets().open("termination.html");
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            // new String(byte[]) decodes with the platform default charset, which is UTF-8 on
            // Android.
            html = new String(buffer);
            html = html.replace("{injected_content}", content);

        } catch (IOException e) {
            Log.d("KIRA excep", e.getMessage());
        }
        Log.d("KIRA content", html);
        return html;
    }
}
