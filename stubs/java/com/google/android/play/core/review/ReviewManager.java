// Stand-in for Play in-app review's ReviewManager (not served as a jar here): no review screen is
// shown; the request succeeds with a ReviewInfo and the flow completes. Each step is logged.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class ReviewManager {
	private static final String TAG = "ReviewManager";

	ReviewManager() {
	}

	public Task<ReviewInfo> requestReviewFlow() {
		Log.i(TAG, "requestReviewFlow");
		return new Task<ReviewInfo>().completeLater(new ReviewInfo());
	}

	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		Log.i(TAG, "launchReviewFlow");
		Task<Void> flow = new Task<Void>().completeLater(null);
		flow.addOnCompleteListener(task -> Log.i(TAG, "review flow completed"));
		return flow;
	}
}
