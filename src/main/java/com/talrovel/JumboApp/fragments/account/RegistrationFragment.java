/*
 * Collects a user's account data in a form with three modes (registration, Facebook sign-up and
 * profile update), chosen by the "key_form_type" intent extra, and sends it to the "users"
 * endpoint. onCreateView binds the views, and setUpForm pre-fills them from a User passed in the
 * intent. The save menu item runs saveData, which copies the widgets into mFormData, validates it
 * and sends it as a POST, or as a PATCH in update mode. A successful response either shows
 * RegistrationConfirmationDialog, which finishes the activity with RESULT_OK, or stores the
 * returned user in the cache and finishes with RESULT_FIRST_USER. mCalendar holds the chosen
 * birthdate, which the picker, its listener and setFormData all share.
 */
package com.talrovel.JumboApp.fragments.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.adapters.CustomSpinnerAdapter;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem;
import com.talrovel.JumboApp.fragments.BaseFragment;
import com.talrovel.JumboApp.fragments.DatePickerFragment;
import com.talrovel.JumboApp.fragments.NavigationFactory;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.helper.ApiaryJSONHelper;
import com.talrovel.JumboApp.helper.ErrorProcessor;
import com.talrovel.JumboApp.helper.StaticMail;
import com.talrovel.JumboApp.httpclient.AppConnection;
import com.talrovel.JumboApp.httpclient.AsyncCallback;
import com.talrovel.JumboApp.httpclient.HttpResponse;
import com.talrovel.JumboApp.httpclient.ParameterMap;
import com.talrovel.JumboApp.httpclient.RequestMethod;
import com.talrovel.JumboApp.httpclient.UrlBuilder;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.account.User;
import com.yc.utils.common.StringUtil;
import com.yc.utils.common.Util;
import com.yc.utils.common.WidgetUtil;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment for the user registration and profile update form.
 */
public class RegistrationFragment extends BaseFragment {
    public static final String TAG = "RegistrationFragment";
    /**
     * Form-type values are compared against the "key_form_type" intent extra; KEY_REGISTER is the
     * default when that extra is empty.
     */
    public static final String KEY_REGISTER = "key_register";
    public static final String KEY_USER = "key_user";
    /**
     * KEY_FACEBOOK serves two roles: it is a form-type value, and it is the intent extra key that
     * sendData reads the Facebook UID from.
     */
    public static final String KEY_FACEBOOK = "key_facebook";
    public static final String KEY_UPDATE = "key_update";
    private static final String PHONE_PATTERN = "(\\+41)\\s?(\\d{2})\\s?(\\d{3})\\s?(\\d{2})\\s?(\\d{2})";
    /**
     * The email is kept static so the static nested RegistrationConfirmationDialog can reach it,
     * since that dialog holds no reference to this fragment.
     */
    private static String staticMail;

    private List<String> mSalutationList;
    private CustomSpinnerAdapter salutationAdapter;

    private User mUser;

    private EditText mEmailText;
    private EditText mPasswordText;
    private EditText mRepeatPasswordText;
    private Spinner mGenderSpinner;

    private EditText mFirstNameText;
    private EditText mLastNameText;
    private EditText mBirthdayText;
    private TextView mAGBLabel;

    private EditText mPhoneText;
    private Spinner mCountrySpinner;
    private EditText mZipText;

    private CheckBox mNewsletterCheckBox;
    private CheckBox mAcceptCheckBox;

    private BaseActivity mActivity;

    private String mFormType;
    /**
     * The same yyyy-MM-dd format parses the incoming mUser.birthdate and formats the birthdate
     * that is sent, so both sides use one representation.
     */
    private SimpleDateFormat mBirthdayFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * mFormData is a snapshot of the widgets, rebuilt by setFormData; validation and sending read
     * this object, not the views.
     */
    private User mFormData;
    /**
     * mCalendar is the currently chosen birthdate; it seeds the picker and is formatted into
     * mFormData.birthdate.
     */
    private Calendar mCalendar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A missing or empty extra falls back to registration mode.
        mFormType = getActivity().getIntent().getStringExtra("key_form_type");
        if (StringUtil.isEmpty(mFormType)) {
            mFormType = KEY_REGISTER;
        }

        // mUser may be null, for example on a fresh registration; setUpForm then leaves the fields
        // empty.
        mUser = (User) getActivity().getIntent().getSerializableExtra(KEY_USER);
        mCalendar = Calendar.getInstance();

        // A birthday picker restored after recreation delivers to this form again.
        DatePickerFragment picker = (DatePickerFragment) getActivity().getSupportFragmentManager().findFragmentByTag(DatePickerFragment.TAG);
        if (picker != null) {
            picker.setOnDateSetListener(mBirthdaySetListener);
        }
    }


    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
                             Bundle pSavedInstanceState) {
        // The screen view is tracked only for register and update modes; Facebook mode tracks
        // nothing here.
        if (KEY_REGISTER.equals(mFormType)) {
            TrackApp.getInstance().trackScreenView("login/register");
        } else if (KEY_UPDATE.equals(mFormType)) {
            TrackApp.getInstance().trackScreenView("more/account/changeprofile");
        }

        View view = pInflater.inflate(R.layout.fragment_registration, pContainer, false);


        mSalutationList = Arrays.asList(getResources().getStringArray(R.array.salutation_array));
        salutationAdapter = new CustomSpinnerAdapter(getActivity(), mSalutationList, R.layout.item_spinner_row);

        mEmailText = (EditText) view.findViewById(R.id.input_email);
        // set user email
        Bundle bundle = this.getArguments();
        mPasswordText = (EditText) view.findViewById(R.id.input_password);
        // A pre-filled email moves focus to the password field, so the user can start typing the
        // password directly.
        if (bundle != null && bundle.containsKey("old_mail")) {
            String email = bundle.getString("old_mail");
            mEmailText.setText(email);
            if (!email.equals("")) {
                mPasswordText.requestFocus();
            }

        }

        mRepeatPasswordText = (EditText) view.findViewById(R.id.input_repeat_password);
        // hide password fields for Facebook login
        if (mFormType.equals(KEY_FACEBOOK)) {
            mPasswordText.setVisibility(View.GONE);
            mRepeatPasswordText.setVisibility(View.GONE);
        }

        mGenderSpinner = (Spinner) view.findViewById(R.id.input_salutation);
        mGenderSpinner.setAdapter(salutationAdapter);
        // This tints the spinner's background drawable with the brand colour.
        mGenderSpinner.getBackground().setColorFilter(getResources().getColor(R.color.jumbo_blue), PorterDuff.Mode.SRC_ATOP);

        mFirstNameText = (EditText) view.findViewById(R.id.input_first_name);
        mFirstNameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mLastNameText = (EditText) view.findViewById(R.id.input_last_name);
        mLastNameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mBirthdayText = (EditText) view.findViewById(R.id.input_birthdate);
        mBirthdayText.setOnClickListener(mShowBirthdayPickerListener);
        mAGBLabel = (TextView) view.findViewById(R.id.idAGBLabel);

        mNewsletterCheckBox = (CheckBox) view.findViewById(R.id.cb_newsletter);
        mAcceptCheckBox = (CheckBox) view.findViewById(R.id.cb_accept);

        // show given values
        setUpForm();

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Register mode gets its own menu resource; the other modes use the account menu. Both are
        // expected to offer action_save.
        if (mFormType.equals(KEY_REGISTER)) {
            inflater.inflate(R.menu.create_account_menu, menu);
        } else {
            inflater.inflate(R.menu.menu_account, menu);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveData();
            // The root view is disabled while a request is pending; both callback paths of
            // mAsyncCallBackUserRegistration enable it again.
            getView().setEnabled(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast requires the host activity to be a BaseActivity; onDetach clears the reference
        // again.
        mActivity = (BaseActivity) getActivity();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is chosen after the activity exists, because mActivity is set in onAttach.
        if (KEY_UPDATE.equals(mFormType)) {
            mActivity.setTitle(R.string.change_account_title);
        } else {
            mActivity.setTitle(R.string.register_title);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }


    @Override
    public void onPause() {
        super.onPause();
        WidgetUtil.hideVirtualKeyboard(getActivity(), getView());
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mRepeatPasswordText.setOnClickListener(null);
        // Releasing the listener drops the view's reference to this fragment's listener object
        // when the view is destroyed.
        mBirthdayText.setOnClickListener(null);
    }


    private void setUpForm() {
        // A fresh User is created for every form setup; setFormData fills it from the widgets.
        mFormData = new User();

        mRepeatPasswordText.setOnEditorActionListener(mTextActionListener);
        // The picker defaults to 1 January 1975 when no birthdate is known. Only the date fields
        // are set, and the time of day stays at the current time, which the date-only formats
        // ignore.
        mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.YEAR, 1975);
        mCalendar.set(Calendar.MONTH, Calendar.JANUARY);
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);

        if (mUser != null) {
            mEmailText.setText(mUser.email);
            mFirstNameText.setText(mUser.first_name);
            mPasswordText.setText(mUser.password);
            mRepeatPasswordText.setText(mUser.password);
            mLastNameText.setText(mUser.last_name);
            mNewsletterCheckBox.setChecked(mUser.opt_in_newsletter);
            mAcceptCheckBox.setChecked(mUser.accept_terms);

            // Hide Registration Part if in 'My Account' Mode
            if (KEY_UPDATE.equals(mFormType)) {
                ((View) mAcceptCheckBox.getParent()).setVisibility(View.GONE);
                mEmailText.setVisibility(View.GONE);
                mPasswordText.setVisibility(View.GONE);
                mRepeatPasswordText.setVisibility(View.GONE);
            }

            if (!StringUtil.isEmpty(mUser.birthdate)) {
                try {
                    // A birthdate that cannot be parsed leaves the calendar at the 1975 default.
                    Date date = mBirthdayFormat.parse(mUser.birthdate);
                    mCalendar.setTime(date);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


            if (!StringUtil.isEmpty(mUser.gender)) {
                // Spinner positions 1 and 2 match the mapping in setFormData, where 1 is "male"
                // and anything else non-zero is "female". Position 0 stays for an unknown gender.
                mGenderSpinner.setSelection(mUser.isMaleGender() ? 1 : 2);

            }
        }

        // The stored date is shown through the same path the picker uses. For example,
        // "1980-05-17" becomes onDateSet(1980, 4, 17), and the field then shows that date in the
        // device format. If parsing failed above, this shows 1 January 1975 instead.
        if (mUser != null && !StringUtil.isEmpty(mUser.birthdate)) {
            mBirthdaySetListener.onDateSet(null, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar
                    .get(Calendar.DAY_OF_MONTH));
        }

        // read initial form values
        setFormData();


        mAGBLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                // Tapping the terms label opens them through NavigationFactory.showAGB, using the
                // hosting activity.
                NavigationFactory.showAGB(getActivity());
            }
        });
    }


    /**
     * Checks whether all information is set to send the user data to the webservice. On registration, first name,
     * last name, accepted terms and matching passwords are mandatory; the gender is always mandatory. A toast is
     * shown for the first missing field.
     *
     * @return true if the form is valid
     */
    private boolean isValidForm() {
        // Checks run in this order, and only the first failure is reported. In register mode the
        // name comes first, then terms, then the password; the gender check applies to every mode.
        if (KEY_REGISTER.equals(mFormType)) {
            if (StringUtil.isEmpty(mFormData.first_name) || StringUtil.isEmpty(mFormData.last_name)) {
                showErrorMessage(R.string.missing_name);
                return false;
            }

            if (!mFormData.accept_terms) {
                showErrorMessage(R.string.missing_terms);
                return false;
            }

            //check if password is matching
            if (StringUtil.isEmpty(mFormData.password)) {
                showErrorMessage(R.string.missing_fields);
                return false;
            }

            // The repeat field is read directly from the view because mFormData has no slot for
            // it.
            if (!mFormData.password.equals(mRepeatPasswordText.getText().toString())) {
                showErrorMessage(R.string.password_not_equal);
                return false;
            }

        }
        if (StringUtil.isEmpty(mFormData.gender)) {
            showErrorMessage(R.string.missing_fields);
            return false;
        }

        return true;
    }


    private void showErrorMessage(int pResIdMessage) {
        // The application context keeps the toast independent of whether the fragment is still
        // attached.
        Toast.makeText(ApplicationData.getApplicationContext(), pResIdMessage, Toast.LENGTH_LONG).show();
    }


    /**
     * Puts mandatory information about user set on the screen into data structure.
     */
    private void setFormData() {
        mFormData.email = mEmailText.getText().toString();
        mFormData.password = mPasswordText.getText().toString();
        // Position 0 maps to an empty gender, which isValidForm rejects; position 1 maps to
        // "male", and any other position to "female".
        mFormData.gender = mGenderSpinner.getSelectedItemPosition() == 0 ? "" : (mGenderSpinner.getSelectedItemPosition() == 1 ? "male"
                : "female");
        mFormData.first_name = mFirstNameText.getText().toString();
        mFormData.last_name = mLastNameText.getText().toString();
        // Birthdate is taken from mCalendar once the field shows a date. A form where no date was
        // picked sends none.
        mFormData.birthdate = StringUtil.isEmpty(mBirthdayText.getText().toString()) ? null : mBirthdayFormat.format(mCalendar.getTimeInMillis());
        mFormData.opt_in_newsletter = mNewsletterCheckBox.isChecked();
        mFormData.accept_terms = mAcceptCheckBox.isChecked();
    }


    private void saveData() {
        WidgetUtil.hideVirtualKeyboard(getActivity(), getView());
        // The widgets are re-read right before validation, so the latest edits are what gets
        // checked and sent.
        setFormData();

        if (isValidForm()) {
            sendData();
        }

    }


    /**
     * Sends request to API for user registration.
     */
    private void sendData() {
        String url = UrlBuilder.url("users");
        ParameterMap headers = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());
        // For non-Facebook forms this extra may be absent, and the null UID is then passed on to
        // makeUserJSON.
        String facebookUID = getActivity().getIntent().getStringExtra(KEY_FACEBOOK);

        byte[] content = ApiaryJSONHelper.makeUserJSON(mFormData, facebookUID, getActivity()).toString().getBytes();
        // An update modifies the existing user with PATCH; registration and Facebook sign-up
        // create one with POST.
        RequestMethod method = KEY_UPDATE.equals(mFormType) ? RequestMethod.PATCH : RequestMethod.POST;
        // The request is handed the callback below, which receives the response or the exception.
        new AppConnection(getActivity(), url, headers, content, mAsyncCallBackUserRegistration, method, "");
    }

    private AsyncCallback mAsyncCallBackUserRegistration = new AsyncCallback() {

        @Override
        public void onComplete(HttpResponse response) {
            // Undoes the disable done in onOptionsItemSelected. onError does the same, so the form
            // is re-enabled on both paths; a form already left has no view.
            if (getView() != null) {
                getView().setEnabled(true);
            }
            // A null response, or a fragment no longer attached to an activity, only gets logged.
            if (response != null && getActivity() != null) {
                // Any status of 400 or above counts as a failure and goes to ErrorProcessor. Lower
                // statuses are treated as success and their body is passed on.
                if (response.getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    ErrorProcessor.handleError(response, getActivity());
                    if (KEY_REGISTER.equals(mFormType)) {
                        TrackApp.getInstance().trackEvent("Registration", "Send", "Error");
                    } else if (KEY_UPDATE.equals(mFormType)) {
                        TrackApp.getInstance().trackEvent("ChangeProfile", "Send", "Error");
                    }
                } else {
                    if (KEY_REGISTER.equals(mFormType)) {
                        TrackApp.getInstance().trackEvent("Registration", "Send", "Success");
                    } else if (KEY_UPDATE.equals(mFormType)) {
                        TrackApp.getInstance().trackEvent("ChangeProfile", "Send", "Success");
                    }

                    Util.log(false, TAG, response.getBodyAsString());
                    completeRegistration(response.getBodyAsString());

                }
            } else {
                Util.log(false, TAG, "response is null");
            }
        }


        @Override
        public void onError(Exception pException) {
            if (getView() != null) {
                getView().setEnabled(true);
            }
            // The base class handles the exception first, and then it is logged with this
            // fragment's tag.
            super.onError(pException);
            Util.loge(TAG, pException.getMessage(), pException);
        }

    };


    private void completeRegistration(String pJSONString) {
        // A new account, whether from the normal form or from Facebook, always ends with the
        // confirmation dialog; the entered email is kept for it in staticMail.
        if (KEY_REGISTER.equals(mFormType) || KEY_FACEBOOK.equals(mFormType)) {
            staticMail = mFormData.email;
            showConfirmationDialog();
        } else {
            Toast.makeText(getActivity(), getString(R.string.update_sucessful), Toast.LENGTH_SHORT).show();

            if (KEY_FACEBOOK.equals(mFormType)) {
                showConfirmationDialog();
            } else if (!ApplicationData.getInstance().getUserCache().getCurrentUser().email.equals(mFormData.email)) {
                // email was changed
                showConfirmationDialog();
            } else {
                // In account mode, store updated user object and send intent
                storeData(pJSONString);
                if (getActivity() != null) {
                    Intent data = new Intent();
                    data.putExtra("key_form_type", KEY_UPDATE);
                    // RESULT_FIRST_USER, together with the KEY_UPDATE form type, tells the caller
                    // that the profile was updated in place.
                    getActivity().setResult(Activity.RESULT_FIRST_USER, data);
                    getActivity().finish();
                }
            }
        }

    }


    /**
     * Updates user data with information returned by service.
     */
    private void storeData(String pServiceResponse) {
        ObjectMapper mapper = new ObjectMapper();

        try {
            User userData;
            JsonNode tree = mapper.readValue(pServiceResponse, JsonNode.class);
            // The service response wraps the user in a "user" object, and only that node is mapped
            // to User.
            JsonNode node = tree.get("user");
            userData = mapper.convertValue(node, User.class);
            // The locally entered password is kept whenever one was typed, so the cached user
            // still carries it after the update.
            if (!StringUtil.isEmpty(mFormData.password)) {
                userData.password = mFormData.password;
            }

            // Any failure while parsing or mapping is only printed, and the cached user stays as
            // it was.
            ApplicationData.getInstance().getUserCache().setCurrentUser(userData, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Listener for Password field, switches action to the next possible input.
     */
    private TextView.OnEditorActionListener mTextActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView
                                              pTextView, int pActionId, KeyEvent pKeyEvent) {
            // In the shown code this listener is attached only to the repeat-password field. Its
            // action moves on to the gender spinner and opens its dropdown.
            if (pTextView == mRepeatPasswordText) {
                mGenderSpinner.requestFocus();
                mGenderSpinner.performClick();
            } else if (pTextView == mZipText) {
                mCountrySpinner.requestFocus();
                mCountrySpinner.performClick();
            } else if (pTextView == mPhoneText) {
            }
            WidgetUtil.hideVirtualKeyboard(getActivity(), getView());
            // Returning false leaves the event unconsumed, so the keyboard's default handling of
            // the action still runs.
            return false;
        }

    };


    /**
     * Listener to show a dialog with a date picker.
     */
    private View.OnClickListener mShowBirthdayPickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View pView) {
            WidgetUtil.hideVirtualKeyboard(getActivity(), pView);
            // The picker opens on the date held in mCalendar, which is either the last chosen date
            // or 1 January 1975.
            DatePickerFragment fragment = DatePickerFragment.newInstance(mCalendar.get(Calendar.YEAR),
                    mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            Calendar now = Calendar.getInstance();
            long currentTime = now.getTimeInMillis();
            // Selectable dates range from exactly 100 years ago up to now, so future birthdates
            // cannot be picked.
            now.set(Calendar.YEAR, now.get(Calendar.YEAR) - 100);
            fragment.setDateRange(now.getTimeInMillis(), currentTime);
            // The listener is set again in onCreate when the picker is restored after recreation.
            fragment.setOnDateSetListener(mBirthdaySetListener);
            fragment.show(getActivity().getSupportFragmentManager(), DatePickerFragment.TAG);
        }
    };

    private DatePickerDialog.OnDateSetListener mBirthdaySetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker pView, int pYear, int pMonthOfYear, int pDayOfMonth) {
            // The month arrives zero-based and is shifted by one. For example, (1975, 0, 1) gives
            // "1.1.1975", which the lenient dd.MM.yyyy parse reads as 1 January 1975.
            String date = pDayOfMonth + "." + (pMonthOfYear + 1) + "." + (pYear);
            SimpleDateFormat pickerDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            try {
                Date convertedDate = pickerDateFormat.parse(date);
                mCalendar.setTime(convertedDate);

                // The field shows the date in the device's date format, while mCalendar keeps the
                // value that is sent.
                String formattedDate = DateFormat.getDateFormat(getActivity()).format(convertedDate);
                mBirthdayText.setText(formattedDate);
            } catch (ParseException e) {
            }

        }
    };


    private void showConfirmationDialog() {
        // After the fragment is detached there is no activity or fragment manager, so nothing is
        // shown.
        if (getActivity() != null) {
            RegistrationConfirmationDialog dialog = new RegistrationConfirmationDialog();
            dialog.show(getActivity().getSupportFragmentManager(), TAG);
        }
    }


    /**
     * This static nested dialog is recreated by the framework without the fragment. It therefore
     * reads its email from the static staticMail, and its form type falls back to KEY_REGISTER
     * unless setFormType is called.
     */
    public static class RegistrationConfirmationDialog extends DialogFragment {
        private static final String TAG = "RegistrationConfirmationDialog";
        private String mFormType = KEY_REGISTER;


        public RegistrationConfirmationDialog() {
        }


        public void setFormType(String pFormType) {
            mFormType = pFormType;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getActivity().getTitle().toString();
            // Register mode shows the registration success text; every other form type shows the
            // change-email description.
            int message = mFormType.equals(KEY_REGISTER) ? R.string.register_successfull : R.string.change_email_description;

            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface pDialog, int pWhich) {
                            // End dialog and activity
                            dismiss();
                            Intent data = new Intent();
                            // Only in register mode is the email published through StaticMail, and
                            // the drawer switched to the account entry when the host is
                            // MainActivity.
                            if (mFormType.equals(KEY_REGISTER)) {
                                // keep the registered mail statically available
                                StaticMail.mail = staticMail;
                                if (getActivity() instanceof MainActivity) {// check if the host is the main activity
                                    ((MainActivity) getActivity()).getNavigationDrawerFragment().selectItemByType
                                            (NavigationMenuItem.NavigationMenuItemType.ACCOUNT);
                                }
                            }

                            // A form type equal to ChangeEmailFragment.TAG marks the result intent
                            // with the action "email_changed".
                            if (mFormType.equals(ChangeEmailFragment.TAG)) {
                                data.setAction("email_changed");
                            }

                            data.putExtra("key_form_type", mFormType);
                            // The form type is returned in the result so the caller can tell which
                            // flow completed.
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                        }
                    }).setCancelable(false).create();


            // Show Dialog and style button
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface pDialog) {
                    // The positive button exists only once the dialog is shown, so its colour is
                    // set in the show listener.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.jumbo_blue));
                }
            });

            return dialog;
        }

    }
}
