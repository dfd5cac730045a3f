/*
 * Shows a loyalty screen with two tabs for the logged-in user: a punch card and a voucher list. A
 * logged-out user gets a login prompt instead. A tab click sets mSelectedTab and calls
 * getPunchCard or getVouchers. Each either sends a GET through AppConnection or, when offline,
 * asks the FileHandlerThread for the last saved copy; either way the data reaches updateBonusView
 * or updateVoucher. Successful responses are parsed with Jackson, saved to file and passed to
 * ApplicationData for the unread-coupon count. Remote config flags and a local HTML template
 * control an info overlay, and a full punch card or a confirmed dialog sends a PATCH that redeems
 * the card and reloads both tabs.
 */
package com.talrovel.JumboApp.fragments.bonus;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.AccountActivity;
import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.activities.VoucherActivity;
import com.talrovel.JumboApp.adapters.VoucherListViewAdapter;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem;
import com.talrovel.JumboApp.errors.ErrorCallback;
import com.talrovel.JumboApp.errors.RequestError;
import com.talrovel.JumboApp.fragments.BaseFragment;
import com.talrovel.JumboApp.fragments.ConfirmVoucherGenerationDialogFragment;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.helper.ApiaryJSONHelper;
import com.talrovel.JumboApp.helper.ErrorProcessor;
import com.talrovel.JumboApp.helper.FileHandlerThread;
import com.talrovel.JumboApp.httpclient.AppConnection;
import com.talrovel.JumboApp.httpclient.AsyncCallback;
import com.talrovel.JumboApp.httpclient.HttpResponse;
import com.talrovel.JumboApp.httpclient.ParameterMap;
import com.talrovel.JumboApp.httpclient.RequestMethod;
import com.talrovel.JumboApp.httpclient.UrlBuilder;
import com.talrovel.JumboApp.language.LanguageHelper;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.account.User;
import com.talrovel.JumboApp.models.bonus.Coupon;
import com.talrovel.JumboApp.models.bonus.PunchCard;
import com.talrovel.JumboApp.models.bonus.UserRewards;
import com.talrovel.JumboApp.utils.ViewUtils;
import com.talrovel.JumboApp.widget.BarCodeView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.yc.utils.common.ArrayUtil;
import com.yc.utils.common.StringUtil;
import com.yc.utils.common.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusFragment extends BaseFragment implements ConfirmVoucherGenerationDialogFragment.Callback {

    /**
     * Punch-card panel. The voucher tab hides it, and updateBonusView shows it again once
     * punch-card data has been drawn.
     */
    private View bonusView;

    private View voucherView;

    private TextView bonusTabButton;

    private TextView voucherTabButton;

    /**
     * The active tab button, compared by identity with bonusTabButton and voucherTabButton to
     * decide which panel may be redrawn and which data update() reloads; onActivityCreated starts
     * it on the bonus tab.
     */
    private View mSelectedTab;

    /**
     * Assigned in setUpLoginView during onActivityCreated, which runs before onResume calls
     * update() and toggles its visibility.
     */
    private View mLoginView;

    private String infoBody = "";

    /**
     * Sent as the "last" query parameter of the rewards request, so the query begins "?last=10".
     */
    private static final int LAST_VALUE = 10;

    private TextView userName;

    private ProgressBar mProgressBar;

    /**
     * Full-size overlay used when the user is logged out; handlePhaseOutViewVisibilityLogic
     * switches between this and the small overlay.
     */
    private WebView mPhaseOutView;

    /**
     * Smaller overlay shown on the punch-card tab for a logged-in user and hidden on the voucher
     * tab.
     */
    private WebView mPhaseOutViewSmall;

    private ListView voucherListView;

    /**
     * Latest punch card, taken from the network response or from the cached file; it stays null
     * until the first load, and the drawing, dialog and redeem code read from it.
     */
    private PunchCard mPunchCard;

    /**
     * Threshold for the generate-voucher button and dialog: a card with 0.5 points shows the
     * progress layout but no button, while 1.0 shows both.
     */
    private static final float MIN_POINTS = 1F;

    private ConfirmVoucherGenerationDialogFragment confirmVoucherGenerationDialogFragment;

    private String TAG = Util.calculateTag(BonusFragment.class);

    /**
     * Whether the last rewards data held any coupons; it picks which remote-config text the
     * overlay loads.
     */
    private boolean mHasVouchers;

    /**
     * Background worker that reads and writes the cached punch card and rewards; it reports back
     * through mFilesHandler.
     */
    private FileHandlerThread mFileThread;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The callback is set before start() so that replies from the first read or write reach
        // mFilesHandler; onDestroy stops the thread.
        mFileThread = new FileHandlerThread(getActivity());
        mFileThread.setCallback(mFilesHandler);
        mFileThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View rootView = inflater.inflate(R.layout.fragment_bonus, container, false);
        bonusTabButton = (TextView) rootView.findViewById(R.id.bonusTabButton);
        voucherTabButton = (TextView) rootView.findViewById(R.id.vouchersTabButton);
        bonusView = rootView.findViewById(R.id.bonusView);
        mPhaseOutView = rootView.findViewById(R.id.phaseOutOverlay);
        mPhaseOutViewSmall = rootView.findViewById(R.id.phaseOutOverlaySmall);
        voucherView = rootView.findViewById(R.id.voucherView);
        userName = rootView.findViewById(R.id.idUserName);
        mProgressBar = rootView.findViewById(R.id.progress_bar);
        // Tints the spinner white with SRC_IN, which keeps the drawable's shape and replaces its
        // colour.
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        TrackApp.getInstance().trackScreenView("bonus");

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The bonus tab is the default, so the first update() in onResume loads the punch card.
        mSelectedTab = bonusTabButton;

        voucherTabButton.setOnClickListener(voucherTabButtonClickListener);
        bonusTabButton.setOnClickListener(bonusTabButtonClickListener);
        setUpBonusView();
        setUpVoucherView();
        showUserCode();
        // The logged-out panel is looked up on the fragment's root view, not inside bonusView or
        // voucherView.
        View loginView = getView().findViewById(R.id.bonus_logged_out);
        setUpLoginView(loginView);
        // A null argument gives a count of 0, so the tab shows the plain vouchers label with no
        // number until data arrives.
        updateVoucherTabButton(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the login flow or a voucher screen reloads the
        // current tab.
        update();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_bonus, menu);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // A key missing from remote config reads as false, so the info item stays visible unless
        // the flag is set.
        if (remoteConfig.getBoolean("info_button_disabled")) {
            menu.findItem(R.id.action_info).setVisible(false);
        } else {
            menu.findItem(R.id.action_info).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The info item logs a screen view and opens the terms page; every other item goes to the
        // superclass.
        if (id == R.id.action_info) {
            TrackApp.getInstance().trackScreenView("bonus/bonus-info");
            openTermsUrl();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the worker and clearing queued messages keeps a late file result from touching
        // views after the fragment is gone.
        mFileThread.stopThread();
        mFilesHandler.removeCallbacksAndMessages(null);
    }

    private void openTermsUrl() {
        // Only the language part of the path varies: the %s slot gets the app language shortcut,
        // so with "fr" the segment reads "fr-ch".
        String country = "ch";
        String termsUrl = "https://services.example/pages/5/%s-" + country + "/loyaltyterms";
        String language = LanguageHelper.getAppLanguage(getActivity()).getShortcut();
        String url = String.format(termsUrl, language);

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Parses the body twice: once as a tree to pull out the "punchcard" node and bind it to
     * PunchCard, and once more in updateUnreadCoupons for the unread count. Any exception is
     * logged and the steps after it are skipped, so a bad body leaves the old card in place and
     * saves nothing.
     */
    private void setPunchCard(String content) {

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JsonNode jsonNode = objectMapper.readValue(content, JsonNode.class);
            mPunchCard = objectMapper.readValue(jsonNode.path("punchcard").toString(), PunchCard.class);
            // The card is drawn before it is cached. updateBonusView does nothing unless the
            // punch-card tab is selected.
            updateBonusView();
            updateUnreadCoupons(content);
            mFileThread.saveData("punch_card.txt", mPunchCard);
            // A full card, with current_points equal to max_points, is redeemed at once without
            // the confirmation dialog that generateVoucherListener opens.
            if (mPunchCard.current_points == mPunchCard.max_points){
                redeemPunchCard();
            }

        } catch (Exception e) {
            Util.loge(TAG, e.getMessage(), e);

        }
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it binds the whole body to
     * UserRewards, refreshes the unread count, updates the list and label, and caches the result
     * before the overlay flag is checked.
     */
    private void setVouchers(String content) {
        if (isAdded()) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                UserRewards userRewards = objectMapper.readValue(content, UserRewards.class);
                updateUnreadCoupons(content);
                updateVoucher(userRewards);
                mFileThread.saveData("user_rewards.txt", userRewards);

                FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                // The overlay is reconsidered only while the remote flag is on; with the flag off,
                // mHasVouchers keeps the value set by updateVoucher.
                if (remoteConfig.getBoolean("info_dialog_active")) {

                    // The value set here replaces the one updateVoucher just stored.
                    if (userRewards.coupons != null && !userRewards.coupons.isEmpty()) {
                        mHasVouchers = true;
                        // The second argument is true when the voucher tab is selected, which
                        // hides both overlays for a logged-in user.
                        handlePhaseOutViewVisibilityLogic(ApplicationData.getInstance().isUserLoggedIn(), mSelectedTab == voucherTabButton ? true : false, mHasVouchers);
                    } else {
                        mHasVouchers = false;
                        handlePhaseOutViewVisibilityLogic(ApplicationData.getInstance().isUserLoggedIn(), mSelectedTab == voucherTabButton ? true : false, mHasVouchers);
                    }
                }
            } catch (Exception e) {
                Util.loge(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Records whether any coupons exist, then redraws the list and the tab label. Both the network
     * path and the file path reach the views through here.
     */
    private void updateVoucher(UserRewards userRewards) {
        if (userRewards != null && userRewards.coupons != null && !userRewards.coupons.isEmpty()) {
            mHasVouchers = true;
        } else {
            mHasVouchers = false;
        }
        updateVoucherView(userRewards);
        updateVoucherTabButton(userRewards);
    }

    /**
     * Parses the body into a tree and hands it to ApplicationData.updateBonus, then asks the host
     * to refresh its bonus display. The cast assumes the host activity is a MainActivity. A parse
     * failure is logged and the count is left unchanged.
     */
    private void updateUnreadCoupons(String content) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JsonNode jsonNode = objectMapper.readValue(content, JsonNode.class);

            ApplicationData.getInstance().updateBonus(jsonNode);
            if (getActivity() != null) {
                ((MainActivity) getActivity()).updateBonus();
            }
        } catch (Exception e) {
            Util.loge(TAG, e.getMessage(), e);
        }
    }

    /**
     * Draws the card only while the fragment is attached and the punch-card tab is selected, so a
     * result that arrives after the user switched tabs is stored in mPunchCard but not shown.
     */
    private void updateBonusView() {
        if (isAdded()) {
            if (bonusTabButton == mSelectedTab) {
                setPercentReceived((int) mPunchCard.current_points);
                if (!StringUtil.isEmpty(mPunchCard.expires_at)) {
                    // Expiry arrives as "yyyy-MM-dd HH:mm:ss" and is shown as day.month.year; if
                    // parsing fails, the previous expiry text stays on screen.
                    final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date d;
                    try {
                        d = df.parse(mPunchCard.expires_at);

                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                        String date = dateFormat.format(d);
                        ((TextView) bonusView.findViewById(R.id.idBonusValidTo)).setText(String.format(getString(R.string.bonus_collect_till), date));

                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                }

                bonusView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateVoucherView(UserRewards userRewards) {
        // The list is filled only while the voucher tab is selected; otherwise only mHasVouchers
        // and the tab label change.
        if (voucherTabButton == mSelectedTab) {
            ((VoucherListViewAdapter) voucherListView.getAdapter()).setData(userRewards.coupons);
            voucherListView.requestLayout();
            if (userRewards.coupons == null || userRewards.coupons.size() == 0) {
                // A ViewStub can be inflated once, because it replaces itself in the layout.
                // Checking for an existing empty view keeps a second empty result from trying to
                // inflate it again.
                if (voucherListView.getEmptyView() == null) {
                    final View emptyView = ((ViewStub) getView().findViewById(android.R.id.empty)).inflate();
                    voucherListView.setEmptyView(emptyView);
                }
            }
            // The voucher panel becomes visible only here, after data is set, because the voucher
            // tab click only hides the bonus panel.
            voucherView.setVisibility(View.VISIBLE);

        }
    }

    private void updateVoucherTabButton(UserRewards userRewards) {
        if (isAdded()) {
            // This screen view is logged on every label update, including the one made during
            // setup.
            TrackApp.getInstance().trackScreenView("bonus/voucherlist");
            // The count comes from the coupon list. For example, 3 coupons make the label read
            // "<vouchers> (3)", while a null or empty list leaves just the label.
            int size = userRewards == null || ArrayUtil.isEmpty(userRewards.coupons) ? 0 : userRewards.coupons.size();

            final String vouchers = getString(R.string.vouchers);
            StringBuilder voucher = new StringBuilder().append(vouchers);
            if (size > 0) {
                voucher.append(" (").append(size).append(")");
            }
            voucherTabButton.setText(voucher.toString());
        }
    }

    /**
     * For a logged-in user this re-clicks the selected tab, which restyles it and reloads its
     * data. For a logged-out user it shows the login panel and, when the flag is on, the large
     * overlay.
     */
    private void update() {
        if (ApplicationData.getInstance().isUserLoggedIn()) {
            mLoginView.setVisibility(View.GONE);
            if (bonusTabButton == mSelectedTab) {
                TrackApp.getInstance().trackScreenView("bonus/card");
                // callOnClick runs bonusTabButtonClickListener, which loads the punch card;
                // getVouchers is also called so the tab label count is current even though the
                // list is hidden.
                bonusTabButton.callOnClick();
                getVouchers();
            } else {
                voucherTabButton.callOnClick();
            }
        } else {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            if (remoteConfig.getBoolean("info_dialog_active")) {
                handlePhaseOutViewVisibilityLogic(false, mSelectedTab == voucherTabButton ? true : false, mHasVouchers);
            }
            mLoginView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Online, this sends a GET for the card; offline, it asks the worker for the cached copy. The
     * spinner is shown in both cases and is hidden by mAsyncCallBackPunchCard or mFilesHandler.
     */
    private void getPunchCard() {
        if (AppConnection.isInternetConnected(getActivity())) {
            String urlPath = "users/punchcard";
            final String url = UrlBuilder.url(urlPath);
            final ParameterMap parameters = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());

            String params = "";
            try {
                PackageManager manager = getActivity().getPackageManager();
                PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                // Adds version code, the fixed "android", the language URL shortcut and the OS
                // release as app_instance parameters. If the package lookup throws, params stays
                // empty and the request goes out without a query string.
                params =
                        String.format("?app_instance[app_version]=%d&app_instance[os]=%s" +
                                        "&app_instance[language]=%s" +
                                        "&app_instance[os_version]=%s",
                                info.versionCode,
                                "android",
                                LanguageHelper.getAppLanguage(getActivity()).getUrlShortcut(),
                                Build.VERSION.RELEASE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            new AppConnection(getActivity(), url + params, parameters, mAsyncCallBackPunchCard, RequestMethod.GET, "");
        } else {
            mFileThread.getData("punch_card.txt");
        }
        mProgressBar.setVisibility(View.VISIBLE);

    }


    /**
     * Same online or cached pattern as getPunchCard, but for the rewards list. The query also
     * carries "last" and a plain "language" parameter, both ahead of the app_instance fields.
     */
    private void getVouchers() {
        if (AppConnection.isInternetConnected(getActivity())) {
            String urlPath = "users/rewards/";
            final String url = UrlBuilder.url(urlPath);
            final ParameterMap parameters = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());

            String params = "";
            try {
                PackageManager manager = getActivity().getPackageManager();
                PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                params =
                        String.format("?last=%d&language=%s" +
                                        "&app_instance[app_version]=%d&app_instance[os]=%s" +
                                        "&app_instance[language]=%s" +
                                        "&app_instance[os_version]=%s",
                                LAST_VALUE,
                                LanguageHelper.getAppLanguage(getActivity()).getUrlShortcut(),
                                info.versionCode,
                                "android",
                                LanguageHelper.getAppLanguage(getActivity()).getUrlShortcut(),
                                Build.VERSION.RELEASE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The response arrives in mAsyncCallBackUserRewards, which also marks notifications as
            // read on success.
            new AppConnection(getActivity(), url + params, parameters, mAsyncCallBackUserRewards, RequestMethod.GET, "");
        } else {
            mFileThread.getData("user_rewards.txt");
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Any status below 400 counts as success and goes to setPunchCard. Other statuses go to
     * ErrorProcessor, which shows the messages. The spinner is hidden even when the response is
     * null.
     */
    private AsyncCallback mAsyncCallBackPunchCard = new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse response) {
            if (response != null) {
                if (response.getStatus() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    setPunchCard(response.getBodyAsString());
                } else {
                    ErrorProcessor.handleError(response, getActivity(), new ErrorCallback() {
                        @Override
                        public void onError(ArrayList<RequestError> requestErrors) {
                            if (!ArrayUtil.isEmpty(requestErrors)) {
                                ErrorProcessor.showErrorMessage(requestErrors);
                                for (RequestError requestError : requestErrors) {
                                    // A maintenance-mode error falls back to the cached card, so
                                    // the tab still shows the last known state.
                                    if (requestError.getErrorType().equals(RequestError.ErrorType.MaintenanceMode)) {
                                        mFileThread.getData("punch_card.txt");
                                    }
                                }
                            }
                        }
                    });
                }
            }
            mProgressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Like the punch-card callback, but a successful load also tells the server the notifications
     * are read, and maintenance mode falls back to the cached rewards.
     */
    private AsyncCallback mAsyncCallBackUserRewards = new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse response) {
            if (response != null) {
                if (response.getStatus() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    setVouchers(response.getBodyAsString());
                    // Called only after a successful load. Its own callback then zeroes the local
                    // unread count.
                    markNotificationsAsRead();
                } else {
                    ErrorProcessor.handleError(response, getActivity(), new ErrorCallback() {
                        @Override
                        public void onError(ArrayList<RequestError> requestErrors) {
                            if (!ArrayUtil.isEmpty(requestErrors)) {
                                ErrorProcessor.showErrorMessage(requestErrors);
                                for (RequestError requestError : requestErrors) {
                                    if (requestError.getErrorType().equals(RequestError.ErrorType.MaintenanceMode)) {
                                        mFileThread.getData("user_rewards.txt");
                                    }
                                }
                            }
                        }
                    });
                }
            }
            mProgressBar.setVisibility(View.GONE);
        }
    };

    /**
     * After a successful redeem, the response updates the unread count and both tabs reload. This
     * callback leaves the spinner untouched.
     */
    private AsyncCallback mAsyncCallbackRedeemPunchCard = new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse response) {
            if (response != null) {
                if (response.getStatus() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    setUnreadCouponsAfterRedeem(response.getBodyAsString());
                } else {
                    ErrorProcessor.handleError(response, getActivity());
                }
            }
        }
    };

    private AsyncCallback mAsyncCallBackMarkNotification = new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse response) {
            if (response != null) {
                if (response.getStatus() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    // Resets the local unread count directly, without parsing the body, and then
                    // refreshes the host's bonus display.
                    ApplicationData.getInstance().unreadCoupons = 0;
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).updateBonus();
                    }
                } else {
                    ErrorProcessor.handleError(response, getActivity());
                }
            }
        }
    };

    /**
     * POSTs an object whose only field is app_instance. If building that field fails, the empty
     * JSON object "{}" is still sent.
     */
    private void markNotificationsAsRead() {
        if (isAdded()) {
            final String urlPath = "users/read_notifications";
            final String url = UrlBuilder.url(urlPath);
            final ParameterMap parameters = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());
            final JSONObject object = new JSONObject();
            try {
                object.put("app_instance", ApiaryJSONHelper.makeAppInstanceObject(getActivity()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new AppConnection(getActivity(), url, parameters, object.toString().getBytes(), mAsyncCallBackMarkNotification, RequestMethod.POST, "");
        }
    }

    /**
     * Marks the voucher tab as selected, swaps the two tab styles, hides the bonus panel and loads
     * vouchers. The overlay is not changed here; setVouchers handles it once data arrives.
     */
    private View.OnClickListener voucherTabButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isAdded()) {
                mSelectedTab = voucherTabButton;
                bonusView.setVisibility(View.GONE);

                voucherTabButton.setBackgroundResource(R.drawable.rectangle_white_white_outline);
                voucherTabButton.setTextColor(getResources().getColor(R.color.jumbo_blue));

                bonusTabButton.setBackgroundResource(R.drawable.rectangle_jumbo_blue_white_outline);
                bonusTabButton.setTextColor(getResources().getColor(android.R.color.white));
                getVouchers();
            }
        }

    };

    /**
     * Marks the punch-card tab as selected and, when the flag is on, shows the small overlay for a
     * logged-in user. It then hides the voucher panel, swaps the tab styles and loads the card.
     */
    private View.OnClickListener bonusTabButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isAdded()) {
                mSelectedTab = bonusTabButton;

                FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                if (remoteConfig.getBoolean("info_dialog_active")) {
                    handlePhaseOutViewVisibilityLogic(ApplicationData.getInstance().isUserLoggedIn(), false, mHasVouchers);
                }
                voucherView.setVisibility(View.GONE);

                voucherTabButton.setBackgroundResource(R.drawable.rectangle_jumbo_blue_white_outline);
                voucherTabButton.setTextColor(getResources().getColor(android.R.color.white));

                bonusTabButton.setBackgroundResource(R.drawable.rectangle_white_white_outline);
                bonusTabButton.setTextColor(getResources().getColor(R.color.jumbo_blue));
                getPunchCard();
            }
        }

    };

    /**
     * The adapter is attached once here. updateVoucherView and the item click both cast it back to
     * VoucherListViewAdapter.
     */
    private void setUpVoucherView() {
        voucherListView = (ListView) voucherView.findViewById(R.id.voucherViewList);
        voucherListView.setAdapter(new VoucherListViewAdapter(getActivity()));
        voucherListView.setOnItemClickListener(mVoucherItemClick);
    }

    private View.OnClickListener generateVoucherListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Compares unrounded points against MIN_POINTS, so 0.9 points opens nothing.
            if (mPunchCard.current_points >= MIN_POINTS){
                createConfirmationVoucherDialog();
            }

        }
    };

    private AdapterView.OnItemClickListener mVoucherItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TrackApp.getInstance().trackScreenView("bonus/voucherlist/bonus-voucher");
            // Passes the tapped coupon to VoucherActivity under "key_coupon".
            Coupon c = ((VoucherListViewAdapter) voucherListView.getAdapter()).getItem(position);
            Intent i = new Intent(getActivity(), VoucherActivity.class);
            i.putExtra("key_coupon", c);
            startActivity(i);
        }
    };

    /**
     * Wires the generate button and sizes the grid cells after the first layout pass, because the
     * grid width is zero before it has been measured.
     */
    private void setUpBonusView() {
        View button = bonusView.findViewById(R.id.generateVoucher);
        button.setOnClickListener(generateVoucherListener);
        final GridLayout gridLayout = (GridLayout) bonusView.findViewById(R.id.percentReceivedDisplayGrid);
        ViewTreeObserver observer = gridLayout.getViewTreeObserver();

        // Size the grid cells evenly once the grid has been laid out
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isAdded()) {
                    int marginPixels = getResources().getDimensionPixelSize(R.dimen.bonus_percent_grid_cell_margin);
                    // Splits the width left after the gaps evenly between columns. For example, a
                    // 1000 px grid with 5 columns and a 10 px margin gives (1000 - 4*10) / 5 = 192
                    // px per cell.
                    int width = (gridLayout.getWidth() - (gridLayout.getColumnCount() - 1) * marginPixels) / gridLayout.getColumnCount();
                    for (int i = 0; i < gridLayout.getChildCount(); i++) {
                        TextView child = (TextView) gridLayout.getChildAt(i);
                        final GridLayout.LayoutParams lp =
                                (GridLayout.LayoutParams) child.getLayoutParams();
                        // The last cell of each row gets no right margin; with 5 columns, that
                        // applies to indices 4, 9 and so on, so rows end flush with the grid.
                        lp.rightMargin = (i % gridLayout.getColumnCount() == (gridLayout.getColumnCount() - 1)) ? 0 : marginPixels;
                        lp.leftMargin = 0;
                        lp.width = width;
                        Util.log(false, TAG, i + "  " + lp.width + "  " + lp.leftMargin + "  " + lp.rightMargin);
                        child.setLayoutParams(lp);

                    }

                    // The listener removes itself after one successful pass, because
                    // setLayoutParams triggers another layout that would otherwise run this again.
                    // If the fragment is detached, it stays registered and retries on the next
                    // layout.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        gridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        gridLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }

            }
        });

    }

    private void setUpLoginView(View view) {
        mLoginView = view;
        View button = view.findViewById(R.id.btn_login);
        button.setOnClickListener(mLoginListener);
    }

    /**
     * Opens AccountActivity and passes the host's application token as the "App-Token" extra.
     */
    private View.OnClickListener mRegisterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), AccountActivity.class);
            intent.putExtra("App-Token", ((BaseActivity) getActivity()).getApplicationToken());
            startActivity(intent);
        }
    };

    /**
     * Sends the user to the account entry of the navigation drawer by finding its position by
     * type. This requires the host to be a MainActivity.
     */
    private View.OnClickListener mLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.log(false, TAG, "loginListener");
            TrackApp.getInstance().trackEvent("Login", "Origin", "Bonus");
            MainActivity activity = (MainActivity) getActivity();
            final int position = activity.getNavigationDrawerFragment().getNavigationMenuAdapter()
                    .findPositionByType(NavigationMenuItem.NavigationMenuItemType.ACCOUNT);
            activity.getNavigationDrawerFragment().selectItemAtPosition(position);
        }
    };

    /**
     * Draws the card. The received argument is current_points cast to int, while the percentage
     * text rounds, so 3.6 points shows "4%", fills 3 cells and puts 3 in the button text.
     */
    private void setPercentReceived(int received) {
        TextView punchCardAction = (TextView) bonusView.findViewById(R.id.generateVoucher);
        LinearLayout percentageZeroBonus = (LinearLayout) bonusView.findViewById(R.id.idPercentageZero);
        LinearLayout percentageWinBonus = (LinearLayout) bonusView.findViewById(R.id.idPercentageWin);
        TextView percentageWinValue = (TextView) bonusView.findViewById(R.id.idPercentageWinValue);
        percentageWinValue.setText(String.format("%.0f%%", mPunchCard.current_points).replace(",", "."));
        TextView reminder = (TextView) bonusView.findViewById(R.id.idReminder);
        punchCardAction.setText(String.format(getString(R.string.bonus_generate_voucher), received));
        // Between 0 and 1 point, the progress layout is visible but the generate button is not,
        // because its condition uses MIN_POINTS while the other two compare against 0.
        ViewUtils.setVisibilityWithGone(punchCardAction, mPunchCard.current_points >= MIN_POINTS);
        ViewUtils.setVisibilityWithGone(percentageZeroBonus, mPunchCard.current_points == 0);
        ViewUtils.setVisibilityWithGone(percentageWinBonus, mPunchCard.current_points > 0);

        TextView title = bonusView.findViewById(R.id.idBonusTitle);
        title.setText(R.string.bonus_title_logged_in);

        // Until a point has been received, the reminder shows remainder_to_next_point with any
        // comma turned into a dot; after that, a fixed message is shown.
        reminder.setText(!mPunchCard.point_received ? String.format(getString(R.string.voucher_reminder), mPunchCard.remainder_to_next_point).replace(",", ".") :
                getString(R.string.voucher_no_reminder));

        GridLayout gridLayout = (GridLayout) bonusView.findViewById(R.id.percentReceivedDisplayGrid);
        for (int i = 0, len = gridLayout.getChildCount(); i < len; i++) {
            TextView child = (TextView) gridLayout.getChildAt(i);
            // The first received cells are drawn blue and the rest white. With 3 received, cells 0
            // to 2 are filled.
            if (i < received) {
                child.setBackground(getResources().getDrawable(
                        R.drawable.punch_card_item_background_blue));
                child.setTextColor(getResources().getColor(R.color.white));
            } else {
                child.setBackground(getResources().getDrawable(
                        R.drawable.punch_card_item_background_white));
                child.setTextColor(getResources().getColor(R.color.jumbo_gray));
            }
        }
        ((TextView) bonusView.findViewById(R.id.txt_received_bonus)).setText(R.string.bonus_register_info);
    }

    /**
     * Runs once from onActivityCreated: if a user is cached, it replaces the logo with a barcode
     * of the loyalty number and shows the full name.
     */
    private void showUserCode() {
        User currentUser = ApplicationData.getInstance().getUserCache().getCurrentUser();
        if (currentUser != null) {
            FrameLayout idBonusLogo = (FrameLayout) getView().findViewById(R.id.idBonusLogo);
            idBonusLogo.setVisibility(View.GONE);

            BarCodeView barcodeView = (BarCodeView) getView().findViewById(R.id.idUserCardBarcode);
            barcodeView.setData(currentUser.loyalty_number);
            barcodeView.setVisibility(View.VISIBLE);

            userName.setText(currentUser.first_name + " " + currentUser.last_name);
            userName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The redeem response updates the unread count, and both tabs reload whichever is selected.
     * Each load redraws its panel only if its tab is selected, but the voucher label count updates
     * either way.
     */
    private void setUnreadCouponsAfterRedeem(String content) {
        updateUnreadCoupons(content);
        getPunchCard();
        getVouchers();
    }

    /**
     * Logged out shows the large overlay; logged in on the voucher tab hides both overlays; logged
     * in on the punch-card tab shows the small one. The HTML is built before the branch, even when
     * nothing is shown.
     */
    private void handlePhaseOutViewVisibilityLogic(final boolean isLoggedIn, final boolean isVouchersTabVisible, boolean hasVouchers) {
        String html = getFrcInfoTextForLanguage(isLoggedIn, hasVouchers);
        html = updateAssetsHtml(html);
        if (!isLoggedIn) {
            mPhaseOutView.setVisibility(View.VISIBLE);
            mPhaseOutViewSmall.setVisibility(View.GONE);
            // A null base URL loads the HTML without an origin for resolving relative links.
            mPhaseOutView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else if (isVouchersTabVisible) {
            mPhaseOutView.setVisibility(View.GONE);
            mPhaseOutViewSmall.setVisibility(View.GONE);
        } else {
            mPhaseOutView.setVisibility(View.GONE);
            mPhaseOutViewSmall.setVisibility(View.VISIBLE);
            mPhaseOutViewSmall.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Builds the dialog message from the point count truncated to an int, shows the dialog, then
     * sets this fragment as its target with request code 0.
     */
    private void createConfirmationVoucherDialog() {
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        confirmVoucherGenerationDialogFragment = new ConfirmVoucherGenerationDialogFragment();
        int points = (int) mPunchCard.current_points;
        final String infoText = String.format(getString(R.string.confirm_voucher_generation), points);
        confirmVoucherGenerationDialogFragment.setMessage(infoText);
        confirmVoucherGenerationDialogFragment.show(fragmentTransaction, "dialog");
        confirmVoucherGenerationDialogFragment.setTargetFragment(this, 0);
    }


    /**
     * Sends a PATCH to the same path the GET reads, with a body built from the card id;
     * mAsyncCallbackRedeemPunchCard handles the result.
     */
    private void redeemPunchCard() {
        String urlPath = "users/punchcard";
        final String url = UrlBuilder.url(urlPath);
        final ParameterMap parameters = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());
        final JSONObject object = ApiaryJSONHelper.makeRedeemPunchCardObject(mPunchCard.id, getActivity());
        new AppConnection(getActivity(), url, parameters, object.toString().getBytes(), mAsyncCallbackRedeemPunchCard, RequestMethod.PATCH, "");
    }

    @Override
    public void accept() {
        // The dialog can report after the fragment has been detached, so the redeem is skipped
        // when it is no longer added.
        if (isAdded()) {
            redeemPunchCard();
        }
    }

    @Override
    public void cancel() {

    }

    /**
     * Loads the info.html asset and puts the remote-config text in place of "{injected_content}".
     * The buffer size comes from available(). If reading fails, the empty string is returned and
     * the overlay loads blank.
     */
    private String updateAssetsHtml(String updatedText) {
        String html = "";
        try {
            InputStream stream = getActivity().getAssets().open("info.html");

            int size = stream.available();

            byte[] buffer = new byte[size];

            stream.read(buffer);

            stream.close();

            html = new String(buffer);

            html = html.replace("{injected_content}", updatedText);


        } catch (IOException e) {
            e.printStackTrace();
        }

        return html;

    }

    /**
     * Picks one of six remote-config keys by login state, voucher state and language. Only "it"
     * and "fr" have their own keys; any other shortcut, such as "en", gets the "de" text.
     */
    private String getFrcInfoTextForLanguage(boolean isUserLoggedIn, boolean hasVouchers) {
        String userLanguageShortcut = LanguageHelper.getAppLanguage(getActivity()).getShortcut();

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        if (!isUserLoggedIn) {
            if (userLanguageShortcut.equals("it")) {
                return remoteConfig.getString("it_info_dialog_logged_out_text");
            } else if (userLanguageShortcut.equals("fr")) {
                return remoteConfig.getString("fr_info_dialog_logged_out_text");
            } else {
                return remoteConfig.getString("de_info_dialog_logged_out_text");
            }
        } else {
            if (hasVouchers) {
                if (userLanguageShortcut.equals("it")) {
                    return remoteConfig.getString("it_info_dialog_logged_in_with_vouchers_text");
                } else if (userLanguageShortcut.equals("fr")) {
                    return remoteConfig.getString("fr_info_dialog_logged_in_with_vouchers_text");
                } else {
                    return remoteConfig.getString("de_info_dialog_logged_in_with_vouchers_text");
                }
            } else {
                if (userLanguageShortcut.equals("it")) {
                    return remoteConfig.getString("it_info_dialog_logged_in_no_vouchers_text");
                } else if (userLanguageShortcut.equals("fr")) {
                    return remoteConfig.getString("fr_info_dialog_logged_in_no_vouchers_text");
                } else {
                    return remoteConfig.getString("de_info_dialog_logged_in_no_vouchers_text");
                }
            }
        }
    }

    /**
     * Receives the worker's results. A READ result carrying a PunchCard goes to updateBonusView,
     * and one carrying UserRewards goes to updateVoucher. A null result changes no data but still
     * hides the spinner. A WRITE result is only logged.
     */
    private Handler mFilesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1: data read from file, 2: data written to file
            if (msg.what == FileHandlerThread.READ) {
                if (msg.obj != null) {
                    if (msg.obj instanceof PunchCard) {
                        Util.log(false, TAG, "read punch card");

                        // The cached card replaces mPunchCard but, unlike setPunchCard, never
                        // triggers an automatic redeem.
                        mPunchCard = (PunchCard) msg.obj;
                        updateBonusView();
                    } else if (msg.obj instanceof UserRewards) {
                        Util.log(false, TAG, "read user rewards");

                        UserRewards userRewards = (UserRewards) msg.obj;
                        updateVoucher(userRewards);
                    }
                }
                mProgressBar.setVisibility(View.GONE);
            } else if (msg.what == FileHandlerThread.WRITE) {
                Util.log(false, TAG, "write completed");
            }

        }
    };

}
