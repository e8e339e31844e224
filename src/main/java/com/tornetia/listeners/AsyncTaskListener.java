/*
 * Callback that reports whether an async task succeeded, with its response text.
 */
package com.tornetia.listeners;

public interface AsyncTaskListener {
    void onTaskFinished(boolean success, String response);
}
