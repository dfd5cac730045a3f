/*
 * Builds the HTTP headers and the JSON request bodies for the app's account, login, punch-card and
 * wheel requests. createHeaders takes tokens first from the running activity and ApplicationData,
 * then from shared preferences. Every body builder except makeAuthFacebookObject first nests the
 * result of makeAppInstanceObject under "app_instance", and the Facebook login and registration
 * bodies reuse makeAuthFacebookObject under "auth_data". Each builder catches any exception, logs
 * it, and still returns the object, so a failure yields a partly filled or empty body rather than
 * an error.
 */
package com.talrovel.JumboApp.helper;

import android.content.Context;
import android.os.Build;

import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.httpclient.ParameterMap;
import com.talrovel.JumboApp.language.LanguageHelper;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.account.User;
import com.yc.utils.common.SharedPrefsUtil;
import com.yc.utils.common.StringUtil;
import com.yc.utils.common.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiaryJSONHelper
{
	/**
	 * JSON key names; USER, FACEBOOK, PUNCHCARD and GAME_ID are the ones these builders use, and
	 * the rest are public for other classes.
	 */
	public static final String COUPONS = "coupons";
	public static final String UNREAD_COUPONS = "unread_coupons";
	public static final String PUNCHCARD = "punchcard";
	public static final String LINK_TO_ALL_OFFERS = "linkToAllOffers";
	public static final String VALID_UNTIL = "validUntil";
	public static final String NOTIFICATIONS = "notifications";
	public static final String OFFERS = "offers";
	public static final String GAME_ID = "game_id";
	public static final String ID = "id";
	public static final String IMAGE_URL = "image_url";
	public static final String USER = "user";
	public static final String FACEBOOK = "facebook";
	public static final String WOF_GAME = "game";
	public static final String TARGET_URL = "target_url";
	
	private static final String TAG = ApiaryJSONHelper.class.getSimpleName();
	
	/**
	 * Api-Key and Content-Type are constant. App-Token is always added, even as an empty string,
	 * while X-Auth-Token is added only when a token is found.
	 */
	public static ParameterMap createHeaders(BaseActivity activity)
	{
		ParameterMap headers = new ParameterMap();
		
		headers.add("Api-Key", "API_KEY_PLACEHOLDER");
		headers.add("Content-Type", "application/json");
		
		// The activity's token wins, and the value stored under "jumbo_app_token" is the fallback,
		// with "" as the default when neither exists.
		String applicationToken = activity.getApplicationToken();
		if (StringUtil.isEmpty(applicationToken))
	        applicationToken = SharedPrefsUtil.getString(activity, "jumbo_app_token", "");
			
		headers.add("App-Token", applicationToken);
		
		// The in-memory token from ApplicationData comes first, then "user_xauth_token" from
		// preferences. If both are empty the header is left out, so the request goes without user
		// authentication.
		String xAuthToken = ApplicationData.getInstance().getXAuthToken();
		if (StringUtil.isEmpty(xAuthToken))
		    xAuthToken = SharedPrefsUtil.getString(activity, "user_xauth_token", "");
		if (!StringUtil.isEmpty(xAuthToken))
		    headers.add("X-Auth-Token", xAuthToken);
		
		return headers;
	}
	
	/**
	 * Both values are read before any put, so if the package lookup throws, the catch returns a
	 * completely empty object rather than a partial one.
	 */
	public static JSONObject makeAppInstanceObject(Context context)
	{
		JSONObject jsonData = new JSONObject();
		
		try
		{
			String applicationLanguage = LanguageHelper.getAppLanguage(context).getUrlShortcut();
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

			jsonData.put("language", applicationLanguage);
			// versionCode is the integer build number from the package manager, not the version
			// name string.
			jsonData.put("app_version", versionCode);
			jsonData.put("os", "android");
			jsonData.put("os_version", Build.VERSION.RELEASE);
		} catch (Exception ex)
		{
			Util.loge(TAG, ex.getMessage(), ex);
		}
		
		return jsonData;
	}
	
	/**
	 * email, names, mobile number and birthdate are put as given, while password and gender are
	 * sent only when non-empty. Gender is lower-cased, so "Female" is sent as "female".
	 */
	public static JSONObject makeUserJSON(User user, String facebookToken, Context context)
	{
		JSONObject jsonData = new JSONObject();
		
		try
		{
			JSONObject jsonAppInstance = makeAppInstanceObject(context);
			jsonData.put("app_instance", jsonAppInstance);
			
			JSONObject jsonUser = new JSONObject();
			jsonUser.put("email", user.email);
			
			if (!StringUtil.isEmpty(user.password)) 
			    jsonUser.put("password", user.password);
			
			if (!StringUtil.isEmpty(user.gender))
			    jsonUser.put("gender", user.gender.toLowerCase());
			
			jsonUser.put("first_name", user.first_name);
			jsonUser.put("last_name", user.last_name);
			jsonUser.put("mobile_number", user.mobile_number);
			jsonUser.put("birthdate", user.birthdate);
			
			JSONArray array = new JSONArray();
			array.put("Do-It");
			array.put("Deko");
			array.put("Garten");
			
			// The two flags are sent as text, so true goes out as the string "true" and not a JSON
			// boolean.
			jsonUser.put("accept_terms", String.valueOf(user.accept_terms));
			jsonUser.put("opt_in_newsletter", String.valueOf(user.opt_in_newsletter));
			
			jsonData.put(USER, jsonUser);
			
			// With a token the body gains "auth_data": {"facebook": {"auth_token": token}} next to
			// "user"; with an empty or null token that key is absent.
			if (!StringUtil.isEmpty(facebookToken))
			{
				JSONObject jsonAuthData = makeAuthFacebookObject(facebookToken);
				
				jsonData.put("auth_data", jsonAuthData);
			}
		} catch (Exception ex)
		{
			Util.loge(TAG, ex.getMessage(), ex);
		}
		
		return jsonData;
	}
	
	/**
	 * Produces {"app_instance": {...}, "user": {"email", "password"}}, copying both fields without
	 * checking them.
	 */
	public static JSONObject makeLoginObject(User user, Context context)
	{
		JSONObject jsonData = new JSONObject();
		
		try
		{
			JSONObject jsonAppInstance = makeAppInstanceObject(context);
			jsonData.put("app_instance", jsonAppInstance);
			
			JSONObject jsonUser = new JSONObject();
			jsonUser.put("email", user.email);
			jsonUser.put("password", user.password);
			
			jsonData.put(USER, jsonUser);
		} catch (Exception ex)
		{
			Util.loge(TAG, ex.getMessage(), ex);
		}
		
		return jsonData;
	}
	
	/**
	 * Unlike makeUserJSON, there is no "user" object here, only app_instance and the Facebook
	 * auth_data.
	 */
	public static JSONObject makeLoginFBObject(String authToken, Context context)
	{
		JSONObject jsonData = new JSONObject();
		
		try
		{
			JSONObject jsonAppInstance = makeAppInstanceObject(context);
			jsonData.put("app_instance", jsonAppInstance);
			
			JSONObject jsonAuthData = makeAuthFacebookObject(authToken);
			jsonData.put("auth_data", jsonAuthData);
		} catch (Exception ex)
		{
			Util.loge(TAG, ex.getMessage(), ex);
		}
		
		return jsonData;
	}
	
	/**
	 * Both passwords go inside "user", the current one as "old_password" and the new one as
	 * "password".
	 */
	public static JSONObject makeChangePasswordObject(String oldPassword, String newPassword, Context context)
	{
		JSONObject jsonData = new JSONObject();
		
		try
		{
			JSONObject jsonAppInstance = makeAppInstanceObject(context);
			jsonData.put("app_instance", jsonAppInstance);
			
			JSONObject jsonUser = new JSONObject();
			jsonUser.put("old_password", oldPassword);
			jsonUser.put("password", newPassword);
			
			jsonData.put(USER, jsonUser);
		} catch (Exception ex)
		{
			Util.loge(TAG, ex.getMessage(), ex);
		}
		
		return jsonData;
	}
	
	/**
	 * Only the new address is sent, under user.email, with no password field.
	 */
	public static JSONObject makeChangeEmailObject(String newEmail, Context context)
	{
		JSONObject jsonData = new JSONObject();
		
		try
		{
			JSONObject jsonAppInstance = makeAppInstanceObject(context);
			jsonData.put("app_instance", jsonAppInstance);
			
			JSONObject jsonUser = new JSONObject();
			jsonUser.put("email", newEmail);
			
			jsonData.put(USER, jsonUser);
		} catch (Exception ex)
		{
			Util.loge(TAG, ex.getMessage(), ex);
		}
		
		return jsonData;
	}
	
	/**
	 * Returns {"facebook": {"auth_token": authToken}} with no app_instance, since callers nest it
	 * under their own "auth_data" key.
	 */
	public static JSONObject makeAuthFacebookObject(String authToken)
	{
		JSONObject jsonData = new JSONObject();
		
		try
		{
			JSONObject jsonFacebook = new JSONObject();
			jsonFacebook.put("auth_token", authToken);
			
			jsonData.put(FACEBOOK, jsonFacebook);
		} catch (Exception ex)
		{
			Util.loge(TAG, ex.getMessage(), ex);
		}
		
		return jsonData;
	}
	
	/**
	 * The punch-card id is sent as a JSON number inside "punchcard": {"id": id}.
	 */
	public static JSONObject makeRedeemPunchCardObject(long id, Context context)
	{
		JSONObject jsonData = new JSONObject();
		
		try
		{
			JSONObject jsonAppInstance = makeAppInstanceObject(context);
			jsonData.put("app_instance", jsonAppInstance);
			
			JSONObject jsonPunchCard = new JSONObject();
			jsonPunchCard.put("id", id);
			
			jsonData.put(PUNCHCARD, jsonPunchCard);
		} catch (Exception ex)
		{
			Util.loge(TAG, ex.getMessage(), ex);
		}
		
		return jsonData;
	}
	
	/**
	 * Takes no Context and uses the application context from ApplicationData instead. game_id sits
	 * at the top level next to app_instance, not in a nested object.
	 */
	public static JSONObject makeConfirmationWheelObject(int id)
	{
		JSONObject jsonData = new JSONObject();
		
		try
		{
			JSONObject jsonAppInstance = makeAppInstanceObject(ApplicationData.getApplicationContext());
			jsonData.put("app_instance", jsonAppInstance);
			
			jsonData.put(GAME_ID, id);
		} catch (Exception ex)
		{
			Util.loge(TAG, ex.getMessage(), ex);
		}
		
		return jsonData;
	}
}
