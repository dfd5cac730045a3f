package com.talrovel.JumboApp.errors;

import java.util.ArrayList;

/**
 * Lets a caller of ErrorProcessor.handleError show the errors its own way instead of the default
 * toast. The list may be empty, and an entry's type may be null for a message ErrorType lacks.
 */
public interface ErrorCallback {
    void onError(ArrayList<RequestError> errors);
}
