/*
 * Turns a failed HttpResponse into a list of RequestError values and the matching user notice.
 * handleError parses the body and checks "error_key", then "error", then "errors". A banned user,
 * a 401 invalid-login message and a 422 email "not found" each show their own dialog or toast and
 * return early, which skips the later steps and the callback. Otherwise the collected errors go to
 * handleGeneralErrors, which may log out or open the update screen, and then to the callback if
 * one is given or else to showErrorMessage as one toast.
 */
package com.talrovel.JumboApp.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.AccountActivity;
import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.errors.ErrorCallback;
import com.talrovel.JumboApp.errors.RequestError;
import com.talrovel.JumboApp.errors.RequestError.ErrorType;
import com.talrovel.JumboApp.httpclient.HttpResponse;
import com.talrovel.JumboApp.models.ApplicationData;
import com.yc.utils.common.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper to process errors.
 */
public class ErrorProcessor
{
	private static final String TAG = ErrorProcessor.class.getSimpleName();
	
	// String, kari saņem iestatot nepareizu e-pastu vai paroli
	private static final String INVALID_EMAIL_OR_PASSWORD = "Invalid E-Mail or password.";
	
	// Apstrādā kļūdas un parāda atbilstošu paziņojumu lietotājam
	public static void handleError(HttpResponse response, Activity activity)
	{
		// With no callback, the collected errors end up in the toast built by showErrorMessage.
		handleError(response, activity, null);
	}
	
	/**
	 * The activity may be null or finishing. In that case each notice uses a toast on the
	 * application context, because a dialog needs a live window.
	 */
	public static void handleError(HttpResponse response, final Activity activity, ErrorCallback callback)
	{
		ArrayList<RequestError> errors = new ArrayList<RequestError>();
		// With no response there is nothing to parse, so one GenericError with status -1 stands
		// in, and it still passes through general handling and the callback.
		if(response == null) {
			errors.add(new RequestError(-1, ErrorType.GenericError, null));
		}
		else
		{
			int status = response.getStatus();
			String responseData = response.getBodyAsString();
			
			ObjectMapper mapper = new ObjectMapper();
			
			try
			{
				// If the body is not JSON this throws. The catch logs it, and the method continues
				// with whatever errors were collected so far, possibly none.
				JsonNode node = mapper.readValue(responseData, JsonNode.class);
				
				// path never returns null; for an absent key it returns a missing node, so
				// isMissingNode is the check that decides.
				JsonNode errorKey = node.path("error_key");
				// Ja ir error_key, tad kļūdas ziņa ir jāizņem no tā
				if(errorKey != null && !errorKey.isMissingNode())
				{				
					ErrorType errorType = ErrorType.getErrorType(errorKey.textValue());		
					// An error_key that maps to no ErrorType adds nothing here, and parsing moves
					// on to "error" and "errors".
					if(errorType != null)
					{
						// This return comes before handleGeneralErrors, so on this path no logout
						// happens and the callback is never called.
						if(errorType == ErrorType.BannedUser) {
							// A dialog needs a window token, so without a usable activity the notice is a toast
							if (activity == null || activity.isFinishing()) {
								Toast.makeText(ApplicationData.getApplicationContext(), R.string.banned_user, Toast.LENGTH_LONG).show();
								return;
							}
							AlertDialog dialog = new AlertDialog.Builder(activity)
							.setMessage(R.string.banned_user)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.create();
							
							// The dialog's buttons exist only once it is shown, so the positive
							// button is recoloured in onShow, not right after create().
							dialog.setOnShowListener(new DialogInterface.OnShowListener() {
								
								@Override
								public void onShow(DialogInterface dialogInterface) {
									dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ApplicationData.getApplicationContext().getResources().getColor(R.color.jumbo_blue));									
								}
							});
							dialog.show();
							
							return;
						}
							
						// Each known error_key becomes one RequestError with the HTTP status and
						// no field name.
						errors.add(new RequestError(status, errorType, null));
					}
				}
				
				// Ja ir error, tad nepieciešams pārliecināties vai iespējams atbilst emails vai parole nepareiza kļūdai
				JsonNode error = node.path("error");
				if(error != null && !error.isMissingNode())			
				{
					// Needs both status 401 and an exact, case-sensitive match of the message
					// text. The dialog cannot be cancelled by back or an outside tap, so it closes
					// only with OK.
					if(response.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED && error.asText().equals(INVALID_EMAIL_OR_PASSWORD)) {
						if (activity != null && !activity.isFinishing())
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);	
							builder.setCancelable(false);
							builder.setTitle(R.string.login);
							builder.setMessage(R.string.invalid_email_or_password);
							builder.setPositiveButton(R.string.action_ok, (di, i) -> {});							

							final AlertDialog alert = builder.create();
							alert.show();
						} else 
							Toast.makeText(ApplicationData.getApplicationContext(), ApplicationData.getApplicationContext().getResources().getString(R.string.invalid_email_or_password), Toast.LENGTH_LONG).show();
						
						// Returns whether a dialog or a toast was shown, so the callback never
						// learns of this error.
						return;
					}	
				}
												
				// Ja ir errors, tad nepieciešams pārliecināties, vai iespējams atbilst account not found kļūdai
				JsonNode errorsNode = node.path("errors");
				if(errorsNode != null && !errorsNode.isMissingNode())			
				{
					// The body is parsed a second time with org.json. If "errors" is not a JSON
					// object, getJSONObject throws and the catch skips the per-field loop below.
					JSONObject jsonObject = new JSONObject(response.getBodyAsString());
					JSONObject errorsObject = jsonObject.getJSONObject("errors");
	
					// The account-not-found toast needs status 422 and an email list with exactly
					// one entry equal to "not found"; any extra entry falls through to the generic
					// mapping.
					if(response.getStatus() == 422 && errorsObject.has("email")) {	
						JSONArray jsonArray = errorsObject.getJSONArray("email");						
						if(jsonArray.length() == 1 && jsonArray.getString(0).equals("not found")) {
							Toast.makeText(ApplicationData.getApplicationContext(), ApplicationData.getApplicationContext().getResources().getString(R.string.account_not_found), Toast.LENGTH_LONG).show();
							return;
						}							
					}
					
					// Reads "errors" as field name to list of messages. For example {"email":
					// ["has already been taken"]} gives the key "email" and one message.
					HashMap<String, String[]> map = mapper.readValue(errorsNode.toString(), TypeFactory.defaultInstance().constructMapLikeType(HashMap.class, String.class, String[].class));
	
					for (Entry<String, String[]> entry : map.entrySet()) 
					{
					    ErrorType currentErrorType = null;
					    
					    String genericType = entry.getKey();
					    String[] values = entry.getValue();
					      
					    for(String value : values) 
					    {
					    	// Continuing that example, the message becomes
					    	// "has_already_been_taken", which is then looked up as an ErrorType.
					    	value = value.replace(" ", "_").toLowerCase();
					    	currentErrorType = ErrorType.getErrorType(value);
					    	
					    	// The error is added even when the lookup yields null, keeping the
					    	// field name so the message can still be shown.
					    	errors.add(new RequestError(status, currentErrorType, genericType));
					    }
					}	
				}
			} catch (Exception ex)
			{
				Util.loge(TAG, ex.getMessage(), ex);
			} 
		}
		// Runs on every path that reaches here, including a body that failed to parse, in which
		// case the list may be empty.
		handleGeneralErrors(activity, errors);
		
		// A callback fully replaces the default toast; it is then up to the caller to show
		// anything.
		if(callback != null) {
			callback.onError(errors);
		} else {
			showErrorMessage(errors);
		}
	}
	
	// Parāda errors lietotājam
	public static void showErrorMessage(ArrayList<RequestError> errors)
	{
		// Joins the non-empty messages with newlines into one long toast, so "A" and "B" show as
		// "A\nB". Nothing is shown when every message is empty.
		StringBuilder allErrors = new StringBuilder();
		for(RequestError error : errors) 
		{
			String errorMessage = error.getErrorMessage();
			if(errorMessage != null && !errorMessage.equals("")) 
			{
				allErrors.append(errorMessage);
				if(errors.indexOf(error) != errors.size()-1)
					allErrors.append("\n");
			}
		}
		
		if(!allErrors.toString().equals(""))
			Toast.makeText(ApplicationData.getApplicationContext(), allErrors.toString(), Toast.LENGTH_LONG).show();
	}
	
	// Apstrādā vispārējas kļūdas, piemēram, nav autorizēts vai nepieciešams atjauninājums
	private static void handleGeneralErrors(Activity activity, ArrayList<RequestError> requestErrors)
	{
		// Only errors with a known type act here. Session errors log the user out, and the
		// logged-in check makes repeated ones log out only once.
		for(RequestError requestError : requestErrors)
		{
			ErrorType errorType = requestError.getErrorType();
			
			if (errorType == null)
			{
				continue;
			}
			
			switch (errorType)
			{
				case MissingApiKey:
				case MissingAppToken:
				case NotSignedIn:
				case InvalidXAuthToken:
				case InvalidApiKey:
				case InvalidAppToken:
				case BannedAppInstance:
				case BannedUser:
				case BadRequest:
				{
					// Any of these types means the stored session is unusable, so it is ended only
					// when a user is actually signed in.
					if(ApplicationData.getInstance().isUserLoggedIn())
						ApplicationData.getInstance().logout();
				} break;
				case ClientUpdateRequired:
				{	
					// The cast below requires the activity to be a BaseActivity; with a null
					// activity the update screen is not opened.
					if(activity != null)
					{
						Intent intent = new Intent(activity, AccountActivity.class);
						
						String applicationToken = ((BaseActivity) activity).getApplicationToken();
						
						// AccountActivity receives the form type "key_update", the cached current
						// user and the app token, and starts with request code 1.
						intent.putExtra("key_form_type", "key_update");
						intent.putExtra("key_user", ApplicationData.getInstance().getUserCache().getCurrentUser());
						intent.putExtra("App-Token", applicationToken);						
						activity.startActivityForResult(intent, 1);
					}
				} break;
				default:
					break;
			}
		}
	}
}
