/*
 * Drives the account flows end to end through MainActivity, AccountActivity and FacebookActivity
 * under Robolectric. Each test gets a freshly restarted server, and everything printed to
 * System.out is captured so that links in the server's mails can be read back. The static helpers
 * build on each other: start creates the main activity and keeps its controller in sMain, then
 * open, login, loggedIn and myAccount navigate the drawer and sign in. follow runs the activity
 * the app just started, and back returns its result and resumes the main activity. follow and back
 * read sMain, so a test must call start (directly or through a helper) before using them. The
 * helpers are static and package-visible so AccountRulesTest reuses them.
 */
package com.talrovel.JumboApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.login.LoginActivity;
import com.talrovel.JumboApp.activities.AccountActivity;
import com.talrovel.JumboApp.activities.FacebookActivity;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem.NavigationMenuItemType;
import com.talrovel.JumboApp.fragments.account.CustomerCardFragment;
import com.talrovel.JumboApp.fragments.account.LoginFragment;
import com.talrovel.JumboApp.fragments.account.MyAccountFragment;
import com.talrovel.JumboApp.fragments.account.SetFBPasswordFragment;
import com.talrovel.JumboApp.fragments.bonus.BonusFragment;
import com.talrovel.JumboApp.helper.StaticMail;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.account.User;
import com.talrovel.JumboApp.widget.BarCodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account jobs through the app's own screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

    /**
     * Seed account that signs in with "Test1234" and reaches Bonus; several jobs change its name,
     * address or password, which is why the server is reset before each test.
     */
    static final String ANNA = "anna.muster@example.com";
    /**
     * Seed account whose sign-in with "Test1234" is answered with the unconfirmed-address dialog
     * instead of Bonus.
     */
    static final String BEN = "ben.beispiel@example.com";
    /**
     * Id of the message TextView inside an alert dialog; dialogText(MESSAGE) reads a dialog's body
     * text.
     */
    static final int MESSAGE = android.R.id.message;
    /**
     * Static, so it carries over between tests and helpers; each start call replaces it. follow
     * compares against it, and both follow and back pause and resume through it.
     */
    private static ActivityController<MainActivity> sMain;
    /**
     * The real console stream, restored after each test so later output is not written into a
     * stale buffer.
     */
    private static PrintStream sConsole;
    /** What the server printed during the test, with the mails it would send. */
    static ByteArrayOutputStream sMails;

    /** Every job starts from the seed accounts, since jobs change them (e-mail, password). */
    @Before
    public void freshServer() throws Exception {
        // Stopped and started in this order so each test sees only the seed accounts; this runs
        // before System.out is redirected, so any output from the restart goes to the real
        // console.
        stopServer();
        startServer();
        // StaticMail.mail is static and the app sets it (AccountRulesTest expects BEN there after
        // the resend button), so it is cleared to keep one test's address out of the next.
        StaticMail.mail = null;
        sMails = new ByteArrayOutputStream();
        sConsole = System.out;
        // Autoflush is on, so each println the server makes reaches sMails at once, and
        // openMailedLink can read it while the test is still running.
        System.setOut(new PrintStream(sMails, true));
    }

    @After
    public void restoreConsole() {
        // @After runs even when the test fails, so the console is restored in every case.
        System.setOut(sConsole);
    }

    // ---- helpers, also used by AccountRulesTest ----

    /** The app as its user starts it, kept to pause while another screen is in front. */
    static MainActivity start() {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // follow can pause it and back can resume it.
        sMain = Robolectric.buildActivity(MainActivity.class).setup();
        settle(sMain.get());
        return sMain.get();
    }

    static void settle(Activity activity) {
        // Settles from the window's decor view, so every view in the activity is included.
        settle(activity.getWindow().getDecorView());
    }

    /** Settles until the app's answer has come (a loaded machine is slow), then checks it. */
    static void await(Activity activity, String what, BooleanSupplier condition) {
        // At most 8 rounds, stopping as soon as the condition holds. For example, if the answer
        // arrives during the third round, the loop ends after three settles and the assertion
        // passes; after 8 rounds without it, the assertion fails with the message in what.
        for (int i = 0; i < 8 && !condition.getAsBoolean(); i++) {
            settle(activity);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static BooleanSupplier shows(MainActivity main, Class<?> screen) {
        // Evaluated again on every call, so await sees each new fragment in R.id.container as it
        // replaces the old one.
        return () -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    static MainActivity open(MainActivity main, NavigationMenuItemType row, Class<?> screen) {
        // Selecting the row alone may not swap the fragment at once, hence the await on the
        // expected class.
        main.getNavigationDrawerFragment().selectItemByType(row);
        await(main, screen.getSimpleName(), shows(main, screen));
        return main;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        // Settling after the click lets the work the click queued run before the caller makes its
        // assertions.
        activity.findViewById(id).performClick();
        settle(activity);
    }

    static void salutation(Activity form, int position) {
        ((Spinner) form.findViewById(R.id.input_salutation)).setSelection(position);
    }

    static void save(Activity activity) {
        // The shadow calls the activity's options-item handling for the save item just as a
        // toolbar tap would.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        settle(activity);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String str(int id) {
        return ApplicationData.getApplicationContext().getString(id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String dialogText(int id) {
        // Reads from the most recent dialog, which may belong to an earlier step if the current
        // one showed none.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** android.R.id.button1 is a dialog's positive button, button2 the negative one. */
    static void dialogTap(Activity activity, int button) {
        // Settling afterwards runs whatever the button's listener triggered, for example finishing
        // the form.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        settle(activity);
    }

    static User user() {
        // The signed-in user as the app caches it; the tests read fields such as email and
        // first_name from it after sign-in.
        return ApplicationData.getInstance().getUserCache().getCurrentUser();
    }

    static MainActivity openAccountRow() {
        // Signed out, the Account row opens LoginFragment, which every login path starts from.
        return open(start(), NavigationMenuItemType.ACCOUNT, LoginFragment.class);
    }

    static MainActivity login(String email, String password) {
        MainActivity main = openAccountRow();
        type(main, R.id.input_email, email);
        type(main, R.id.input_password, password);
        // tap settles only once; callers that need the server's answer wait for it through await,
        // as loggedIn does.
        tap(main, R.id.btn_login);
        return main;
    }

    /** Signed in, the app opens Bonus. */
    static MainActivity loggedIn(String email, String password) {
        MainActivity main = login(email, password);
        // Sign-in is judged done only when Bonus is shown, so a failed sign-in fails here with
        // that message.
        await(main, "Bonus after sign-in", shows(main, BonusFragment.class));
        return main;
    }

    static MainActivity myAccount(String email, String password) {
        // Selecting Account while signed in shows MyAccountFragment instead of LoginFragment.
        return open(loggedIn(email, password), NavigationMenuItemType.ACCOUNT, MyAccountFragment.class);
    }

    /** Runs the activity that from started last (with the app's own intent); the app pauses. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // peekNextStartedActivity leaves the entry in place; the assertion makes sure the app
        // started the expected class.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Only the main activity is paused; when from is, for example, a FacebookActivity, the
        // main activity stays as it is.
        if (from == sMain.get()) {
            sMain.pause();
        }
        // Built from the app's own intent, so extras such as the form type or a prefilled address
        // arrive exactly as the app sent them.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity);
        return activity;
    }

    /** The finished screen hands its result to the app (if it was asked for one); the app resumes. */
    static void back(Activity started) {
        assertTrue("finished", started.isFinishing());
        // getNextStartedActivityForResult removes the entry it returns; a negative request code
        // means the screen was started without asking for a result, so nothing is delivered.
        IntentForResult request = shadowOf(sMain.get()).getNextStartedActivityForResult();
        if (request != null && request.requestCode >= 0) {
            shadowOf(sMain.get()).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        }
        // Resumed whether or not a result was delivered, matching the pause in follow.
        sMain.resume();
        settle(sMain.get());
    }

    /** Opens the last link of that kind the server mailed, as the user's browser would. */
    static int openMailedLink(String path) throws Exception {
        Matcher m = Pattern.compile("http://\\S+" + Pattern.quote(path) + "\\S+").matcher(sMails.toString("UTF-8"));
        String link = null;
        // Keeps the last match, so when several mails contain the same kind of link, the newest
        // one is opened.
        while (m.find()) {
            link = m.group();
        }
        assertNotNull("mailed " + path, link);
        // Returns the HTTP status of the request; the jobs expect 200 before retrying with the
        // confirmed address.
        return ((HttpURLConnection) new URL(link).openConnection()).getResponseCode();
    }

    static String accountRow(MainActivity main) {
        // The row's label reads as signed in or signed out, and the jobs compare it with those two
        // strings.
        return main.getNavigationDrawerFragment().getItemByType(NavigationMenuItemType.ACCOUNT).getNavigationItemLabel();
    }

    /** FacebookActivity of that kind, signed in on the stand-in sign-in page with token and profile. */
    static FacebookActivity facebook(String kind, MainActivity main, String token, Intent profile) {
        Intent intent = new Intent(main, FacebookActivity.class)
                .putExtra(FacebookActivity.KEY_FB_TYPE, kind).putExtra("App-Token", main.getApplicationToken());
        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
        // During setup, the activity starts the Facebook LoginActivity for a result; the test
        // answers that request itself with RESULT_OK.
        IntentForResult signIn = shadowOf(facebook).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Without a profile, the result carries only the token; with one, the profile's extras and
        // the token travel in the same intent.
        Intent result = (profile != null ? profile : new Intent()).putExtra(LoginActivity.EXTRA_TOKEN, token);
        shadowOf(facebook).receiveResult(signIn.intent, Activity.RESULT_OK, result);
        settle(facebook);
        return facebook;
    }

    /** Its result goes to the screen that asked (request code 1), as onActivityResult. */
    static void result(MainActivity main, Activity finished) {
        // Request code 1 goes straight to the fragment in the container, bypassing back; the main
        // activity was never paused here, so no resume is needed.
        main.getSupportFragmentManager().findFragmentById(R.id.container)
                .onActivityResult(1, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle(main);
    }

    // ---- jobs ----

    @Test
    public void logInAfterMissingFieldsAndAWrongPassword() {
        // An empty password stops sign-in with a toast.
        MainActivity main = login(ANNA, "");
        assertEquals(str(R.string.missing_fields), toast());

        type(main, R.id.input_password, "Falsch123");
        tap(main, R.id.btn_login);
        // A wrong password gets a dialog rather than a toast, and the user stays signed out.
        assertEquals(str(R.string.invalid_email_or_password), dialogText(MESSAGE));
        assertFalse(ApplicationData.getInstance().isUserLoggedIn());

        type(main, R.id.input_password, "Test1234");
        tap(main, R.id.btn_login);
        await(main, "Bonus after sign-in", shows(main, BonusFragment.class));
        assertEquals(ANNA, user().email);
        // A successful sign-in stores a non-empty session token.
        assertTrue(ApplicationData.getInstance().getXAuthToken().length() > 0);
        assertEquals(str(R.string.ndf_account_logged_in), accountRow(main));
    }

    @Test
    public void registerConfirmAndLogIn() throws Exception {
        MainActivity main = openAccountRow();
        type(main, R.id.input_email, "nora.neu@example.com");
        tap(main, R.id.btn_new_account);
        AccountActivity form = follow(main, AccountActivity.class);
        assertEquals("nora.neu@example.com", text(form, R.id.input_email));
        type(form, R.id.input_password, "Neu12345");
        type(form, R.id.input_repeat_password, "Neu12345");
        type(form, R.id.input_first_name, "Nora");
        type(form, R.id.input_last_name, "Neu");
        // Position 0 is rejected as missing (see changeProfile), so 2 is used as a real salutation
        // choice.
        salutation(form, 2);
        tap(form, R.id.cb_accept);
        save(form);
        assertEquals(str(R.string.register_successfull), dialogText(MESSAGE));
        // The positive button finishes the form, and back then hands its result to the main
        // activity.
        dialogTap(form, android.R.id.button1);
        back(form);

        // back on Login with the new address; it needs the mailed link first
        assertEquals("nora.neu@example.com", text(main, R.id.input_email));
        type(main, R.id.input_password, "Neu12345");
        tap(main, R.id.btn_login);
        // The account exists but its address is not confirmed yet, so sign-in gets the unconfirmed
        // dialog.
        assertEquals(str(R.string.unconfirmed_email), dialogText(MESSAGE));
        assertEquals(200, openMailedLink("/users/confirmation?"));
        // The fields still hold the address and password, so the same tap signs in once the link
        // has been opened.
        tap(main, R.id.btn_login);
        await(main, "Bonus after sign-in", shows(main, BonusFragment.class));
        assertEquals("Nora", user().first_name);
        assertNull("no birthdate was picked", user().birthdate);
    }

    @Test
    public void forgottenPassword() {
        MainActivity main = openAccountRow();
        type(main, R.id.input_email, ANNA);
        tap(main, R.id.btn_forget_password);
        AccountActivity form = follow(main, AccountActivity.class);
        assertEquals(ANNA, text(form, R.id.input_email));

        // A malformed address is refused with the singular missing_field toast before any lookup.
        type(form, R.id.input_email, "kein-mail");
        tap(form, R.id.btn_submit);
        assertEquals(str(R.string.missing_field), toast());
        type(form, R.id.input_email, "niemand@example.com");
        tap(form, R.id.btn_submit);
        // A well-formed address with no account gets account_not_found.
        assertEquals(str(R.string.account_not_found), toast());

        type(form, R.id.input_email, ANNA);
        tap(form, R.id.btn_submit);
        assertEquals(str(R.string.forget_password_confirmation), dialogText(MESSAGE));
        // The reset mail is found only in the captured output, by the token parameter in its link.
        assertTrue(sMails.toString().contains("reset_password_token="));
        dialogTap(form, android.R.id.button1);
        // Confirming the dialog finishes the form without returning through back.
        assertTrue(form.isFinishing());
    }

    @Test
    public void resendConfirmation() {
        MainActivity main = login(BEN, "Test1234");
        // On the unconfirmed dialog, the positive button opens the resend form (AccountRulesTest
        // checks the button labels).
        dialogTap(main, android.R.id.button1);
        AccountActivity form = follow(main, AccountActivity.class);
        assertEquals(BEN, text(form, R.id.input_email));
        // The address comes from the sign-in attempt and cannot be edited on this form.
        assertFalse(form.findViewById(R.id.input_email).isEnabled());
        tap(form, R.id.btn_submit);
        assertEquals(str(R.string.confirmation_email_successfull), toast());
        // The server's print of the outgoing mail shows the resend went to BEN.
        assertTrue(sMails.toString().contains("mail to ben.beispiel@example.com"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void myAccountAndLogOut() {
        MainActivity main = myAccount(ANNA, "Test1234");
        assertEquals("Anna Muster", text(main, R.id.idUserName));
        assertEquals(ANNA, text(main, R.id.idUserMail));

        // Logging out also switches the drawer's Account row back to its signed-out label.
        tap(main, R.id.btn_logout);
        assertFalse(ApplicationData.getInstance().isUserLoggedIn());
        assertEquals(str(R.string.ndf_account_logged_out), accountRow(main));
        // Account opens Login again, and Bonus shows its signed-out view.
        open(main, NavigationMenuItemType.ACCOUNT, LoginFragment.class);
        open(main, NavigationMenuItemType.BONUS, BonusFragment.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bonus_logged_out).getVisibility());
    }

    @Test
    public void changeProfile() {
        MainActivity main = myAccount(ANNA, "Test1234");
        tap(main, R.id.btn_change_account);
        AccountActivity form = follow(main, AccountActivity.class);
        assertEquals("Anna", text(form, R.id.input_first_name));
        // The profile form hides the address, which has its own change flow.
        assertEquals(View.GONE, form.findViewById(R.id.input_email).getVisibility());

        // Salutation position 0 counts as missing, so saving is refused.
        salutation(form, 0);
        save(form);
        assertEquals(str(R.string.missing_fields), toast());
        salutation(form, 2);
        type(form, R.id.input_first_name, "Annette");
        save(form);
        assertEquals(str(R.string.update_sucessful), toast());
        // back delivers the form's result, which reloads the user, and the new name then appears
        // in the cached user and on screen.
        back(form);
        assertEquals("Annette", user().first_name);
        await(main, "new name shown", () -> "Annette Muster".equals(text(main, R.id.idUserName)));
    }

    @Test
    public void changeEmail() throws Exception {
        MainActivity main = myAccount(ANNA, "Test1234");
        tap(main, R.id.btn_change_email);
        AccountActivity form = follow(main, AccountActivity.class);
        assertEquals(ANNA, text(form, R.id.input_old_email));

        type(form, R.id.input_new_email, BEN);
        tap(form, R.id.btn_submit);
        // An address that already belongs to another account is refused with the server's
        // already-taken message.
        assertEquals(str(R.string.error_already_taken), toast());

        type(form, R.id.input_new_email, "anna.neu@example.com");
        tap(form, R.id.btn_submit);
        assertEquals(str(R.string.change_email_description), dialogText(MESSAGE));
        dialogTap(form, android.R.id.button1);
        // The result's action tells MyAccountFragment which change took place.
        assertEquals(MyAccountFragment.ACTION_EMAIL_CHANGED, shadowOf(form).getResultIntent().getAction());
        back(form);
        // Changing the address does not sign the user out.
        assertTrue(ApplicationData.getInstance().isUserLoggedIn());

        // the new address counts once its mailed link is opened
        assertEquals(200, openMailedLink("/users/confirmation?"));
        // Selecting Account again reloads the profile, which now carries the confirmed new
        // address.
        main.getNavigationDrawerFragment().selectItemByType(NavigationMenuItemType.ACCOUNT);
        await(main, "new address shown", () -> "anna.neu@example.com".equals(text(main, R.id.idUserMail)));
    }

    @Test
    public void changePassword() {
        MainActivity main = myAccount(ANNA, "Test1234");
        // Saved so the test can show that a password change issues a new session token.
        String oldToken = ApplicationData.getInstance().getXAuthToken();
        tap(main, R.id.btn_change_password);
        AccountActivity form = follow(main, AccountActivity.class);
        type(form, R.id.input_old_password, "Test1234");
        ((TextView) form.findViewById(R.id.input_old_password)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue("Next moves on", form.findViewById(R.id.input_new_password).isFocused());

        type(form, R.id.input_old_password, "Falsch123");
        type(form, R.id.input_new_password, "Neu12345");
        type(form, R.id.input_repeat_password, "Neu12345");
        tap(form, R.id.btn_submit);
        // A wrong old password gets error_invalid.
        assertEquals(str(R.string.error_invalid), toast());

        type(form, R.id.input_old_password, "Test1234");
        tap(form, R.id.btn_submit);
        assertEquals(str(R.string.change_password_success), toast());
        assertFalse(oldToken.equals(ApplicationData.getInstance().getXAuthToken()));
        back(form);
        assertTrue(ApplicationData.getInstance().isUserLoggedIn());
        // Logging out and signing in with the new password shows the server stored the change.
        tap(main, R.id.btn_logout);
        loggedIn(ANNA, "Neu12345");
    }

    @Test
    public void setPasswordForFacebookAccount() {
        MainActivity main = openAccountRow();
        // The Facebook token signs into a seeded account that has no password set.
        result(main, facebook(FacebookActivity.KEY_LOGIN, main, "fb-token-carla", null));
        assertEquals("carla.fb@example.com", user().email);
        assertFalse(user().password_set);

        // The form is started directly with the set-password form type instead of through follow,
        // so the main activity is not paused and back is not used.
        Intent intent = new Intent(main, AccountActivity.class).putExtra(AccountActivity.KEY_FORM_TYPE, SetFBPasswordFragment.TAG)
                .putExtra("App-Token", main.getApplicationToken());
        AccountActivity form = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        type(form, R.id.input_new_password, "Carla123");
        // Unlike registration, a mismatched repeat here gets missing_fields rather than
        // password_not_equal.
        type(form, R.id.input_repeat_password, "Carla124");
        tap(form, R.id.btn_submit);
        assertEquals(str(R.string.missing_fields), toast());
        type(form, R.id.input_repeat_password, "Carla123");
        tap(form, R.id.btn_submit);
        assertEquals(str(R.string.change_password_success), toast());
        assertEquals(MyAccountFragment.ACTION_PASSWORD_CHANGED, shadowOf(form).getResultIntent().getAction());

        // Signing out and back in with the address and new password shows the account now has a
        // password.
        ApplicationData.getInstance().logout();
        loggedIn("carla.fb@example.com", "Carla123");
    }

    @Test
    public void facebookLogInRegisterAndLink() {
        // log in: an identity no account is linked to is "not found"
        MainActivity main = openAccountRow();
        // A token linked to no account makes the activity finish at once with account_not_found.
        assertTrue(facebook(FacebookActivity.KEY_LOGIN, main, "fb-token-nobody", null).isFinishing());
        assertEquals(str(R.string.account_not_found), toast());
        result(main, facebook(FacebookActivity.KEY_LOGIN, main, "fb-token-carla", null));
        assertTrue(ApplicationData.getInstance().isUserLoggedIn());
        assertEquals("Carla", user().first_name);
        ApplicationData.getInstance().logout();

        // register: the form comes prefilled from the Facebook profile, without password fields
        Intent profile = new Intent().putExtra("id", "4711").putExtra("first_name", "Fritz").putExtra("last_name", "Feder")
                .putExtra("gender", "male").putExtra("email", "fritz.fb@example.com").putExtra("birthday", "03/15/1990");
        // Registration continues into an AccountActivity prefilled from the profile extras.
        FacebookActivity register = facebook(FacebookActivity.KEY_REGISTER, main, "fb-token-fritz", profile);
        AccountActivity form = follow(register, AccountActivity.class);
        assertEquals("Fritz", text(form, R.id.input_first_name));
        assertEquals("fritz.fb@example.com", text(form, R.id.input_email));
        assertEquals(View.GONE, form.findViewById(R.id.input_password).getVisibility());
        // The profile's gender "male" selects salutation position 1.
        assertEquals(1, ((Spinner) form.findViewById(R.id.input_salutation)).getSelectedItemPosition());
        tap(form, R.id.cb_accept);
        save(form);
        assertEquals(str(R.string.register_successfull), dialogText(MESSAGE));
        dialogTap(form, android.R.id.button1);
        // The form finishes itself; back is not used because the main activity was not paused
        // here.
        assertTrue(form.isFinishing());
        assertTrue(sMails.toString().contains("mail to fritz.fb@example.com"));

        // link: Anna's account gets a Facebook identity; My account reloads the profile
        main = myAccount(ANNA, "Test1234");
        FacebookActivity link = facebook(FacebookActivity.KEY_LINK, main, "fb-token-anna", null);
        // The toast appears as soon as linking succeeds, but the cached user keeps facebook false
        // until the result reaches My account and the profile is reloaded.
        assertEquals(str(R.string.my_account_linked_to_fb), toast());
        assertFalse(user().facebook);
        result(main, link);
        await(main, "linked profile", () -> user().facebook);
    }

    /** The drawer has no row for the card: it opens through the host's selection callback. */
    @Test
    public void customerCard() {
        MainActivity main = loggedIn(ANNA, "Test1234");
        // Calls the host's selection callback directly with a KUNDENKARTE item; the trailing 0 is
        // passed as the item's last argument.
        main.onNavigationDrawerItemSelected(new NavigationMenuItem(main, R.string.customer_card_title, NavigationMenuItemType.KUNDENKARTE, 0));
        await(main, "CustomerCardFragment", shows(main, CustomerCardFragment.class));
        assertEquals("Anna Muster", text(main, R.id.txt_name));
        BarCodeView barcode = main.findViewById(R.id.barcode);
        // The card's number as the barcode view shows it, grouped by spaces.
        assertEquals("2900 0000 0001 7", barcode.getBarcodeText());
        assertEquals(View.VISIBLE, barcode.getVisibility());
    }
}
