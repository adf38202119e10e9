/*
 * Supplies two named single-thread background queues and helpers that post work to the main
 * looper, convert dp to pixels and hide the soft keyboard. Work posted to stageQueue or
 * globalQueue runs serially on that queue's own daemon thread. RunOnUIThread hands work to a
 * Handler on the main looper, with or without a delay.
 */
package com.calbevex.hookup.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calbevex.hookup.app.BeepApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background queues and UI-thread helpers.
 */
public class Utilities {

    /**
     * Runs posted runnables one at a time on its own thread, in the order they were posted.
     */
    public static class DispatchQueue {
        private final ExecutorService executor;

        public DispatchQueue(final String threadName) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, threadName);
                    // Daemon threads do not keep the JVM alive once all other threads have ended.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }

        public void postRunnable(Runnable runnable) {
            executor.execute(runnable);
        }
    }

    public static volatile DispatchQueue stageQueue = new DispatchQueue("stageQueue");
    public static volatile DispatchQueue globalQueue = new DispatchQueue("globalQueue");

    public static void RunOnUIThread(Runnable runnable) {
        RunOnUIThreadWithDelay(runnable, 0);
    }

    public static void RunOnUIThreadWithDelay(Runnable runnable, int delay) {
        // Each call makes a Handler bound to the main looper, so it can be called from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // A zero or negative delay posts at once instead of calling postDelayed.
        if (delay <= 0) {
            handler.post(runnable);
        } else {
            handler.postDelayed(runnable, delay);
        }
    }

    public static int dp(int value) {
        float density = BeepApplication.applicationContext.getResources().getDisplayMetrics().density;
        // Rounds up: at density 1.5, dp(3) gives 4.5, which becomes 5.
        return (int) Math.ceil(density * value);
    }

    /**
     * A null view (no focused view) is ignored.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 passes no extra conditions, so the keyboard is hidden for the view's window
            // token.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
