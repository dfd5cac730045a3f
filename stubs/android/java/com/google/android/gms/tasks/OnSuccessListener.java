/* Stand-in for Play services' task listener (Play services are not on this machine): a success. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
