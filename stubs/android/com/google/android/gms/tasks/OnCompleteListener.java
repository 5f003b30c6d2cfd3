// Stand-in for Google Play services' task listener (Google sign-in is a service not reached here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
