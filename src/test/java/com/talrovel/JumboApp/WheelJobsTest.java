/*
 * Robolectric tests of the wheel-of-fortune screen against a backend server that is restarted
 * before each test, some tests with edited JSON answers. spin drives a drag gesture on the wheel's
 * container and advances the main looper so the result screen appears, and assertResult checks
 * which result view is shown. labelUnderTheArrow draws the wheel face on a canvas that intercepts
 * drawText and finds which label, once turned by the wheel's rotation, stands nearest 12 o'clock.
 * The cases cover a signed-in spin shown again online and offline, a spin made offline and
 * confirmed later, a signed-out player, and maintenance mode.
 */
package com.talrovel.JumboApp;

import static com.talrovel.JumboApp.BonusJobsTest.open;
import static com.talrovel.JumboApp.BonusJobsTest.text;
import static com.talrovel.JumboApp.BonusJobsTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem.NavigationMenuItemType;
import com.talrovel.JumboApp.fragments.account.LoginFragment;
import com.talrovel.JumboApp.fragments.wheel.WheelOfFortuneFragment;
import com.talrovel.JumboApp.widget.WheelFortune;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WheelJobsTest extends AppTestSupport {

    @Before
    public void freshServer() throws Exception {
        // Null arguments restart the server with its answers unedited, so no test sees another
        // test's edits.
        BonusJobsTest.restartServer(null, null, null);
    }

    /** Drags on the wheel, releases it and lets the spin run out. */
    static void spin(MainActivity activity) {
        View container = activity.findViewById(R.id.wof_container);
        long t = SystemClock.uptimeMillis();
        // A 100 ms drag, 100 px right and 80 px down from near the top edge, then a release; the
        // looper is advanced 3.1 s so the spin and its result can finish.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 20, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 100, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        settle(activity.getWindow().getDecorView());
    }

    /** Asserts the result screen for the winning field: the voucher for a value, else the lost view. */
    static void assertResult(MainActivity activity, String value, String valueType, boolean registerShown) {
        View lost = activity.findViewById(R.id.game_lost);
        // A zero value and a signed-out player both end on the lost view; the register button
        // there is shown only when signed out.
        if (value.equals("0") || registerShown) {
            assertEquals(View.VISIBLE, lost.getVisibility());
            assertEquals(registerShown ? View.VISIBLE : View.GONE, lost.findViewById(R.id.btn_register).getVisibility());
        } else {
            assertTrue(visible(activity, R.id.voucherView));
            // For example, percentage "10" shows "10.0 %" and amount "5" shows "CHF 5.–".
            assertEquals("percentage".equals(valueType) ? value + ".0 %" : "CHF " + value + ".–", text(activity, R.id.idDiscountValue));
        }
    }

    /**
     * Draws the wheel's face once and returns the label that stands nearest to 12 o'clock, where
     * the arrow points, once the face is turned by the wheel's rotation.
     */
    static String labelUnderTheArrow(WheelFortune wheel) {
        View face = wheel.getChildAt(0);
        // Single-element arrays let the anonymous canvas update these values; 360 is above the
        // largest possible distance from the top, 180, so the first label always replaces it.
        String[] label = {null};
        float[] nearest = {360};
        face.draw(new Canvas(Bitmap.createBitmap(face.getWidth(), face.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                Matrix matrix = new Matrix();
                getMatrix(matrix);
                // The text's horizontal centre at the canvas's vertical middle, mapped through the
                // canvas's current matrix, which holds any rotation applied for that field.
                float[] centre = {x + paint.measureText(text) / 2, getHeight() / 2f};
                matrix.mapPoints(centre);
                double angle = Math.toDegrees(Math.atan2(centre[1] - getHeight() / 2f, centre[0] - getWidth() / 2f));
                // atan2 puts 12 o'clock at -90 degrees, so adding 90 and the wheel's rotation
                // makes the top 0; the double modulo folds any angle into -180..180. Example: a
                // label at 3 o'clock with no rotation gives 0+0+90=90, 630 mod 360 is 270, and
                // 270-180 is 90 degrees from the top.
                float fromTop = (float) Math.abs(((angle + wheel.getRotation() + 90) % 360 + 540) % 360 - 180);
                if (fromTop < nearest[0]) {
                    nearest[0] = fromTop;
                    label[0] = text;
                }
            }
        });
        return label[0];
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signedInSpinConfirmsAndShowsTheResultAgainAndOffline() throws Exception {
        // Only prizes can be won, so the field under the arrow has a label to check.
        BonusJobsTest.restartServer("games.json", "\"value\": \"0\", \"currency\": \"CHF\", \"value_type\": \"amount\", \"winnable\": true",
                "\"value\": \"0\", \"currency\": \"CHF\", \"value_type\": \"amount\", \"winnable\": false");
        MainActivity activity = BonusJobsTest.startSignedIn("anna.muster@example.com");
        open(activity, NavigationMenuItemType.WHEEL);
        WheelFortune wheel = activity.findViewById(R.id.wheel);
        // Twelve fields give 30 degrees each.
        assertEquals(12, wheel.getTotalNumberOfFields());
        assertFalse(visible(activity, R.id.btn_register));
        String value = wheel.getWinItem().gameElementValue;
        String type = wheel.getWinItem().value_type;

        spin(activity);
        // Example: win position 3 gives 360-90+1440-60 = 1650 degrees, which includes four full
        // turns.
        assertEquals(360 - Math.round(30f * wheel.getWinPosition()) + 1440 - 60, wheel.getRotation(), 0.01);
        assertEquals(value + ".-", labelUnderTheArrow(wheel));
        assertResult(activity, value, type, false);

        // The same day the server answers with the played game and its coupons.
        open(activity, NavigationMenuItemType.WHEEL);
        assertResult(activity, value, type, false);

        // Offline, the saved result is shown.
        BonusJobsTest.goOffline();
        // The sticky connectivity broadcast makes the app notice it has gone offline before the
        // screen is opened again.
        activity.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        open(activity, NavigationMenuItemType.WHEEL);
        assertResult(activity, value, type, false);
    }

    @Test
    public void spinOfflineIsConfirmedOnceBackOnline() throws Exception {
        MainActivity activity = BonusJobsTest.startSignedIn("anna.muster@example.com");
        open(activity, NavigationMenuItemType.WHEEL);
        WheelFortune wheel = activity.findViewById(R.id.wheel);
        String value = wheel.getWinItem().gameElementValue;
        String type = wheel.getWinItem().value_type;
        BonusJobsTest.goOffline();
        spin(activity);

        // Reports a connected Wi-Fi network and broadcasts the change, which lets the app confirm
        // the spin made offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(activity.getWindow().getDecorView());
        assertResult(activity, value, type, false);
    }

    @Test
    public void signedOutPlayerGetsTheRegisterButton() {
        MainActivity activity = startMain();
        open(activity, NavigationMenuItemType.WHEEL);
        // Made again from its saved state, the screen keeps one game, which still spins.
        Fragment saved = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        WheelOfFortuneFragment again = new WheelOfFortuneFragment();
        // The fragment's saved state is copied into a new instance, which then replaces it.
        again.setInitialSavedState(activity.getSupportFragmentManager().saveFragmentInstanceState(saved));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, again).commitNow();
        settle(activity.getWindow().getDecorView());
        // After being rebuilt, the screen must hold only one game child fragment.
        assertEquals(1, again.getChildFragmentManager().getFragments().size());
        assertTrue(visible(activity, R.id.btn_register));
        spin(activity);
        // A signed-out player always gets the lost view with the register button.
        assertResult(activity, "0", "amount", true);

        activity.findViewById(R.id.game_lost).findViewById(R.id.btn_register).performClick();
        settle(activity.getWindow().getDecorView());
        // The register button leads to the login screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }

    @Test
    public void maintenanceShowsItsMessageAndInfoOpensTheRules() throws Exception {
        // The app answer is edited to report maintenance.
        BonusJobsTest.restartServer("app.json", "\"maintenance_mode\": false", "\"maintenance_mode\": true");
        MainActivity activity = startMain();
        open(activity, NavigationMenuItemType.WHEEL);
        assertEquals(activity.getString(R.string.error_maintenance), ShadowToast.getTextOfLatestToast());
        assertFalse(visible(activity, R.id.game_lost));
        assertFalse(visible(activity, R.id.voucherView));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_info));
        // The info menu item starts an activity that opens the game rules URL.
        assertEquals("https://shop.example/pages/1/de-ch/gamerules", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
