/*
 * Runs a wheel-of-fortune game screen: on start it POSTs to the games endpoint, merges the JSON
 * reply into a GameData model, persists it to shared preferences and hands it to a child
 * GameContainerFragment. When that child reports a finished spin, the play time is stored and a
 * PATCH to the same endpoint confirms the game. The reply is merged again and either offers the
 * wheel once more or adds a WheelResultFragment to the same container. mNoInternetFlag records a
 * request skipped for lack of connectivity; a receiver registered between onResume and onPause
 * uses it to show the cached result while offline, or to retry the confirmation once online.
 * mGameData is assigned or cleared only inside setWheelData.
 */
package com.talrovel.JumboApp.fragments.wheel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.errors.RequestError;
import com.talrovel.JumboApp.fragments.BaseFragment;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.helper.ApiaryJSONHelper;
import com.talrovel.JumboApp.helper.ErrorProcessor;
import com.talrovel.JumboApp.httpclient.AppConnection;
import com.talrovel.JumboApp.httpclient.AsyncCallback;
import com.talrovel.JumboApp.httpclient.HttpResponse;
import com.talrovel.JumboApp.httpclient.ParameterMap;
import com.talrovel.JumboApp.httpclient.RequestMethod;
import com.talrovel.JumboApp.httpclient.UrlBuilder;
import com.talrovel.JumboApp.language.LanguageHelper;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.bonus.Coupon;
import com.talrovel.JumboApp.models.wheeloffortune.Game;
import com.talrovel.JumboApp.models.wheeloffortune.GameData;
import com.yc.utils.common.SharedPrefsUtil;
import com.yc.utils.common.StringUtil;
import com.yc.utils.common.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WheelOfFortuneFragment extends BaseFragment {

    private final static String TAG = WheelOfFortuneFragment.class.getSimpleName();

    /**
     * Shared-preferences key for the serialized GameData JSON; an empty string stored here counts
     * as no cache, so readWheelData falls back to a server fetch.
     */
    public static final String KEY_WHEEL_RESULT = "wheel_result";
    /**
     * Shared-preferences key for the play timestamp in milliseconds; updateUI writes 0 here when a
     * confirmed lost game may be played again.
     */
    public static final String KEY_PLAYED_AT = "_played_at";
    /**
     * JSON field name read both into mGameData.error_key and by the maintenance check in
     * showErrorScreen.
     */
    private static final String ERROR_KEY = "error_key";

    private ProgressBar mProgressBar;
    /**
     * Set when getWheelData or confirmGameService return early without a connection; it is cleared
     * only by initUI and by the receiver just before it retries the confirmation.
     */
    private boolean mNoInternetFlag;
    private Boolean isAlreadyPlayed = false;
    private GameContainerFragment gameFragment;
    private GameData mGameData;

    /**
     * playedAt is stamped before confirmGameService runs, so if confirmation is skipped offline
     * the receiver's playedAt > 0 check can still trigger the retry later.
     */
    private GameContainerFragment.WoFGameListener mGameListener = new GameContainerFragment.WoFGameListener() {

        @Override
        public void onGameCompleted() {
            mGameData.game.playedAt = System.currentTimeMillis();
            setUserPlayTime(mGameData.game.playedAt);
            confirmGameService();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Added once here; after recreation the restored one is used. setData, setListener and
        // setVisibleAnonymousScreenContent later assume gameFragment is non-null.
        gameFragment = (GameContainerFragment) getChildFragmentManager().findFragmentByTag(GameContainerFragment.TAG);
        if (gameFragment == null) {
            gameFragment = new GameContainerFragment();
            getChildFragmentManager().beginTransaction().add(R.id.container, gameFragment, GameContainerFragment.TAG).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wheel_of_fortune, container, false);
        // initUI runs later in onActivityCreated and getWheelData shows this bar, so it has to be
        // looked up here first.
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        TrackApp.getInstance().trackScreenView("wheel");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so connectivity changes are handled only while
        // this screen is resumed.
        getActivity().registerReceiver(mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        ((BaseActivity) getActivity()).setBaseActivityListener(null);
        getActivity().unregisterReceiver(mConnectivityChangeReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_bonus, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_info) {
            openTermsUrl();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initUI() {
        mNoInternetFlag = false;
        getWheelData();
    }

    private void openTermsUrl() {
        // The rules page path is built from the app language's URL shortcut and opened outside the
        // app with ACTION_VIEW.
        String termUrl = String.format("https://shop.example/pages/1/%s/gamerules",
                LanguageHelper.getAppLanguage(getActivity()).getUrlShortcut());
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termUrl));
        startActivity(browserIntent);
    }

    private void getWheelData() {
        Util.log(false, TAG, "getWheelData");
        // Offline, only the flag is set: no request is sent and no progress is shown, leaving the
        // connectivity receiver to show the cached result.
        if (!AppConnection.isInternetConnected(getActivity())) {
            mNoInternetFlag = true;
            return;
        }
        String url = UrlBuilder.url(String.format("games?language=%s",
                LanguageHelper.getAppLanguage(getActivity()).getUrlShortcut()));
        ParameterMap headers = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());
        // The body is {"app_instance": ...}; if put throws a JSONException, the empty object {} is
        // sent instead.
        JSONObject bodyJSONObject = new JSONObject();
        try {
            bodyJSONObject.put("app_instance", ApiaryJSONHelper
                    .makeAppInstanceObject(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte[] body = bodyJSONObject.toString().getBytes();
        // The reply or failure is delivered to mAsyncCallBackWheel, which also hides the progress
        // bar shown just below.
        new AppConnection(getActivity(), url, headers, body, mAsyncCallBackWheel, RequestMethod.POST, "");
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void confirmGameService() {
        if (!AppConnection.isInternetConnected(getActivity())) {
            mNoInternetFlag = true;
            return;
        }
        // Same games URL as the load request, but sent as PATCH with a body built from the current
        // gameId.
        String url = UrlBuilder.url(String.format("games?language=%s",
                LanguageHelper.getAppLanguage(getActivity()).getUrlShortcut()));
        ParameterMap headers = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());
        // Requires mGameData.game to be non-null, which onGameCompleted relies on as well.
        byte[] body = ApiaryJSONHelper.makeConfirmationWheelObject(mGameData.game.gameId).toString().getBytes();
        new AppConnection(getActivity(), url, headers, body, mAsyncCallbackConfirmGame, RequestMethod.PATCH, "");
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private AsyncCallback mAsyncCallBackWheel = new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse httpResponse) {
            // A null response skips everything except hiding the progress bar.
            if (httpResponse != null) {
                isAlreadyPlayed = true;
                String responseString = httpResponse.getBodyAsString();
                // A status below 400, such as 200, counts as success and refreshes the coupon
                // counts; 400 and above goes to showErrorScreen. In both cases the body is merged
                // and the wheel shown, so an error body carrying error_key ends on the result
                // screen through notPlayable.
                if (httpResponse.getStatus() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    Util.log(false, TAG, "onCompleteGame: " + responseString);
                    updateUnreadCoupons(responseString);
                } else {
                    showErrorScreen(responseString);
                    Util.log(false, TAG, "Error " + responseString);
                }
                // saveJson true stores the merged model so it can be shown later without a
                // connection.
                setWheelData(responseString, true);
                showWheel();
            }
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onError(Exception e) {
            isAlreadyPlayed = true;
            super.onError(e);
            Util.loge(TAG, "game " + e.getMessage(), e);
            mProgressBar.setVisibility(View.GONE);
        }
    };

    private AsyncCallback mAsyncCallbackConfirmGame = new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse httpResponse) {
            if (httpResponse != null) {
                Util.log(false, TAG, "onCompleteConfirmGame: " + httpResponse.getBodyAsString());
                // Only a success marks the game confirmed; updateUI needs this before it offers a
                // replay.
                if (httpResponse.getStatus() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    mGameData.game.isConfirmed = true;
                }
                setWheelData(httpResponse.getBodyAsString(), true);
                updateUI();
            }
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onError(Exception e) {
            super.onError(e);
            Util.loge(TAG, "onErrorConfirmGame " + e.getMessage(), e);
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            // A failed confirmation shows the exception message and then leaves the screen.
            getActivity().onBackPressed();
        }
    };

    /**
     * Merges a server or cached reply into mGameData: a "game" object replaces the current game
     * only if there is none or its gameId differs, and then clears the old coupons; a "coupons"
     * array replaces the list; error_key is copied across. A malformed reply is logged and leaves
     * whatever was merged so far.
     */
    private void setWheelData(String responseString, boolean saveJson) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            if (null == mGameData) {
                mGameData = new GameData();
            }
            JsonNode rootNode = objectMapper.readValue(responseString, JsonNode.class);
            if (rootNode.has("game")) {
                Game game = objectMapper.readValue(rootNode.path("game").toString(), Game.class);
                // Example: the current game has id 5 and the reply has game id 5, so the existing
                // object and its isConfirmed flag are kept; a reply with id 6 replaces it.
                if (null == mGameData.game || mGameData.game.gameId != game.gameId) {
                    mGameData.game = game;
                    mGameData.coupons = null;
                }
            }
            if (rootNode.has("coupons")) {
                JsonNode couponsNode = rootNode.path("coupons");
                mGameData.coupons = (ArrayList<Coupon>) objectMapper.readValue(couponsNode.toString(), new TypeReference<List<Coupon>>() {
                });
            }

            if (responseString.contains(ERROR_KEY)) {
                // error_key is only ever set here and never cleared, so once present it keeps
                // notPlayable true for this model.
                mGameData.error_key = rootNode.path(ERROR_KEY).asText();
            }

            if (null != mGameData.game) {
                // playedAt is always reloaded from preferences; with no stored value it defaults
                // to the current time.
                mGameData.game.playedAt = getUserPlayTime();
                if (rootNode.has("game_id")) {
                    // Example: the current game id is 5 and the reply's top-level game_id is 6, so
                    // mGameData becomes null and, when saving, the cache is overwritten with an
                    // empty string.
                    int newGameId = rootNode.get("game_id").asInt();
                    // A different game id invalidates the current game data
                    if (mGameData.game.gameId != newGameId) {
                        mGameData = null;
                    }
                }
                if (saveJson) {
                    String json = "";
                    if (null != mGameData) {
                        json = objectMapper.writeValueAsString(mGameData);
                    }
                    // The string is written even when empty, which clears the cached result.
                    SharedPrefsUtil.setString(ApplicationData.getApplicationContext(), KEY_WHEEL_RESULT, json);
                    if (null != mGameData) {
                        setUserPlayTime(mGameData.game.playedAt);
                    }
                }
            }
        } catch (IOException e) {
            Util.loge(TAG, e.getMessage(), e);
        }
    }

    private void readWheelData() {
        String json = SharedPrefsUtil.getString(ApplicationData.getApplicationContext(), KEY_WHEEL_RESULT, "");
        Util.log(false, TAG, "readWheelData " + json);
        if (!StringUtil.isEmpty(json)) {
            // saveJson false: restoring from the cache does not write it back.
            setWheelData(json, false);
        } else {
            getWheelData();
        }
    }

    private void setUserPlayTime(long time) {
        SharedPrefsUtil.setLong(ApplicationData.getApplicationContext(), KEY_PLAYED_AT, time);
    }

    private long getUserPlayTime() {
        return SharedPrefsUtil.getLong(ApplicationData.getApplicationContext(), KEY_PLAYED_AT, System.currentTimeMillis());
    }

    private void showWheel() {
        // The model and the spin listener reach the child only when a model exists; a model with
        // an error or a coupon list then goes straight to the result screen.
        if (null != mGameData) {
            gameFragment.setData(mGameData);
            gameFragment.setListener(mGameListener);
        }
        if (notPlayable()) {
            showResult();
        }
    }

    private boolean notPlayable() {
        // A non-null coupon list counts even when empty: an error_key or any coupons value makes
        // the game not playable.
        return null != mGameData && (null != mGameData.error_key || null != mGameData.coupons);
    }

    private void updateUI() {
        if (null != getActivity() && !getActivity().isFinishing()) {
            Util.log(false, TAG, "updateUI");
            if (notPlayable()) {
                showResult();
            } else if (null != mGameData && mGameData.game.isConfirmed && null == mGameData.coupons && mGameData.game.canPlayIfLost()) {
                setUserPlayTime(0);
                showWheel();
                return;
            } else {
                showResult();
            }

            // In both result branches the game child still receives the latest model.
            gameFragment.setData(mGameData);
        }
    }

    private void showResult() {

        if (null != getActivity() && !getActivity().isFinishing()) {
            // The result is added 100 ms later on the main thread, and the checks are repeated
            // inside because the fragment may be detached by then.
            Handler refreshHandler = new Handler(Looper.getMainLooper());
            refreshHandler.postDelayed(() -> {
                if (null != getActivity() && !getActivity().isFinishing() && isAdded()) {
                    WheelResultFragment fragment = (WheelResultFragment) getChildFragmentManager().findFragmentByTag(WheelResultFragment.TAG);

                    // The lookup by tag means at most one result fragment is added, so repeated
                    // calls do nothing.
                    if (null == fragment) {
                        fragment = new WheelResultFragment();
                        // Removes the spin listener so a completed spin cannot trigger another
                        // confirmation once the result is showing.
                        gameFragment.setListener(null);
                        fragment.setData(mGameData);
                        if (fragment.couponsExists()) {
                            getActivity().setTitle(getString(R.string.voucher_title));
                            setHasOptionsMenu(false);
                            getActivity().invalidateOptionsMenu();
                        }
                        getChildFragmentManager().beginTransaction().add(R.id.container,
                                fragment, WheelResultFragment.TAG).commitAllowingStateLoss();
                    }
                }
            }, 100L);
        }
    }

    private BroadcastReceiver mConnectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                return;
            }
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            // Offline: fall back to the cached wheel result
            if (!isConnected && mNoInternetFlag) {
                // When the cache is empty, readWheelData calls getWheelData, which offline only
                // sets the flag again; showResult then looks up the result fragment by tag, so it
                // adds at most one.
                readWheelData();
                showResult();
            } else if (isConnected && mNoInternetFlag && null != mGameData && mGameData.game.playedAt > 0 && !mGameData.game.isConfirmed) {
                // Back online after a spin that could not be confirmed offline: it is confirmed now.
                mNoInternetFlag = false;
                confirmGameService();
            }
        }
    };

    private void updateUnreadCoupons(String jsonResponse) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JsonNode rootNode = objectMapper.readValue(jsonResponse, JsonNode.class);
            // The whole reply goes to the app-wide bonus state before MainActivity refreshes its
            // display; any exception, including a failed cast of the host activity, is logged.
            ApplicationData.getInstance().updateBonus(rootNode);

            if (null != getActivity()) {
                ((MainActivity) getActivity()).updateBonus();
            }

        } catch (Exception e) {
            Util.loge(TAG, e.getMessage(), e);
        }
    }

    private void showErrorScreen(String responseString) {
        try {
            JSONObject json = new JSONObject(responseString);
            // Only a reply that has error_key hides the anonymous screen content; of those, only
            // the MaintenanceMode type is shown to the user as an error message.
            if (json.has(ERROR_KEY)) {
                String errorKey = json.getString(ERROR_KEY);
                ArrayList<RequestError> errors = new ArrayList<>();
                RequestError.ErrorType errorType = RequestError.ErrorType.getErrorType(errorKey);
                if (null != errorType && errorType.equals(RequestError.ErrorType.MaintenanceMode)) {
                    // The request error is built with code 0 and carries the raw key as its text.
                    RequestError requestError = new RequestError(0, errorType, errorKey);
                    errors.add(requestError);
                    ErrorProcessor.showErrorMessage(errors);
                }
                if (null != gameFragment) {
                    gameFragment.setVisibleAnonymousScreenContent(false);
                }
            }
        } catch (Exception e) {
            Util.loge(TAG, e.getMessage(), e);
        }
    }
}
