/*
 * Discount screen with three parts: a pager of offer slides with a page indicator, one promotional
 * banner image, and a menu action that opens the all-offers link in a browser. Each resume
 * requests slider data only while the adapter reports no items, and requests the banner every
 * time. The slider reply gives per-language "validUntil" text, a per-language "linkToAllOffers"
 * and the offers list; the language entries are picked by the app's language shortcut. The banner
 * reply sets the image and its click target and also passes bonus points to ApplicationData and
 * MainActivity. The adapter is tied to the view's lifetime: onDestroyView drops it, and
 * onCreateView builds a new one when needed.
 */
package com.talrovel.JumboApp.fragments.discount;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.adapters.DiscountSliderAdapter;
import com.talrovel.JumboApp.configuration.UrlConstants;
import com.talrovel.JumboApp.fragments.BaseFragment;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.helper.ApiaryJSONHelper;
import com.talrovel.JumboApp.httpclient.AppConnection;
import com.talrovel.JumboApp.httpclient.AsyncCallback;
import com.talrovel.JumboApp.httpclient.HttpResponse;
import com.talrovel.JumboApp.httpclient.ParameterMap;
import com.talrovel.JumboApp.httpclient.RequestMethod;
import com.talrovel.JumboApp.httpclient.UrlBuilder;
import com.talrovel.JumboApp.httpclient.UrlCacheAccessType;
import com.talrovel.JumboApp.language.LanguageHelper;
import com.talrovel.JumboApp.listeners.WebClickListener;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.discount.Offer;
import com.talrovel.JumboApp.widget.CirclePageIndicator;
import com.squareup.picasso.Picasso;
import com.yc.utils.common.StringUtil;
import com.yc.utils.common.Util;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

public class DiscountFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

	private static final String TAG = "DiscountFragment";

	/**
	 * Sent as the size query parameter of the banner request.
	 */
	private static final int BANNER_SIZE = 1;

	private DiscountSliderAdapter mDiscountAdapter;
	private ViewPager mPager;

	private ImageView mBannerImage;

	/**
	 * A single listener is reused; each banner reply that has a target URL replaces the URL it
	 * opens.
	 */
	private WebClickListener mBannerClickListener = new WebClickListener();

	// all discounts link for web browser
	private String mOffersLink;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called.
		setHasOptionsMenu(true);
		String lang = LanguageHelper.getAppLanguage(getActivity()).getShortcut();
		// The adapter uses the child fragment manager, so the slide fragments belong to this
		// fragment rather than to the activity.
		mDiscountAdapter = new DiscountSliderAdapter(getChildFragmentManager(), lang);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TrackApp.getInstance().trackScreenView("discount");
		View layout = inflater.inflate(R.layout.fragment_discount, container, false);

		mPager = (ViewPager) layout.findViewById(R.id.pager);
		// onDestroyView drops the adapter and its pages; a view made again from the back stack,
		// without onCreate, gets a new one and leaves the old pager state unread.
		if (mDiscountAdapter == null) {
			mDiscountAdapter = new DiscountSliderAdapter(getChildFragmentManager(), LanguageHelper.getAppLanguage(getActivity()).getShortcut());
			mPager.setSaveFromParentEnabled(false);
		}
		mPager.setAdapter(mDiscountAdapter);

		mBannerImage = (ImageView) layout.findViewById(R.id.image);
		CirclePageIndicator indicator = (CirclePageIndicator) layout.findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
		indicator.setSnap(true);
		// Page change callbacks are registered on the indicator, not directly on the pager.
		indicator.setOnPageChangeListener(this);

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Skips the request when the adapter already has items, for example on returning from
		// another activity. After the view is rebuilt, the adapter is new and empty, so the data
		// is fetched again.
		if (mDiscountAdapter.getCount() == 0) {
			getSliderData();
		}

		getBannerData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter is detached from the pager before both references are dropped.
		mPager.setAdapter(null);
		mPager = null;
		mDiscountAdapter = null;
		mBannerImage = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_discount, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_discount) {
			TrackApp
					.getInstance()
					.trackEvent("Discount",
							"Open",
							"AllDiscounts");
			showDiscounts();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * sends request for discount slider data
	 * */
	private void getSliderData() {

		// Sent with no headers and without using the cache.
		new AppConnection(getActivity(), UrlConstants.URL_DISCOUNT_SLIDER, null, mDiscountsCallback,
				RequestMethod.GET, UrlCacheAccessType.NO_CACHE);
	}

	/**
	 * sends request for banner slider data
	 * */
	private void getBannerData() {

		String targetUrl = UrlBuilder.url("ads");
		ParameterMap headers = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());
		// If the package lookup throws, the exception is caught and urlParams stays "", so the
		// request goes to the bare ads URL.
		int appVersionCode = 0;
		String urlParams = "";
		try {
			appVersionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;

			// The same language shortcut is sent twice, as language and as app_instance[language].
			// With BANNER_SIZE 1 the query contains size=1 and app_instance[os]=android.
			urlParams = String
					.format("?language=%s&size=%d&user=user_id&app_instance[app_version]=%d&app_instance[os]=%s&app_instance[language]=%s&app_instance[os_version]=%s",
							LanguageHelper.getAppLanguage(getActivity()).getUrlShortcut(), BANNER_SIZE,
							appVersionCode, "android", LanguageHelper.getAppLanguage(getActivity())
									.getUrlShortcut(), Build.VERSION.RELEASE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		new AppConnection(getActivity(), targetUrl + urlParams, headers, mBannerCallback,
				RequestMethod.GET, "", UrlCacheAccessType.NO_CACHE);
	}

	/**
	 * Create discount slider data from http response
	 * */
	private void setDiscountsData(String response) {

		// This shortcut is the key into the per-language maps below; if the language is not in a
		// map, get returns null.
		String lang = LanguageHelper.getAppLanguage(getActivity()).getShortcut();

		ObjectMapper om = new ObjectMapper();
		try {
			// The whole parse sits in one try block, so a failure part way keeps the earlier
			// steps. For example, the valid-until text may be set while the offers are not.
			JsonNode rootNode = om.readValue(response, JsonNode.class);

			// get valid until text
			JsonNode validUntilNode = rootNode.path("validUntil");
			// path returns a missing node instead of null for an absent key, so each of the three
			// sections is optional.
			if (!validUntilNode.isMissingNode()) {
				HashMap<String, String> langValidUntil = om.readValue(validUntilNode.toString(),
						TypeFactory.defaultInstance().constructMapLikeType(HashMap.class, String.class,
								String.class));
				TextView validView = (TextView) getView().findViewById(R.id.discount_valid_label);
				validView.setText(langValidUntil.get(lang));
			}

			// get offers link
			JsonNode linkNode = rootNode.path("linkToAllOffers");
			if (!linkNode.isMissingNode()) {
				HashMap<String, String> langLink = om.readValue(linkNode.toString(),
						TypeFactory.defaultInstance().constructMapLikeType(HashMap.class, String.class,
								String.class));
				// Read by showDiscounts; until a reply contains this key it stays null and the
				// menu action does nothing.
				mOffersLink = langLink.get(lang);
			}

			// get discounts list
			JsonNode discountsNode = rootNode.path("offers");
			if (!discountsNode.isMissingNode()) {
				List<Offer> discounts = om.readValue(discountsNode.toString(),
						new TypeReference<List<Offer>>() {
						});

				// Once the adapter reports a non-zero count, onResume stops asking for slider
				// data.
				mDiscountAdapter.setOffers(discounts);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * parse banner data
	 * */
	private void setBannerData(String data) {

		// An empty body leaves the banner as it was.
		if (!StringUtil.isEmpty(data)) {

			ObjectMapper om = new ObjectMapper();
			try {
				JsonNode root = om.readValue(data, JsonNode.class);

				// If either key is absent, get returns null and the resulting exception is caught
				// and logged below, so the banner and bonus update are both skipped.
				String imageUrl = root.get("image_url").asText();
				String targetUrl = root.get("target_url").asText();

				// Without an image URL the banner is hidden and made unclickable; a banner with no
				// target URL is shown but does nothing when tapped.
				if (!StringUtil.isEmpty(imageUrl)) {
					Picasso.with(getActivity()).load(imageUrl).into(mBannerImage);

					if (!StringUtil.isEmpty(targetUrl)) {
						mBannerClickListener.setUrl(targetUrl);
						mBannerImage.setOnClickListener(mBannerClickListener);
					} else {
						mBannerImage.setOnClickListener(null);
					}

					mBannerImage.setVisibility(View.VISIBLE);
				} else {
					mBannerImage.setOnClickListener(null);
					mBannerImage.setVisibility(View.GONE);
				}

				// update bonus points
				ApplicationData.getInstance().updateBonus(root);
				// The host activity is cast to MainActivity so it can refresh its bonus display.
				if (getActivity() != null) {
					((MainActivity) getActivity()).updateBonus();
				}
			} catch (Exception e) {
				Util.loge(TAG, e.getMessage(), e);
			}
		}
	}

	private AsyncCallback mDiscountsCallback = new AsyncCallback() {

		@Override
		public void onComplete(HttpResponse response) {

			if (response.getStatus() < HttpURLConnection.HTTP_BAD_REQUEST) {
				// Parsing uses getView and getActivity, so the reply is applied only while the
				// fragment is attached.
				if (isAdded()) {
					setDiscountsData(response.getBodyAsString());
				}
			} else
				Util.log(false, TAG, "Error: " + response.getBodyAsString());
		} 

		@Override
		public void onError(Exception exception) {
			super.onError(exception);

			Util.loge(TAG, exception.getMessage(), exception);
		}
	};

	private AsyncCallback mBannerCallback = new AsyncCallback() {

		@Override
		public void onComplete(HttpResponse response) {

			// Error statuses are ignored, which leaves the current banner in place.
			if (response.getStatus() < HttpURLConnection.HTTP_BAD_REQUEST) {
				setBannerData(response.getBodyAsString());
			}
		}
	};

	private void showDiscounts() {
		// With no link stored yet, the menu action has no effect.
		if (!StringUtil.isEmpty(mOffersLink)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(mOffersLink));
			startActivity(intent);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Every swipe sends the fixed label "Index"; the page position is not sent.
		TrackApp.getInstance().trackEvent("Discount",
				"Swipe",
				"Index");
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

}
