// Stand-in for the Play services OnCompleteListener (not served as a jar here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
	void onComplete(Task<TResult> task);
}
