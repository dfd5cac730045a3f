/*
 * Drives the discount and store screens of the full app through MainActivity. It uses the
 * navigation helpers of ShellJobsTest, and startMain, settle and the server that AppTestSupport
 * provides. Each test opens a screen from the drawer, waits with settleUntil for answers from
 * worker threads, and checks what is drawn, listed or started as an intent. The store list is read
 * through rows as flat strings of section labels and store names. Permission answers and positions
 * are fed in through the Robolectric shadows of the activity and LocationManager. The map test
 * also follows two stores into StoreActivity, built from the intents the map started.
 */
package com.talrovel.JumboApp;

import static com.talrovel.JumboApp.ShellJobsTest.nextViewed;
import static com.talrovel.JumboApp.ShellJobsTest.open;
import static com.talrovel.JumboApp.ShellJobsTest.root;
import static com.talrovel.JumboApp.ShellJobsTest.screen;
import static com.talrovel.JumboApp.ShellJobsTest.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.activities.StoreActivity;
import com.talrovel.JumboApp.adapters.StoresListAdapter;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem.NavigationMenuItemType;
import com.talrovel.JumboApp.fragments.store.SpecialOpeningsFragment;
import com.talrovel.JumboApp.fragments.store.StoresFragment;
import com.talrovel.JumboApp.fragments.store.StoresMapFragment;
import com.talrovel.JumboApp.models.stores.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

/** The offers pager and banner, the store list, location, map and store detail. */
@RunWith(RobolectricTestRunner.class)
public class DiscountStoresJobsTest extends AppTestSupport {

    /**
     * Waits until the list has an adapter, then flattens it with ShellRulesTest.rows into the
     * strings shown, section labels such as "0 - 5 km" included.
     */
    private static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        settleUntil(activity, () -> list.getAdapter() != null);
        return ShellRulesTest.rows((StoresListAdapter) list.getAdapter());
    }

    /** Typing into the search field of the action bar. */
    private static void search(MainActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.search_src_text)).setText(text);
    }

    /**
     * Builds a GPS location from latitude, longitude and accuracy in metres, stamped with the
     * current time.
     */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * GraphicsMode NATIVE makes View.draw write real pixels into a Bitmap, which the indicator
     * check below reads back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void offersPagerIndicatorLabelBannerAndAllOffers() {
        MainActivity activity = startMain();
        open(activity, NavigationMenuItemType.DISCOUNT);
        ViewPager pager = activity.findViewById(R.id.pager);
        // The banner is the fourth child of the screen's root view; the index is tied to the
        // layout's child order.
        ImageView banner = (ImageView) ((ViewGroup) screen(activity).getView()).getChildAt(3);
        // Both images load asynchronously, so the wait covers the pager's first page image as well
        // as the banner.
        settleUntil(activity, () -> pager.getChildCount() > 0 && banner.getDrawable() != null
                && ((ImageView) pager.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
        assertEquals(3, pager.getAdapter().getCount());
        View page = pager.getChildAt(0);
        assertNotNull("Glide image", ((ImageView) page.findViewById(R.id.image)).getDrawable());
        // Once the page image is set, its progress bar is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("Gültig diese Woche", ((TextView) activity.findViewById(R.id.discount_valid_label)).getText().toString());

        // The filled dot follows the page.
        View indicator = activity.findViewById(R.id.indicator);
        // Passing false for smoothScroll makes page 2 current at once, without an animation to
        // settle.
        pager.setCurrentItem(2, false);
        settle(root(activity));
        Bitmap dots = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(dots));
        // Dots sit step = 3 × radius apart around the centre, so with three pages the third dot is
        // at centre + step and the first at centre − step. For example, radius 4 px on a 60 px
        // wide view gives step 12, so the sampled points are x = 42 (filled) and x = 18 (not
        // filled).
        float step = activity.getResources().getDimension(R.dimen.circle_indicator_radius) * 3;
        int fill = activity.getResources().getColor(R.color.circle_indicator_fill);
        int y = indicator.getHeight() / 2;
        assertEquals(fill, dots.getPixel((int) (indicator.getWidth() / 2f + step), y));
        assertTrue(fill != dots.getPixel((int) (indicator.getWidth() / 2f - step), y));

        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull("Picasso banner", banner.getDrawable());
        banner.performClick();
        // The banner's target comes from the server and opens outside the app under the German
        // shop path.
        assertTrue(nextViewed(activity).toString().startsWith("https://shop.example/de/"));

        // The toolbar's discount action opens the page with all offers.
        shadowOf(activity).clickMenuItem(R.id.action_discount);
        assertEquals("https://shop.example/de/aktionen", nextViewed(activity).toString());

        // Its view made again without onCreate, as from a back stack, the screen shows the offers again.
        Fragment discount = screen(activity);
        // commitNow applies detach and attach synchronously, so the view is destroyed and rebuilt
        // while the fragment instance stays.
        activity.getSupportFragmentManager().beginTransaction().detach(discount).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(discount).commitNow();
        ViewPager again = activity.findViewById(R.id.pager);
        // The rebuilt pager must be filled again with the three pages.
        settleUntil(activity, () -> again.getAdapter().getCount() == 3);
        assertEquals(3, again.getAdapter().getCount());
    }

    @Test
    public void storeListFromServerThenFileInCityOrderWithSearch() throws Exception {
        MainActivity activity = startMain();
        open(activity, NavigationMenuItemType.STORE);
        // With the server up, the five stores come in city order.
        assertEquals(List.of("Bern Wankdorf", "Lausanne Malley", "Lugano Pregassona", "Zürich Altstetten", "Zürich Oerlikon"), rows(activity));

        search(activity, "Zürich");
        assertEquals(List.of("Zürich Altstetten", "Zürich Oerlikon"), rows(activity));
        // The search ignores case and matches a part of the name, not only its start.
        search(activity, "wankdorf");
        assertEquals(List.of("Bern Wankdorf"), rows(activity));
        // No match gives an empty list; clearing the field brings back all five stores.
        search(activity, "genf");
        assertEquals(0, rows(activity).size());
        search(activity, "");
        assertEquals(5, rows(activity).size());

        // Saved less than 24 h ago, the stores come from stores.txt without the server.
        sServer.stop();
        try {
            // Opening another screen first makes the store screen be built anew, so it loads its
            // stores again.
            open(activity, NavigationMenuItemType.BONUS);
            open(activity, NavigationMenuItemType.STORE);
            assertEquals(5, rows(activity).size());

            // Without the file the stores are asked for: the failed request stops the spinner.
            activity.deleteFile("stores.txt");
            open(activity, NavigationMenuItemType.BONUS);
            open(activity, NavigationMenuItemType.STORE);
            // No stores arrive, yet the progress bar must be hidden once the request fails.
            assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.progress_bar).getVisibility());
        } finally {
            // Restarting in finally gives the following tests a running server even when an
            // assertion above failed.
            sServer = null;
            startServer();
        }
    }

    /** The permission dialog's answer, handed back to the activity as the platform does. */
    private static void answerPermissionRequest(MainActivity activity, int result) {
        // The shadow records the last permission request, with the names and request code to
        // answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Feeds the answer through the activity-result path the platform uses for permission
        // dialogs, so onRequestPermissionsResult runs with every requested permission set to the
        // given result.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        settle(root(activity));
    }

    @Test
    public void locationPermissionAndFixesGiveDistanceSections() {
        MainActivity activity = startMain();
        LocationManager locationManager = (LocationManager) activity.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A Bern position with 50 m accuracy is the last known one before the store screen asks.
        shadowOf(locationManager).simulateLocation(fix(46.948, 7.447, 50)); // Bern

        // Denied: no location, the list stays in city order.
        open(activity, NavigationMenuItemType.STORE);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Bern Wankdorf", rows(activity).get(0));
        assertNull(((StoresFragment) screen(activity)).getLocation());

        // Asked again on the next visit and granted: the last fix gives distance sections.
        open(activity, NavigationMenuItemType.BONUS);
        open(activity, NavigationMenuItemType.STORE);
        // Granting on the shadow application first makes the permission checks pass, so the
        // granted answer can read the last position.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        // From Bern the nearest store falls in 0 - 5 km, Lausanne and both Zürich stores in 50 -
        // 100 km, and Lugano beyond 100 km; each section label precedes its stores.
        assertEquals(List.of("0 - 5 km", "Bern Wankdorf", "50 - 100 km", "Lausanne Malley", "Zürich Altstetten", "Zürich Oerlikon",
                "> 100 km", "Lugano Pregassona"), rows(activity));

        // A more accurate fix from the updates moves the sections; a worse one is ignored.
        shadowOf(locationManager).simulateLocation(fix(47.390, 8.490, 10)); // Zürich Altstetten
        settle(root(activity));
        assertEquals(List.of("0 - 5 km", "Zürich Altstetten", "Zürich Oerlikon"), rows(activity).subList(0, 3));
        // 500 m is worse than the current 10 m, so the Lugano position is dropped and Zürich
        // Altstetten still follows the first label.
        shadowOf(locationManager).simulateLocation(fix(46.021, 8.969, 500)); // Lugano
        settle(root(activity));
        assertEquals("Zürich Altstetten", rows(activity).get(1));
    }

    @Test
    public void mapMarkersOpenStoresWithTheirDetails() {
        // The controller is kept so the screen can be paused and resumed below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        settle(root(activity));
        open(activity, NavigationMenuItemType.STORE);
        shadowOf(activity).clearNextStartedActivities(); // the permission request
        // The action_view item switches the store screen from the list to the map.
        shadowOf(activity).clickMenuItem(R.id.action_view);
        // The map gets ready while the screen is paused; its markers come when the screen resumes.
        screen(activity).getChildFragmentManager().executePendingTransactions();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        settle(root(activity));

        Fragment child = screen(activity).getChildFragmentManager().findFragmentById(R.id.container);
        assertTrue(child instanceof StoresMapFragment);
        ViewGroup map = (ViewGroup) child.getView();
        // The map's first child holds one TextView marker per store, five in all.
        ViewGroup markers = (ViewGroup) map.getChildAt(0);
        settleUntil(activity, () -> markers.getChildCount() > 0);
        assertEquals(5, markers.getChildCount());
        Intent bern = openFromMap(activity, map, markers, "Bern Wankdorf");
        Intent lugano = openFromMap(activity, map, markers, "Lugano Pregassona");

        // Back to the list.
        shadowOf(activity).clickMenuItem(R.id.action_view);
        // The same menu item switches back to the list.
        settle(root(activity));
        assertEquals(5, rows(activity).size());

        StoreActivity detail = Robolectric.buildActivity(StoreActivity.class, bern).setup().get();
        settle(detail.getWindow().getDecorView());
        // The detail screen takes its store from the intent's KEY_STORE extra and shows its name
        // as title.
        assertEquals("Bern Wankdorf", detail.getSupportActionBar().getTitle().toString());
        detail.findViewById(R.id.txt_phone).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+41 31 000 30 30", dial.getData().getSchemeSpecificPart());
        detail.findViewById(R.id.txt_address).performClick();
        Store store = (Store) bern.getSerializableExtra(StoreActivity.KEY_STORE);
        String at = store.Latitude + "," + store.Longitude;
        // The address opens a geo URI at the store's coordinates with a query naming the store, as
        // "geo:lat,lng?q=lat,lng(Bern Wankdorf)".
        assertEquals("geo:" + at + "?q=" + at + "(Bern Wankdorf)", nextViewed(detail).toString());
        assertEquals(6, ((TextView) detail.findViewById(R.id.txt_day_opening_times)).getText().toString().split("\n").length);
        // header, three divisions, the footer entry and the footer view
        assertEquals(6, ((ListView) detail.findViewById(R.id.list)).getAdapter().getCount());
        View special = detail.findViewById(R.id.btn_special_openings);
        assertEquals(View.VISIBLE, special.getVisibility());
        special.performClick();
        settle(detail.getWindow().getDecorView());
        SpecialOpeningsFragment openings = (SpecialOpeningsFragment) detail.getSupportFragmentManager().findFragmentByTag(SpecialOpeningsFragment.TAG);
        // The special openings fragment lists one entry for this store.
        assertEquals(1, ((ListView) openings.getView().findViewById(android.R.id.list)).getAdapter().getCount());
        // Back removes the fragment, and the title returns to the store's name.
        detail.onBackPressed();
        settle(detail.getWindow().getDecorView());
        assertEquals("Bern Wankdorf", detail.getSupportActionBar().getTitle().toString());

        // A store without special openings has no such button; made again (rotated), the screen keeps its store.
        ActivityController<StoreActivity> plain = Robolectric.buildActivity(StoreActivity.class, lugano).setup();
        assertEquals(View.GONE, plain.get().findViewById(R.id.btn_special_openings).getVisibility());
        // recreate rebuilds the activity with the same intent; the title shows that the store
        // survives.
        plain.recreate();
        assertEquals("Lugano Pregassona", plain.get().getSupportActionBar().getTitle().toString());
    }

    /**
     * Taps the marker whose text equals the name, checks that the info window names that store,
     * and taps the window. It returns the StoreActivity intent so the caller can build the detail
     * screen; if no marker matches, nothing is tapped and the window check fails.
     */
    private static Intent openFromMap(MainActivity activity, ViewGroup map, ViewGroup markers, String name) {
        for (int i = 0; i < markers.getChildCount(); i++) {
            if (((TextView) markers.getChildAt(i)).getText().toString().equals(name)) markers.getChildAt(i).performClick();
        }
        // The info window is added after the markers, so it is the map's last child.
        View window = map.getChildAt(map.getChildCount() - 1);
        assertEquals(name, ((TextView) window.findViewById(R.id.txt_store_name)).getText().toString());
        window.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(name, ((Store) intent.getSerializableExtra(StoreActivity.KEY_STORE)).Name);
        return intent;
    }
}
