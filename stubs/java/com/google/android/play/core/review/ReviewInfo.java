// Stand-in for Play in-app review's ReviewInfo (not served as a jar here).
package com.google.android.play.core.review;

public final class ReviewInfo {
	ReviewInfo() {
	}
}
