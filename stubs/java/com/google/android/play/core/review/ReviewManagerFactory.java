// Stand-in for Play in-app review's ReviewManagerFactory (not served as a jar here).
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
	public static ReviewManager create(Context context) {
		// Ignores the context here.
		return new ReviewManager();
	}
}
