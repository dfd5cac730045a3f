/*
 * Tests the app shell around MainActivity: start-up registration, drawer navigation, back
 * handling, the termination overlay, language switching and the imprint. It also provides the
 * static helpers that the other job tests import. root, screen and toolbarTitle locate views, and
 * open selects a drawer row and waits with settleUntil until the matching fragment is resumed.
 * nextViewed pops the next started VIEW intent. The startMain overload with a StringBuilder
 * captures standard output during start, so a test can check which request lines were printed and
 * in what order. startMain, settle and remoteConfig come from AppTestSupport.
 */
package com.talrovel.JumboApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem.NavigationMenuItemType;
import com.talrovel.JumboApp.fragments.ImprintFragment;
import com.talrovel.JumboApp.fragments.LanguageSettingsFragment;
import com.talrovel.JumboApp.fragments.NavigationDrawerFragment;
import com.talrovel.JumboApp.fragments.NavigationFactory;
import com.talrovel.JumboApp.fragments.account.LoginFragment;
import com.talrovel.JumboApp.fragments.bonus.BonusFragment;
import com.talrovel.JumboApp.fragments.discount.DiscountFragment;
import com.talrovel.JumboApp.fragments.store.StoresFragment;
import com.talrovel.JumboApp.fragments.wheel.WheelOfFortuneFragment;
import com.talrovel.JumboApp.models.ApplicationData;
import com.yc.utils.common.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The shell, the drawer, back, the termination overlay, language, imprint. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest extends AppTestSupport {

    static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Taps the row and waits for its screen, if it has one. */
    static void open(MainActivity activity, NavigationMenuItemType type) {
        // Selecting through the drawer fragment runs the same path as a tapped row.
        activity.getNavigationDrawerFragment().selectItemByType(type);
        settle(root(activity));
        // A fresh fragment from NavigationFactory serves only to learn the expected screen class;
        // null means the row opens a link, so nothing is waited for.
        Fragment expected = NavigationFactory.buildFragment(type);
        // This reads as expected == null || (right class && resumed), since && binds tighter than
        // ||.
        settleUntil(activity, () -> expected == null || expected.getClass().isInstance(screen(activity)) && screen(activity).isResumed());
    }

    /** Settles until the app's answers from the server (worker threads) have arrived, at most 15 s. */
    static void settleUntil(android.app.Activity activity, BooleanSupplier done) {
        // At most ten settle rounds, stopping as soon as done holds; it returns silently when the
        // condition is still false, leaving the failure to the caller's assertions.
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) settle(activity.getWindow().getDecorView());
    }

    static Fragment screen(MainActivity activity) {
        // The current screen is whatever fragment sits in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static TextView toolbarTitle(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.action_bar);
        // The title is the toolbar's first TextView child; null when no such child has been added.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) return (TextView) toolbar.getChildAt(i);
        }
        return null;
    }

    static Uri nextViewed(android.app.Activity activity) {
        // Takes the next intent the activity started and requires it to be a VIEW; a
        // NullPointerException follows if none was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    /** Starts the app, recording the requests the backend stand-in logs meanwhile. */
    private static MainActivity startMain(StringBuilder requests) {
        // System.out is swapped for an autoflushing buffer, so request lines printed during start
        // land in log.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            MainActivity activity = startMain();
            // Start-up counts as done once the version-check request has been logged.
            settleUntil(activity, () -> log.toString().contains("min_version"));
            return activity;
        } finally {
            // Restoring standard output in finally keeps the redirection out of later tests even
            // on failure, and the log is appended either way.
            System.setOut(out);
            requests.append(log);
        }
    }

    @Test
    public void startRegistersStylesTheTitleAndInstallsTheCache() {
        StringBuilder requests = new StringBuilder();
        MainActivity activity = startMain(requests);

        String token = SharedPrefsUtil.getString(activity, BaseActivity.JUMBO_APP_TOKEN, "");
        // Start-up stores a non-empty app token, and the activity reports the same one.
        assertFalse(token.isEmpty());
        assertEquals(token, activity.getApplicationToken());
        // Registration must be answered with 201 before the min_version check is logged with 200.
        int registered = requests.indexOf("POST /api/app_instances -> 201");
        assertTrue(requests.toString(), registered >= 0 && requests.indexOf("GET /api/app_instances/min_version -> 200") > registered);
        TextView title = toolbarTitle(activity);
        assertEquals("Bonus", title.getText().toString());
        // The toolbar title is tinted with the app's blue.
        assertEquals(activity.getResources().getColor(R.color.jumbo_blue), title.getCurrentTextColor());
        // Start-up installs a platform HTTP response cache.
        assertNotNull(HttpResponseCache.getInstalled());

        // A stored token is used as it is: no new registration, only the version check.
        requests.setLength(0);
        MainActivity second = startMain(requests);
        assertEquals(token, second.getApplicationToken());
        // No registration POST appears in the second start's log, but the version check does.
        assertTrue(requests.toString(), requests.indexOf("POST /api/app_instances") < 0 && requests.indexOf("min_version -> 200") >= 0);
    }

    @Test
    public void drawerRowsOpenTheirScreensAndLinks() {
        MainActivity activity = startMain();
        NavigationDrawerFragment drawer = activity.getNavigationDrawerFragment();
        // Each drawer row is paired with its expected screen class; BONUS comes last, so the link
        // checks below start from the default screen.
        Object[][] screens = {
                {NavigationMenuItemType.WHEEL, WheelOfFortuneFragment.class},
                {NavigationMenuItemType.DISCOUNT, DiscountFragment.class},
                {NavigationMenuItemType.STORE, StoresFragment.class},
                {NavigationMenuItemType.ACCOUNT, LoginFragment.class},
                {NavigationMenuItemType.LANGUAGE, LanguageSettingsFragment.class},
                {NavigationMenuItemType.IMPRINT, ImprintFragment.class},
                {NavigationMenuItemType.BONUS, BonusFragment.class}};
        for (Object[] row : screens) {
            NavigationMenuItemType type = (NavigationMenuItemType) row[0];
            open(activity, type);
            assertEquals(type.name(), row[1], screen(activity).getClass());
            // The action bar title follows the drawer row's label.
            assertEquals(drawer.getItemByType(type).getNavigationItemLabel(), activity.getSupportActionBar().getTitle().toString());
        }

        open(activity, NavigationMenuItemType.FAQ);
        // Link rows open the site under the German Swiss locale path.
        assertTrue(nextViewed(activity).toString().endsWith("/de-ch/faq"));
        open(activity, NavigationMenuItemType.TERMS);
        assertTrue(nextViewed(activity).toString().endsWith("/de-ch/agb"));
        open(activity, NavigationMenuItemType.DATA_PRIVACY);
        assertTrue(nextViewed(activity).toString().endsWith("/de-ch/privacy"));
        open(activity, NavigationMenuItemType.GREEN_SOLUTION);
        assertEquals(activity.getString(R.string.green_solution_url), nextViewed(activity).toString());
        // Link rows leave the screen as it was; the logo and header rows are not selectable.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(screen(activity) instanceof BonusFragment);
        drawer.selectItemAtPosition(0);
        drawer.selectItemAtPosition(drawer.getPositionByType(NavigationMenuItemType.HEADER));
        settle(root(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(NavigationMenuItemType.BONUS, drawer.getCurrentItemType());
    }

    @Test
    public void backGoesToBonusThenTwiceExits() {
        MainActivity activity = startMain();
        open(activity, NavigationMenuItemType.STORE);

        // Back from any screen other than Bonus returns to Bonus with its title.
        activity.onBackPressed();
        settle(root(activity));
        assertTrue(screen(activity) instanceof BonusFragment);
        assertEquals("Bonus", activity.getSupportActionBar().getTitle().toString());

        // On Bonus, the first back only shows a toast; a second press finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_again_to_close), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void terminationOverlayShowsTheRemoteTextAndOpensLinksOutside() throws Exception {
        // The file returned by remoteConfig holds the remote switches, here termination on with a
        // German text; deleting it below switches termination off.
        File config = remoteConfig("app_termination_active=true\nde_app_termination_text=Die App wird eingestellt\n");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        settle(root(activity));
        View overlay = activity.findViewById(R.id.terminateOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        WebView web = activity.findViewById(R.id.terminateLayout);
        // The overlay's WebView got its HTML through loadDataWithBaseURL, with the remote text
        // inserted.
        String html = ((ShadowWebView) shadowOf(web)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Die App wird eingestellt"));

        final Uri link = Uri.parse("https://shop.example/de/info");
        // For a hand-built request to an outside link, a true result means the WebView does not
        // load it itself; the link opens as a VIEW intent instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return link; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }));
        assertEquals(link, nextViewed(activity));

        // Switched off remotely, the overlay goes on the next resume.
        config.delete();
        controller.pause().resume().postResume();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void languageSettingChangesTextsDrawerAndLaterRequests() {
        MainActivity activity = startMain();
        open(activity, NavigationMenuItemType.LANGUAGE);
        Spinner spinner = activity.findViewById(R.id.idSettingsLanguageSpinner);
        // The German store label is kept so the change of resources after the switch can be seen.
        String germanStore = activity.getString(R.string.ndf_store);

        // Position 1 selects French, as the fr-ch and fr paths below show.
        spinner.setSelection(1);
        settle(root(activity));

        // The activity's resources now answer in the new language.
        assertFalse(germanStore.equals(activity.getString(R.string.ndf_store)));
        assertEquals(activity.getString(R.string.language_settings_description), ((TextView) activity.findViewById(R.id.idSettingsText)).getText().toString());
        // The drawer rebuilds its labels from the new resources.
        assertEquals(activity.getString(R.string.ndf_store),
                activity.getNavigationDrawerFragment().getItemByType(NavigationMenuItemType.STORE).getNavigationItemLabel());

        open(activity, NavigationMenuItemType.FAQ);
        // Link rows use the new language's path.
        assertTrue(nextViewed(activity).toString().endsWith("/fr-ch/faq"));
        // The banner comes from the server in the request's language.
        open(activity, NavigationMenuItemType.DISCOUNT);
        View banner = ((ViewGroup) screen(activity).getView()).getChildAt(3);
        // The banner shows only after its server answer arrives.
        settleUntil(activity, () -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        assertTrue(nextViewed(activity).toString().startsWith("https://shop.example/fr/"));
    }

    @Test
    public void imprintShowsVersionsLoyaltyNumberAndOpensContacts() {
        MainActivity activity = startMain();
        open(activity, NavigationMenuItemType.IMPRINT);
        // The imprint shows app version 3.3.0 and the Android release.
        assertTrue(((TextView) activity.findViewById(R.id.app_version_txt)).getText().toString().contains("3.3.0"));
        assertTrue(((TextView) activity.findViewById(R.id.os_version_txt)).getText().toString().contains(android.os.Build.VERSION.RELEASE));
        // While logged out, the loyalty number block is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.idImprintLoyaltyContainer).getVisibility());

        activity.findViewById(R.id.input_phone).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.input_email).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail's recipient is the address shown on screen, and its text includes the app
        // version.
        assertEquals(((TextView) activity.findViewById(R.id.input_email)).getText().toString(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("3.3.0"));
        activity.findViewById(R.id.idJumboSite).performClick();
        // The site link opens with the http scheme.
        assertEquals("http", nextViewed(activity).getScheme());

        // Logged in, the loyalty number shows.
        open(activity, NavigationMenuItemType.ACCOUNT);
        ((EditText) activity.findViewById(R.id.input_email)).setText("anna.muster@example.com");
        ((EditText) activity.findViewById(R.id.input_password)).setText("Test1234");
        // The login request goes to the server; settleUntil waits for the logged-in state before
        // the imprint is opened again.
        activity.findViewById(R.id.btn_login).performClick();
        settleUntil(activity, () -> ApplicationData.getInstance().isUserLoggedIn());
        open(activity, NavigationMenuItemType.IMPRINT);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.idImprintLoyaltyContainer).getVisibility());
        String number = ((TextView) activity.findViewById(R.id.loyalty_card_txt)).getText().toString();
        // With spaces removed, the loyalty number must be at least six digits.
        assertTrue(number, number.replace(" ", "").matches("\\d{6,}"));
    }
}
