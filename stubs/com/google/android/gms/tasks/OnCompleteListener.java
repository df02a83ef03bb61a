// Stand-in for Google Play services Tasks, as used by the Firebase stand-ins.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
