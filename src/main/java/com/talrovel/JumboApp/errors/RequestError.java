package com.talrovel.JumboApp.errors;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.models.ApplicationData;
import com.yc.utils.common.Util;

/**
 * One error of a backend response: the HTTP status, its type, and for a field message of an
 * "errors" map the field name (genericType), e.g. "email".
 */
public class RequestError {
    private static final String TAG = Util.calculateTag(RequestError.class);
    private static final boolean DEBUG = false;

    /**
     * The keys are what the backend sends as error_key, and what ErrorProcessor makes of a field
     * message ("not found" becomes "not_found").
     */
    public enum ErrorType {
        GenericError("generic_error", R.string.error_generic),
        BadRequest("bad_request", R.string.error_generic),
        MissingApiKey("missing_api_key", R.string.error_app_access),
        InvalidApiKey("invalid_api_key", R.string.error_app_access),
        MissingAppToken("missing_app_token", R.string.error_app_access),
        InvalidAppToken("invalid_app_token", R.string.error_app_access),
        BannedAppInstance("banned_app_instance", R.string.error_app_access),
        NotSignedIn("not_signed_in", R.string.error_signed_out),
        InvalidXAuthToken("invalid_x_auth_token", R.string.error_signed_out),
        BannedUser("banned_user", R.string.banned_user),
        UnconfirmedEmail("unconfirmed_email", R.string.unconfirmed_email),
        ClientUpdateRequired("client_update_required", R.string.error_update_required),
        MaintenanceMode("maintenance_mode", R.string.error_maintenance),
        // field messages of an "errors" map
        NotFound("not_found", R.string.error_not_found),
        AlreadyTaken("has_already_been_taken", R.string.error_already_taken),
        Invalid("is_invalid", R.string.error_invalid),
        Blank("can't_be_blank", R.string.missing_fields);

        private final String mError;
        private final int mMessageId;

        ErrorType(String error, int messageId) {
            mError = error;
            mMessageId = messageId;
        }

        /**
         * The key as the backend sends it.
         */
        public String getError() {
            return mError;
        }

        /**
         * Null for a key no type has, and for null.
         */
        public static ErrorType getErrorType(String error) {
            for (ErrorType type : values()) {
                if (type.mError.equals(error)) {
                    return type;
                }
            }
            return null;
        }

        public static boolean isErrorType(String error, ErrorType type) {
            return getErrorType(error) == type;
        }
    }

    private final int mStatus;
    private final ErrorType mErrorType;
    private final String mGenericType;

    public RequestError(int status, ErrorType errorType, String genericType) {
        mStatus = status;
        mErrorType = errorType;
        mGenericType = genericType;
    }

    /**
     * Null when the backend's message matched no ErrorType.
     */
    public ErrorType getErrorType() {
        return mErrorType;
    }

    /**
     * The user text in the app language. A message without a type gets the generic text, so the
     * user still learns that the request failed.
     */
    public String getErrorMessage() {
        if (mErrorType == null) {
            Util.log(DEBUG, TAG, "no type for an error of %s, status %d", mGenericType, mStatus);
        }
        int messageId = mErrorType != null ? mErrorType.mMessageId : R.string.error_generic;
        return ApplicationData.getApplicationContext().getString(messageId);
    }
}
