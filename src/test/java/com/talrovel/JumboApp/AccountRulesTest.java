package com.talrovel.JumboApp;

import static com.talrovel.JumboApp.AccountJobsTest.ANNA;
import static com.talrovel.JumboApp.AccountJobsTest.BEN;
import static com.talrovel.JumboApp.AccountJobsTest.MESSAGE;
import static com.talrovel.JumboApp.AccountJobsTest.dialogTap;
import static com.talrovel.JumboApp.AccountJobsTest.dialogText;
import static com.talrovel.JumboApp.AccountJobsTest.follow;
import static com.talrovel.JumboApp.AccountJobsTest.login;
import static com.talrovel.JumboApp.AccountJobsTest.myAccount;
import static com.talrovel.JumboApp.AccountJobsTest.openAccountRow;
import static com.talrovel.JumboApp.AccountJobsTest.salutation;
import static com.talrovel.JumboApp.AccountJobsTest.save;
import static com.talrovel.JumboApp.AccountJobsTest.str;
import static com.talrovel.JumboApp.AccountJobsTest.tap;
import static com.talrovel.JumboApp.AccountJobsTest.toast;
import static com.talrovel.JumboApp.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talrovel.JumboApp.activities.AccountActivity;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.fragments.account.ConfirmationEmailFragment;
import com.talrovel.JumboApp.helper.StaticMail;
import com.talrovel.JumboApp.models.ApplicationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        for (String address : new String[]{"anna.muster", "anna.muster@", "anna muster@example.com"}) {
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

        save(form);
        assertEquals(str(R.string.missing_name), toast());
        type(form, R.id.input_first_name, "Anna");
        save(form);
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
        assertEquals(str(R.string.missing_fields), toast());

        // all rules kept: the server's field message, as ErrorProcessor words it
        salutation(form, 2);
        save(form);
        assertEquals(str(R.string.error_already_taken), toast());
        assertFalse(form.isFinishing());
    }

    /** Unconfirmed address at sign-in: "OK" only closes the dialog, the other button opens the resend form. */
    @Test
    public void unconfirmedEmailDialog() {
        MainActivity main = login(BEN, "Test1234");
        assertEquals(str(R.string.confirmation_title), dialogText(androidx.appcompat.R.id.alertTitle));
        assertEquals(str(R.string.unconfirmed_email), dialogText(MESSAGE));
        assertEquals(str(R.string.login_confirmation_email), dialogText(android.R.id.button1));
        dialogTap(main, android.R.id.button2);
        assertNull(shadowOf(main).peekNextStartedActivity());

        tap(main, R.id.btn_login);
        dialogTap(main, android.R.id.button1);
        Intent resend = shadowOf(main).peekNextStartedActivity();
        assertEquals(ConfirmationEmailFragment.TAG, resend.getStringExtra(AccountActivity.KEY_FORM_TYPE));
        assertEquals(BEN, StaticMail.mail);
        assertFalse(ApplicationData.getInstance().isUserLoggedIn());
    }

    /** ErrorProcessor in the forms: a session the server ended signs out; no answer gives the generic text. */
    @Test
    public void errorMessagesOfTheForms() throws Exception {
        MainActivity main = myAccount(ANNA, "Test1234");
        tap(main, R.id.btn_change_password);
        AccountActivity form = follow(main, AccountActivity.class);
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
        stopServer();
        try {
            tap(resend, R.id.btn_submit);
            assertEquals(str(R.string.error_generic), toast());
        } finally {
            startServer();
        }
    }
}
