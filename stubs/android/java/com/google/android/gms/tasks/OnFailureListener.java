/* Stand-in for Play services' task listener (Play services are not on this machine): a failure. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
