/*
 * Drives the bonus screens of MainActivity end to end against the stub server, which is restarted
 * before every test from a fresh copy of its data directory, optionally with one text replaced so
 * a test can change points or maintenance mode. Helpers sign in over plain HTTP and copy the
 * session into the ApplicationData singleton, open drawer items, and idle the main looper until
 * the app's worker requests are done. Checks then read views, dialogs, toasts, started intents and
 * the server's console output. The static sServer and ApplicationData's state carry over between
 * helper calls within a test.
 */
package com.talrovel.JumboApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.activities.VoucherActivity;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem.NavigationMenuItemType;
import com.talrovel.JumboApp.fragments.account.LoginFragment;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.account.User;
import com.talrovel.JumboApp.models.bonus.UserRewards;
import com.talrovel.JumboApp.stubserver.StubServer;
import com.talrovel.JumboApp.widget.BarCodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BonusJobsTest extends AppTestSupport {

    /** Signs in over HTTP and stores the session as LoginFragment does after a sign-in. */
    static void signIn(MainActivity activity, String path, String body) throws Exception {
        // setDoOutput(true) makes HttpURLConnection send a POST with the JSON body. The App-Token
        // header carries the activity's own application token.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Api-Key", "API_KEY_PLACEHOLDER");
        c.setRequestProperty("App-Token", activity.getApplicationToken());
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // getInputStream sends the request and throws an IOException on an error status, so a
        // rejected sign-in fails the test here rather than later.
        JsonNode node = new ObjectMapper().readTree(c.getInputStream());
        // The token and the current user are stored first, then the bonus data from the same
        // response, and only then does activity.updateBonus() run, so the activity redraws from a
        // complete session.
        ApplicationData.getInstance().setXAuthToken(c.getHeaderField("X-Auth-Token"));
        ApplicationData.getInstance().getUserCache().setCurrentUser(new ObjectMapper().convertValue(node.get("user"), User.class), true);
        ApplicationData.getInstance().updateBonus(node);
        activity.updateBonus();
    }

    static MainActivity startSignedIn(String email) throws Exception {
        MainActivity activity = startMain();
        // Uses the email and password form of sign-in, with the same password that
        // punchCardAfterLoginThroughTheLoginScreen types into the login screen.
        signIn(activity, "users/sign_in", "{\"user\":{\"email\":\"" + email + "\",\"password\":\"Test1234\"}}");
        return activity;
    }

    static void open(MainActivity activity, NavigationMenuItemType type) {
        activity.getNavigationDrawerFragment().selectItemByType(type);
        // The drawer swaps the screen 300 ms later, whatever the load on this machine.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The settle afterwards waits for the requests the new screen starts.
        settle(activity);
    }

    static void settle(Activity activity) {
        // Passing the decor view means settle draws the whole window, including the drawer.
        settle(activity.getWindow().getDecorView());
    }

    /** A fresh server per test, from a copy of the data with one text replaced (none when from is null). */
    static void restartServer(String file, String from, String to) throws Exception {
        // The running server is stopped first so that the new one can bind the same DEFAULT_PORT.
        sServer.stop();
        File dir = Files.createTempDirectory("data").toFile();
        // The relative path is resolved against the test run's working directory; if the folder is
        // missing, listFiles returns null and the loop throws a NullPointerException.
        for (File f : new File("stubs/server/data").listFiles()) {
            String data = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // Only the file whose name equals file is edited, and replace changes every occurrence
            // of from. With file null, equals is always false, so every file is copied unchanged.
            // If from does not occur, the data stays as it was without any error.
            Files.write(new File(dir, f.getName()).toPath(), (f.getName().equals(file) ? data.replace(from, to) : data).getBytes(StandardCharsets.UTF_8));
        }
        // The property is set only for this start call and cleared right after it, so it does not
        // linger into later server starts.
        System.setProperty("server.data", dir.getPath());
        sServer = StubServer.start(StubServer.DEFAULT_PORT);
        System.clearProperty("server.data");
    }

    static void goOffline() {
        // With no active network info, ConnectivityManager reports the device as offline to the
        // app.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Before
    public void freshServer() throws Exception {
        // Each test starts from the unchanged data, so server state that an earlier test altered,
        // such as a generated voucher, does not carry over.
        restartServer(null, null, null);
    }

    /** The exceptions the app logged, to tell from a failed check where a chain stopped. */
    static String warnings() {
        // Only entries at WARN level or above that carry a throwable are kept, one per line, for
        // use as an assertion message.
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.WARN && item.throwable != null) {
                text.append(item.tag).append(": ").append(item.msg).append(' ').append(item.throwable).append('\n');
            }
        }
        return text.toString();
    }

    static boolean visible(Activity activity, int id) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both give false. An id missing from
        // the layout throws a NullPointerException.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity activity, int id) {
        // Buttons are TextViews too, so this also reads tab labels such as vouchersTabButton.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loggedOutShowsLoginPromptAndInfoOverlay() throws Exception {
        // The logged-out text contains markup. The assertion below expects it inside a div of the
        // HTML the overlay loads.
        remoteConfig("info_dialog_active=true\nde_info_dialog_logged_out_text=<b>Neu: Bonus</b>\n");
        MainActivity activity = startMain();
        View prompt = activity.findViewById(R.id.bonus_logged_out);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        WebView overlay = activity.findViewById(R.id.phaseOutOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        String html = shadowOf(overlay).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<div><b>Neu: Bonus</b></div>"));

        // The login button on the logged-out prompt must put a LoginFragment into the container.
        activity.findViewById(R.id.btn_login).performClick();
        settle(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }

    @Test
    public void punchCardAfterLoginThroughTheLoginScreen() throws Exception {
        // Signs in through the real login form rather than signIn, so the app's own request and
        // storage path run.
        MainActivity activity = startMain();
        open(activity, NavigationMenuItemType.ACCOUNT);
        ((EditText) activity.findViewById(R.id.input_email)).setText("anna.muster@example.com");
        ((EditText) activity.findViewById(R.id.input_password)).setText("Test1234");
        activity.findViewById(R.id.btn_login).performClick();
        settle(activity);

        assertFalse(visible(activity, R.id.bonus_logged_out));
        assertEquals("7%", text(activity, R.id.idPercentageWinValue));
        // Passing the reminder text as the message shows the actual text when the check fails.
        assertTrue(text(activity, R.id.idReminder), text(activity, R.id.idReminder).contains("12.50"));
        assertTrue(text(activity, R.id.idBonusValidTo).startsWith("Punkte sammeln bis "));
        assertEquals("Anna Muster", text(activity, R.id.idUserName));
        // The card number is expected in groups of four digits, with the check digit on its own.
        assertEquals("2900 0000 0001 7", ((BarCodeView) activity.findViewById(R.id.idUserCardBarcode)).getBarcodeText());
        assertTrue(visible(activity, R.id.idUserCardBarcode));
        assertTrue(visible(activity, R.id.generateVoucher));
    }

    private static TextView badge(MainActivity activity) {
        ListView rows = activity.findViewById(R.id.navigation_drawer);
        int position = activity.getNavigationDrawerFragment().getPositionByType(NavigationMenuItemType.BONUS);
        // A ListView's children are only its laid-out rows, so the child index is the adapter
        // position minus the first visible position. getChildAt gives null for a row that is off
        // screen.
        return rows.getChildAt(position - rows.getFirstVisiblePosition()).findViewById(R.id.idUnreadCoupons);
    }

    @Test
    public void badgeThenVouchersTabListsCouponsAndClearsIt() throws Exception {
        // The logged-in-with-vouchers text is set here and is only checked later, on the bonus
        // tab.
        remoteConfig("info_dialog_active=true\nde_info_dialog_logged_in_with_vouchers_text=Ihre Gutscheine\n");
        MainActivity activity = startSignedIn("anna.muster@example.com");
        settle(activity);
        assertEquals("1", badge(activity).getText().toString());
        assertEquals(View.VISIBLE, badge(activity).getVisibility());
        open(activity, NavigationMenuItemType.BONUS);
        activity.findViewById(R.id.vouchersTabButton).performClick();
        settle(activity);
        WebView small = activity.findViewById(R.id.phaseOutOverlaySmall);
        // The small info box stays hidden while the vouchers tab is shown.
        assertEquals(View.GONE, small.getVisibility());

        ListView list = activity.findViewById(R.id.voucherViewList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Gutscheine (2)", text(activity, R.id.vouchersTabButton));
        // Opening the vouchers tab marks the coupons as read, which resets the counter and hides
        // the drawer badge.
        assertEquals(0, ApplicationData.getInstance().unreadCoupons);
        assertEquals(View.GONE, badge(activity).getVisibility());
        // Logged in, the bonus tab shows the small info box.
        activity.findViewById(R.id.bonusTabButton).performClick();
        assertEquals(View.VISIBLE, small.getVisibility());
        assertTrue(shadowOf(small).getLastLoadDataWithBaseURL().data.contains("<div>Ihre Gutscheine</div>"));

        // An account without coupons gets the empty view and the plain label.
        activity = startMain();
        signIn(activity, "users/sign_in/facebook", "{\"auth_data\":{\"facebook\":{\"auth_token\":\"fb-token-carla\"}}}");
        open(activity, NavigationMenuItemType.BONUS);
        activity.findViewById(R.id.vouchersTabButton).performClick();
        settle(activity);
        list = activity.findViewById(R.id.voucherViewList);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals("Gutscheine", text(activity, R.id.vouchersTabButton));
    }

    @Test
    public void generateVoucherAfterConfirmReloadsBothLists() throws Exception {
        MainActivity activity = startSignedIn("anna.muster@example.com");
        open(activity, NavigationMenuItemType.BONUS);
        // With points on the card, the button first asks for confirmation, and the dialog message
        // carries the percentage.
        activity.findViewById(R.id.generateVoucher).performClick();
        settle(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("7%"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);

        // After the confirmation the card is back at zero points, so the zero block shows, the
        // button hides and the voucher count goes from 2 to 3.
        assertTrue(visible(activity, R.id.idPercentageZero));
        assertFalse(visible(activity, R.id.generateVoucher));
        assertEquals("Gutscheine (3)", text(activity, R.id.vouchersTabButton));
        // The card's 7 points become a 7 % voucher, listed first.
        activity.findViewById(R.id.vouchersTabButton).performClick();
        settle(activity);
        View newest = ((ListView) activity.findViewById(R.id.voucherViewList)).getChildAt(0);
        // The voucher value starts with an en dash, not a hyphen.
        assertEquals("–7%", ((TextView) newest.findViewById(R.id.txt_voucher_value)).getText().toString());
        assertEquals("7 % Rabatt auf Ihren nächsten Einkauf", ((TextView) newest.findViewById(R.id.txt_voucher_text)).getText().toString());
        activity.findViewById(R.id.bonusTabButton).performClick();

        // With no points left the button asks nothing.
        activity.findViewById(R.id.generateVoucher).performClick();
        settle(activity);
        // No new dialog opens, so the latest one is still the confirmation from before, which its
        // button click has closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fullCardIsRedeemedOnceAfterLoginWithoutAsking() throws Exception {
        // Ten points make a full card. System.out is redirected because the server's request lines
        // are counted from the console output.
        restartServer("accounts.json", "\"current_points\": 7", "\"current_points\": 10");
        PrintStream console = System.out;
        ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
        System.setOut(new PrintStream(serverLog, true));
        // The finally block restores the console even when an assertion or the wait fails.
        try {
            MainActivity activity = AccountJobsTest.login("anna.muster@example.com", "Test1234");
            // The full card draws the win block; the new, empty card then replaces it.
            AccountJobsTest.await(activity, "the new card", () -> activity.findViewById(R.id.idPercentageZero) != null && visible(activity, R.id.idPercentageZero));

            assertNull(ShadowDialog.getLatestDialog());
            // The limit of -1 keeps trailing empty strings, so pieces minus one equals the number
            // of matches even at the end. For example, "x PATCH /api/users/punchcard" splits into
            // 2 pieces, giving 1; without the limit the trailing empty piece is dropped and the
            // count would be 0.
            assertEquals(serverLog.toString(), 1, serverLog.toString().split("PATCH /api/users/punchcard", -1).length - 1);
            // The logged exceptions serve as the failure message, to show where the chain stopped.
            assertFalse(warnings(), visible(activity, R.id.idPercentageWin));
            assertEquals("0%", text(activity, R.id.idPercentageWinValue));
        } finally {
            System.setOut(console);
        }
    }

    @Test
    public void voucherRowOpensVoucherActivity() throws Exception {
        MainActivity activity = startSignedIn("anna.muster@example.com");
        open(activity, NavigationMenuItemType.BONUS);
        activity.findViewById(R.id.vouchersTabButton).performClick();
        settle(activity);
        ListView list = activity.findViewById(R.id.voucherViewList);
        // One row per voucher, in list order: value text, title, and barcode text.
        String[][] expected = {{"–10%", "10 % Rabatt, gewonnen am Glücksrad", "9900 0000 0567 8"}, {"– CHF 10.–", "CHF 10 Rabatt auf Ihren nächsten Einkauf", "9900 0000 0123 4"}};
        for (int i = 0; i < 2; i++) {
            // The click is expected to start VoucherActivity. The captured intent is then used to
            // build that activity, so its extras are what the checks below read.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(VoucherActivity.class.getName(), intent.getComponent().getClassName());
            VoucherActivity voucher = Robolectric.buildActivity(VoucherActivity.class, intent).setup().get();
            assertEquals(expected[i][0], text(voucher, R.id.idDiscountValue));
            assertEquals(expected[i][1], text(voucher, R.id.idVoucherTitle));
            assertEquals(expected[i][2], text(voucher, R.id.idBarcodeText));
            // Only the label's prefix is checked, since the date depends on the server data.
            assertTrue(text(voucher, R.id.idValidToLabel).startsWith("Gültig bis "));
        }
    }

    @Test
    public void infoMenuItemOpensTheLoyaltyTerms() throws Exception {
        MainActivity activity = startMain();
        // clickMenuItem returns true when the activity handled the item, and the item's action is
        // expected to start a view of the loyalty terms page.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_info));
        assertEquals("https://services.example/pages/5/de-ch/loyaltyterms", shadowOf(activity).getNextStartedActivity().getDataString());

        remoteConfig("info_button_disabled=true\n");
        // The config changes after start, so the menu is rebuilt and settled before the item's
        // visibility is read.
        activity.invalidateOptionsMenu();
        settle(activity);
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        assertFalse(bar.getMenu().findItem(R.id.action_info).isVisible());
    }

    @Test
    public void savedRewardsWithoutACouponListShowTheEmptyVouchersTab() throws Exception {
        MainActivity activity = startSignedIn("anna.muster@example.com");
        open(activity, NavigationMenuItemType.BONUS);
        // Overwrites the saved rewards file with an empty UserRewards. Going offline then makes
        // the vouchers tab read this file, and a rewards object without a coupon list must give
        // the empty view.
        try (ObjectOutputStream out = new ObjectOutputStream(activity.openFileOutput(UserRewards.FILENAME, Context.MODE_PRIVATE))) {
            out.writeObject(new UserRewards());
        }
        goOffline();
        activity.findViewById(R.id.vouchersTabButton).performClick();
        settle(activity);
        ListView list = activity.findViewById(R.id.voucherViewList);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    @Test
    public void maintenanceOrOfflineShowsTheSavedCard() throws Exception {
        MainActivity activity = startSignedIn("anna.muster@example.com");
        open(activity, NavigationMenuItemType.BONUS);
        // In maintenance mode, reopening the bonus screen shows the maintenance toast, but the
        // card still shows the 7 % already loaded.
        restartServer("app.json", "\"maintenance_mode\": false", "\"maintenance_mode\": true");
        open(activity, NavigationMenuItemType.BONUS);
        assertEquals(activity.getString(R.string.error_maintenance), ShadowToast.getTextOfLatestToast());
        assertEquals("7%", text(activity, R.id.idPercentageWinValue));

        // Offline, the same card is still shown.
        goOffline();
        open(activity, NavigationMenuItemType.BONUS);
        assertEquals("7%", text(activity, R.id.idPercentageWinValue));
    }
}
