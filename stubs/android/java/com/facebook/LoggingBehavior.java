/* Stand-in for the Facebook SDK's logging switches: the one the app sets. */
package com.facebook;

public enum LoggingBehavior {
    // Lets the login log the access token it received.
    INCLUDE_ACCESS_TOKENS
}
