/*
 * Robolectric tests for several pieces of the app, each test on its own: store list sectioning and
 * search, store distances and sorting, drawer row positions and enablement, termination text per
 * language, the file thread's queued work, the token file's folder, and tab selection. Stores and
 * locations are all placed on longitude 8.0, so a distance depends only on the latitude gap, at
 * about 111.2 km per degree. Tests that need ApplicationData call initializedApplication, which
 * tolerates an earlier init. The termination test sets a system property for remote config and
 * clears it afterwards, so later tests do not see its values.
 */
package com.talrovel.JumboApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.adapters.NavigationMenuAdapter;
import com.talrovel.JumboApp.adapters.StoresListAdapter;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem.NavigationMenuItemType;
import com.talrovel.JumboApp.helper.FileHandlerThread;
import com.talrovel.JumboApp.helper.HiddenFileHandler;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.exceptions.ApplicationDataAlreadyInitializedException;
import com.talrovel.JumboApp.models.stores.Store;
import com.talrovel.JumboApp.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The rules under the shell and store jobs: list sections and search, distances, drawer rows, termination text, the
 * file thread, the token file and the tab row.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

    /**
     * Every store shares the address and longitude, so a search hits the address only if the query
     * is in that address, and the stores differ in distance only by latitude.
     */
    private static Store store(String name, String city, double latitude) {
        Store store = new Store();
        store.Name = name;
        store.City = city;
        store.Address = "Hauptstrasse";
        store.Latitude = latitude;
        store.Longitude = 8.0;
        return store;
    }

    /**
     * Same longitude as every store, so the distance is the latitude gap times about 111.2 km; for
     * example, 0.02 degrees is about 2.2 km.
     */
    private static Location at(double latitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(8.0);
        return location;
    }

    /** The application, with ApplicationData set up on it. */
    private static Context initializedApplication() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // The second and later calls throw; that is ignored, so any test can ask for the
            // set-up application in any order.
            ApplicationData.init(context);
        } catch (ApplicationDataAlreadyInitializedException ignored) {
        }
        return context;
    }

    /** The rows as the list shows them: section titles as they are, stores by name. */
    static List<String> rows(StoresListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            // Rows are either a Store or a String section title; a title is added as it is.
            rows.add(item instanceof Store ? ((Store) item).Name : (String) item);
        }
        return rows;
    }

    @Test
    public void storeListGroupsByDistanceAndSearchesCityNameAndAddress() {
        // One degree of latitude is about 111 km.
        ArrayList<Store> stores = new ArrayList<>(Arrays.asList(
                store("Far", "Lugano", 48.5), store("Near", "Bern", 47.02), store("Mid", "Basel", 47.07),
                store("Edge", "Aarau", 47.04), store("Away", "Chur", 47.5)));
        StoresListAdapter adapter = new StoresListAdapter(RuntimeEnvironment.getApplication(), stores);

        adapter.update(null, at(47.0));
        // Distances from 47.0: Near 2.2 km, Edge 4.4, Mid 7.8, Away 55.6, Far 166.8. The expected
        // list has no empty sections, and stores within a section are ordered by distance.
        assertEquals(Arrays.asList("0 - 5 km", "Near", "Edge", "5 - 10 km", "Mid", "50 - 100 km", "Away", "> 100 km", "Far"), rows(adapter));
        assertEquals(StoresListAdapter.ITEM_VIEW_TYPE_TITLE, adapter.getItemViewType(0));

        // Without a location: flat, in the given order, distances reset.
        adapter.update(null, null);
        assertEquals(Arrays.asList("Far", "Near", "Mid", "Edge", "Away"), rows(adapter));
        // With no location, each store's Distance goes back to zero.
        assertEquals(0.0, stores.get(0).Distance, 0.0);

        // City, name or address, in any case; sections keep only matching stores.
        adapter.update("bA", null);
        // Only the city Basel contains "ba" when case is ignored; no name or the shared address
        // does.
        assertEquals(Arrays.asList("Mid"), rows(adapter));
        adapter.update("ar", at(47.0));
        // "ar" matches the names Far and Near and Edge's city Aarau; Mid and Away and their
        // sections drop out.
        assertEquals(Arrays.asList("0 - 5 km", "Near", "Edge", "> 100 km", "Far"), rows(adapter));
        adapter.update("genf", at(47.0));
        // With no match, no section titles remain either.
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void storeDistanceIsInKilometresAndComparatorsOrder() {
        Store near = store("bern", "Bern", 47.1);
        Store far = store("Lugano", "Lugano", 48.0);
        Store same = store("Zürich", "Zürich", 47.1);
        near.setDistance(at(47.0));
        far.setDistance(at(47.0));
        same.setDistance(at(47.0));
        // 0.1 degree of latitude is about 11.12 km, and one degree about 111.2 km.
        assertEquals(11.12, near.Distance, 0.05);
        assertEquals(111.2, far.Distance, 0.3);

        List<Store> stores = new ArrayList<>(Arrays.asList(far, same, near));
        Collections.sort(stores, new Store.CompareDistance());
        // Near and Same are both about 11.12 km away, so the comparator returns 0 and the stable
        // sort leaves Same ahead of Near, as in the input.
        assertEquals(Arrays.asList(same, near, far), stores); // equal distances keep their order
        assertEquals(0, new Store.CompareDistance().compare(near, same));

        Collections.sort(stores, new Store.CompareName());
        // "bern" sorts before "Lugano" and "Zürich" only if case is ignored; a plain compareTo
        // would put the lower-case b last.
        assertEquals(Arrays.asList(near, far, same), stores);
    }

    @Test
    public void drawerRowsHaveFixedPositionsAndOnlyEntriesAreEnabled() {
        Context context = initializedApplication();
        NavigationMenuAdapter adapter = new NavigationMenuAdapter(context);

        assertEquals(0, adapter.findPositionByType(NavigationMenuItemType.LABEL));
        assertEquals(1, adapter.findPositionByType(NavigationMenuItemType.BONUS));
        assertEquals(4, adapter.findPositionByType(NavigationMenuItemType.STORE));
        assertEquals(5, adapter.findPositionByType(NavigationMenuItemType.HEADER));
        assertEquals(adapter.getCount() - 1, adapter.findPositionByType(NavigationMenuItemType.LANGUAGE));
        // A type with no row gives the size, which selectItemAtPosition ignores.
        assertEquals(adapter.getCount(), adapter.findPositionByType(NavigationMenuItemType.DIVIDER));
        assertEquals(null, adapter.findItemByType(NavigationMenuItemType.DIVIDER));

        for (int i = 0; i < adapter.getCount(); i++) {
            NavigationMenuItem item = (NavigationMenuItem) adapter.getItem(i);
            NavigationMenuItemType type = item.getNavigationItemType();
            // LABEL and HEADER rows are disabled and every other type is enabled; the type name is
            // the failure message.
            assertEquals(type.name(), type != NavigationMenuItemType.LABEL && type != NavigationMenuItemType.HEADER, adapter.isEnabled(i));
            // An item's id is its position in the list.
            assertEquals(i, adapter.getItemId(item));
        }
        assertFalse(adapter.areAllItemsEnabled());
        // An item that is not in the list gets -1.
        assertEquals(-1, adapter.getItemId(new NavigationMenuItem("", NavigationMenuItemType.BONUS)));
    }

    @Test
    public void terminationTextFollowsTheLanguageWithGermanForOthers() throws Exception {
        // Only German, French and Italian texts are configured, so any other language has to fall
        // back to German.
        AppTestSupport.remoteConfig("de_app_termination_text=Eingestellt\nfr_app_termination_text=Arrêtée\nit_app_termination_text=Chiusa\n");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
            // The method is private, so the test calls it through reflection.
            Method html = MainActivity.class.getDeclaredMethod("updateTerminationAssetsHtml", String.class);
            html.setAccessible(true);
            assertTrue(((String) html.invoke(activity, "it")).contains("Chiusa"));
            assertTrue(((String) html.invoke(activity, "fr")).contains("Arrêtée"));
            assertTrue(((String) html.invoke(activity, "de")).contains("Eingestellt"));
            String other = (String) html.invoke(activity, "en");
            assertTrue(other.contains("Eingestellt"));
            // The template placeholder must be replaced even on the fallback path.
            assertFalse(other.contains("{injected_content}"));
        } finally {
            // The property stays set for the whole JVM, so it is removed even if an assertion
            // fails.
            System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        }
    }

    @Test
    public void fileThreadRunsWhatWasAskedBeforeItsLooperInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Creates an empty file so that the queued delete has something to remove.
        context.openFileOutput("punch_card.txt", Context.MODE_PRIVATE).close();
        BlockingQueue<Object> read = new LinkedBlockingQueue<>();
        HandlerThread callbacks = new HandlerThread("callbacks");
        callbacks.start();
        FileHandlerThread thread = new FileHandlerThread(context);
        // Replies arrive on a separate looper thread; the queue hands the read value back to the
        // test thread.
        thread.setCallback(new Handler(callbacks.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == FileHandlerThread.READ) read.add(msg.obj);
            }
        });
        // All four requests are queued before start(), and they must run in the order given: the
        // second save overwrites the first, and the read comes last.
        thread.saveData("user.txt", "Anna");
        thread.saveData("user.txt", "Annette");
        thread.delete("punch_card.txt");
        thread.getData("user.txt");
        thread.start();
        // poll waits at most 5 seconds and returns null on timeout, which fails the assertion.
        assertEquals("Annette", read.poll(5, TimeUnit.SECONDS));
        assertFalse(new File(context.getFilesDir(), "punch_card.txt").exists());
    }

    @Test
    public void tokenFileIsPrivateAndMadeInAnExistingFolder() {
        Context context = initializedApplication();
        // The hidden folder is created in the app's private files directory first; the test then
        // checks that the token round-trips and that nothing is written under external storage.
        new File(context.getFilesDir(), ".jumbo").mkdirs();
        HiddenFileHandler.saveToFile("app-token-1");
        assertEquals("app-token-1", HiddenFileHandler.loadAppToken());
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".jumbo").exists());
    }

    @Test
    public void tabsReportTheirOwnIndexAndTheFirstCanBeSelected() {
        TabLayout tabs = new TabLayout(RuntimeEnvironment.getApplication());
        tabs.addTab("Karte");
        tabs.addTab("Gutscheine");
        List<Integer> clicked = new ArrayList<>();
        tabs.setSelectionChangedListener((index, byClick) -> clicked.add(index));
        // The tab is selected through code.
        tabs.setCurrentTab(0);
        assertTrue(tabs.getChildAt(0).isSelected());
        tabs.getChildAt(1).performClick();
        tabs.getChildAt(0).performClick();
        // Only the click on the second tab may reach the listener, so the listener list holds just
        // index 1.
        assertEquals(Collections.singletonList(1), clicked);
    }
}
