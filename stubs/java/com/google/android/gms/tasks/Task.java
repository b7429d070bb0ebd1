// Stand-in for the Play services Task (not served as a jar here) that the in-app review stand-in returns.
// It completes once, later on the main looper; each listener runs after completion.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
	private boolean complete;
	private TResult result;

	/** Completes this task with the result on the main looper. */
	public Task<TResult> completeLater(TResult value) {
		main.post(() -> {
			result = value;
			complete = true;
			for (OnCompleteListener<TResult> listener : listeners) {
				listener.onComplete(this);
			}
			listeners.clear();
		});
		return this;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		if (complete) {
			main.post(() -> listener.onComplete(this));
		} else {
			listeners.add(listener);
		}
		return this;
	}

	public boolean isSuccessful() {
		return complete;
	}

	public TResult getResult() {
		// Null before completion, where the Play services Task throws IllegalStateException.
		return result;
	}
}
