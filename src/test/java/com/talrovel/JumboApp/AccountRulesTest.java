/*
 * Checks the rules the account flows rest on: the client-side checks on the login and registration
 * forms, lifecycle cases such as recreation and leaving while a request runs, the
 * unconfirmed-address dialog, and how server errors are turned into messages. It reuses
 * AccountJobsTest's static helpers, so sMain and the screen flow behave as they do there. This
 * class's own @Before only clears StaticMail.mail; it does not restart the server or capture
 * System.out.
 */
package com.talrovel.JumboApp;

import static com.talrovel.JumboApp.AccountJobsTest.ANNA;
import static com.talrovel.JumboApp.AccountJobsTest.BEN;
import static com.talrovel.JumboApp.AccountJobsTest.MESSAGE;
import static com.talrovel.JumboApp.AccountJobsTest.dialogTap;
import static com.talrovel.JumboApp.AccountJobsTest.dialogText;
import static com.talrovel.JumboApp.AccountJobsTest.facebook;
import static com.talrovel.JumboApp.AccountJobsTest.follow;
import static com.talrovel.JumboApp.AccountJobsTest.login;
import static com.talrovel.JumboApp.AccountJobsTest.myAccount;
import static com.talrovel.JumboApp.AccountJobsTest.openAccountRow;
import static com.talrovel.JumboApp.AccountJobsTest.result;
import static com.talrovel.JumboApp.AccountJobsTest.salutation;
import static com.talrovel.JumboApp.AccountJobsTest.save;
import static com.talrovel.JumboApp.AccountJobsTest.str;
import static com.talrovel.JumboApp.AccountJobsTest.tap;
import static com.talrovel.JumboApp.AccountJobsTest.text;
import static com.talrovel.JumboApp.AccountJobsTest.toast;
import static com.talrovel.JumboApp.AccountJobsTest.type;
import static com.talrovel.JumboApp.AccountJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import com.facebook.login.LoginActivity;

import com.talrovel.JumboApp.activities.AccountActivity;
import com.talrovel.JumboApp.activities.FacebookActivity;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem.NavigationMenuItemType;
import com.talrovel.JumboApp.fragments.DatePickerFragment;
import com.talrovel.JumboApp.fragments.NavigationFactory;
import com.talrovel.JumboApp.fragments.account.ConfirmationEmailFragment;
import com.talrovel.JumboApp.helper.StaticMail;
import com.talrovel.JumboApp.models.ApplicationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;

/** The rules the account jobs rest on (the jobs themselves: AccountJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AppTestSupport {

    @Before
    public void noRememberedMail() {
        StaticMail.mail = null;
    }

    /** LoginFragment.isValid: a password and an address EmailValidator accepts; else nothing is sent. */
    @Test
    public void loginNeedsAnAddressAndAPassword() {
        MainActivity main = login("", "Test1234");
        assertEquals(str(R.string.missing_fields), toast());
        // Rejected addresses: no "@", nothing after the "@", and a space in the local part.
        for (String address : new String[]{"anna.muster", "anna.muster@", "anna muster@example.com"}) {
            // All three rounds expect the same text, so the toast is reset first; otherwise the
            // previous round's toast would pass the assertion.
            ShadowToast.reset();
            type(main, R.id.input_email, address);
            tap(main, R.id.btn_login);
            assertEquals(address, str(R.string.missing_fields), toast());
        }
        // a sent sign-in would have been answered with the invalid-login dialog
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(ApplicationData.getInstance().isUserLoggedIn());
    }

    /** RegistrationFragment.isValidForm (registration): the first thing missing is told; then the server's word. */
    @Test
    public void registrationFormTellsTheFirstMissingThing() {
        MainActivity main = openAccountRow();
        tap(main, R.id.btn_new_account);
        AccountActivity form = follow(main, AccountActivity.class);
        type(form, R.id.input_email, ANNA);

        // Checks run in a fixed order and only the first failure is shown: names, then terms, then
        // empty passwords, then mismatched passwords, then the salutation.
        save(form);
        assertEquals(str(R.string.missing_name), toast());
        type(form, R.id.input_first_name, "Anna");
        save(form);
        // A first name alone still gets missing_name; both names are required.
        assertEquals(str(R.string.missing_name), toast());
        type(form, R.id.input_last_name, "Zweite");
        save(form);
        assertEquals(str(R.string.missing_terms), toast());
        tap(form, R.id.cb_accept);
        save(form);
        assertEquals(str(R.string.missing_fields), toast());
        type(form, R.id.input_password, "Test1234");
        type(form, R.id.input_repeat_password, "Test1243");
        save(form);
        assertEquals(str(R.string.password_not_equal), toast());
        type(form, R.id.input_repeat_password, "Test1234");
        save(form);
        // With matching passwords, the only gap left is the unselected salutation at position 0,
        // which is reported as missing_fields.
        assertEquals(str(R.string.missing_fields), toast());

        // all rules kept: the server's field message, as ErrorProcessor words it
        salutation(form, 2);
        save(form);
        // The form passes every local check, so the request is sent, and the server refuses ANNA's
        // address as already taken; the form stays open.
        assertEquals(str(R.string.error_already_taken), toast());
        assertFalse(form.isFinishing());
    }

    /** The birthday picker keeps its range and hands on the date after the form is made again; leaving while it is sent is fine. */
    @Test
    public void registrationFormSurvivesRecreationAndLeaving() {
        MainActivity main = openAccountRow();
        tap(main, R.id.btn_new_account);
        // The controller is kept so the form can be recreated; it is built from the app's own
        // intent without pausing the main activity.
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class, shadowOf(main).peekNextStartedActivity()).setup();
        controller.get().findViewById(R.id.input_birthdate).performClick();
        // Running the main looper lets the picker's DialogFragment show before the form is
        // recreated.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        AccountActivity form = controller.get();
        // After recreation, the picker is found again by its tag, which shows the fragment was
        // restored.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag(DatePickerFragment.TAG)).getDialog();
        assertTrue("no birthday in the future", picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        // Months are zero-based in DatePickerDialog and GregorianCalendar, so 2 is March.
        picker.updateDate(1990, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text is formatted with the device's date format, the same one the form's
        // field uses.
        assertEquals(DateFormat.getDateFormat(form).format(new GregorianCalendar(1990, 2, 15).getTime()), text(form, R.id.input_birthdate));

        type(form, R.id.input_email, "rosa.rot@example.com");
        type(form, R.id.input_password, "Rosa1234");
        type(form, R.id.input_repeat_password, "Rosa1234");
        type(form, R.id.input_first_name, "Rosa");
        type(form, R.id.input_last_name, "Rot");
        salutation(form, 2);
        form.findViewById(R.id.cb_accept).performClick();
        // The save is clicked without settling, and the form is destroyed at once, so the answer
        // arrives after the form is gone; the test passes if settling the main activity throws
        // nothing.
        shadowOf(form).clickMenuItem(R.id.action_save);
        controller.pause().stop().destroy();
        AccountJobsTest.settle(main);
    }

    /** A sign-in answer that comes after the user left the login screen is dropped. */
    @Test
    public void unconfirmedAnswerAfterLeavingTheLoginScreen() {
        MainActivity main = openAccountRow();
        type(main, R.id.input_email, BEN);
        type(main, R.id.input_password, "Test1234");
        // performClick without settling leaves the sign-in answer pending while the fragment is
        // replaced.
        main.findViewById(R.id.btn_login).performClick();
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, NavigationFactory.buildFragment(NavigationMenuItemType.BONUS)).commitNow();
        AccountJobsTest.settle(main);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Made again while the Facebook sign-in runs, the screen starts no second one and gets the first one's result. */
    @Test
    public void facebookSignInSurvivesRecreationAndABadBirthdayEndsIt() {
        MainActivity main = openAccountRow();
        Intent intent = new Intent(main, FacebookActivity.class).putExtra(FacebookActivity.KEY_FB_TYPE, FacebookActivity.KEY_LOGIN)
                .putExtra("App-Token", main.getApplicationToken());
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, intent).setup();
        // The first sign-in request is saved before recreation, because its intent is needed to
        // deliver the result to the new instance.
        IntentForResult signIn = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.recreate();
        FacebookActivity facebook = controller.get();
        assertNull("a second sign-in", shadowOf(facebook).getNextStartedActivityForResult());
        shadowOf(facebook).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(LoginActivity.EXTRA_TOKEN, "fb-token-carla"));
        AccountJobsTest.settle(facebook);
        // The Facebook result goes to the fragment in the main container, which signs Carla in.
        result(main, facebook);
        assertEquals("Carla", user().first_name);
        ApplicationData.getInstance().logout();

        // Facebook shares a birthday without its year: registering ends with the error message.
        Intent profile = new Intent().putExtra("id", "4712").putExtra("first_name", "Greta").putExtra("last_name", "Grau")
                .putExtra("email", "greta.fb@example.com").putExtra("birthday", "03/15");
        // A birthday with month and day but no year makes registration end, finishing the activity
        // with the facebook_unreachable toast.
        assertTrue(facebook(FacebookActivity.KEY_REGISTER, main, "fb-token-greta", profile).isFinishing());
        assertEquals(str(R.string.facebook_unreachable), toast());
    }

    /** Unconfirmed address at sign-in: "OK" only closes the dialog, the other button opens the resend form. */
    @Test
    public void unconfirmedEmailDialog() {
        MainActivity main = login(BEN, "Test1234");
        // The dialog's title, message and button labels; button1 carries the resend label, not OK.
        assertEquals(str(R.string.confirmation_title), dialogText(androidx.appcompat.R.id.alertTitle));
        assertEquals(str(R.string.unconfirmed_email), dialogText(MESSAGE));
        assertEquals(str(R.string.login_confirmation_email), dialogText(android.R.id.button1));
        dialogTap(main, android.R.id.button2);
        // The negative button starts no activity.
        assertNull(shadowOf(main).peekNextStartedActivity());

        // Tapping sign-in again brings the dialog back so the other button can be tried.
        tap(main, R.id.btn_login);
        dialogTap(main, android.R.id.button1);
        Intent resend = shadowOf(main).peekNextStartedActivity();
        assertEquals(ConfirmationEmailFragment.TAG, resend.getStringExtra(AccountActivity.KEY_FORM_TYPE));
        // The dialog stores BEN's address in StaticMail.mail for the resend form, and the user
        // stays signed out.
        assertEquals(BEN, StaticMail.mail);
        assertFalse(ApplicationData.getInstance().isUserLoggedIn());
    }

    /** ErrorProcessor in the forms: a session the server ended signs out; no answer gives the generic text. */
    @Test
    public void errorMessagesOfTheForms() throws Exception {
        MainActivity main = myAccount(ANNA, "Test1234");
        tap(main, R.id.btn_change_password);
        AccountActivity form = follow(main, AccountActivity.class);
        // A token the server does not know: the next request gets error_signed_out, and the app
        // signs the user out.
        ApplicationData.getInstance().setXAuthToken("a-session-the-server-ended");
        type(form, R.id.input_old_password, "Test1234");
        type(form, R.id.input_new_password, "Neu12345");
        type(form, R.id.input_repeat_password, "Neu12345");
        tap(form, R.id.btn_submit);
        assertEquals(str(R.string.error_signed_out), toast());
        assertFalse(ApplicationData.getInstance().isUserLoggedIn());

        main = login(BEN, "Test1234");
        dialogTap(main, android.R.id.button1);
        AccountActivity resend = follow(main, AccountActivity.class);
        // With the server stopped, the resend request gets no answer and the form shows
        // error_generic; finally restarts the server even when an assertion fails, since this
        // class's @Before does not restart it.
        stopServer();
        try {
            tap(resend, R.id.btn_submit);
            assertEquals(str(R.string.error_generic), toast());
        } finally {
            startServer();
        }
    }
}
