/*
 * Shows one account form, picked by a string extra. On first creation it reads the form tag from
 * the launching intent, builds the matching fragment with any prefilled email, and adds it to the
 * container under that same tag. A missing or unknown tag gets the registration form. Both the
 * hardware back key and the action-bar home item are tracked before the default back handling
 * runs. The app token comes from an intent extra rather than the inherited field.
 */
package com.talrovel.JumboApp.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.fragments.account.ChangeEmailFragment;
import com.talrovel.JumboApp.fragments.account.ChangePasswordFragment;
import com.talrovel.JumboApp.fragments.account.ConfirmationEmailFragment;
import com.talrovel.JumboApp.fragments.account.ForgetPassword;
import com.talrovel.JumboApp.fragments.account.RegistrationFragment;
import com.talrovel.JumboApp.fragments.account.SetFBPasswordFragment;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.helper.StaticMail;
import com.talrovel.JumboApp.models.ApplicationData;

public class AccountActivity extends BaseActivity {
    public final static String KEY_FORM_TYPE = "key_form_type";
    public final static String KEY_USER_DATA = "key_user_data";

    private static final String TAG = "AccountActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        setContentView(R.layout.activity_account);

        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // already added, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            final String typeForm = getIntent().getStringExtra(KEY_FORM_TYPE);

            Fragment form = getFragmentFromType(typeForm);

            // The form tag is also the fragment tag, so the fragment can later be found by the
            // same string; the add still goes through even if state was already saved.
            getSupportFragmentManager().beginTransaction().add(R.id.container, form, typeForm).commitAllowingStateLoss();
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // The home arrow goes through onBackPressed so it is tracked the same way as the hardware
        // back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        TrackApp.getInstance().trackEvent("Registration","Go","Back");
        super.onBackPressed();
    }

    @Override
    public String getApplicationToken() {
        // Replaces the inherited token with the "App-Token" intent extra, which is null when the
        // launching intent did not set it.
        return getIntent().getStringExtra("App-Token");
    }

    /**
     * Each check calls equals on the fragment's TAG constant, so a null typeForm matches nothing
     * and falls through to the registration form.
     */
    private Fragment getFragmentFromType(String typeForm) {

        if (ChangeEmailFragment.TAG.equals(typeForm)) {
            ChangeEmailFragment form = new ChangeEmailFragment();
            Bundle b = new Bundle();
            // Needs a current user in the cache, whose email becomes the "old_mail" argument.
            b.putString("old_mail", ApplicationData.getInstance().getUserCache().getCurrentUser().email);
            form.setArguments(b);
            return form;
        }
        if (ChangePasswordFragment.TAG.equals(typeForm)) {
            return new ChangePasswordFragment();
        }
        if (SetFBPasswordFragment.TAG.equals(typeForm)) {
            return new SetFBPasswordFragment();
        }
        if (ForgetPassword.TAG.equals(typeForm)) {
            ForgetPassword fgf = new ForgetPassword();
            // Arguments are attached only when a static mail is set; otherwise the fragment gets
            // no arguments bundle at all.
            if (StaticMail.mail != null) {
                Bundle b = new Bundle();
                b.putString("old_mail", StaticMail.mail);
                fgf.setArguments(b);
            }

            return fgf;
        }

        if (ConfirmationEmailFragment.TAG.equals(typeForm)) {
            return new ConfirmationEmailFragment();
        }
        RegistrationFragment rf = new RegistrationFragment();
        if (StaticMail.mail != null) {
            Bundle b = new Bundle();
            b.putString("old_mail", StaticMail.mail);
            rf.setArguments(b);
        }
        return rf;
    }

}
