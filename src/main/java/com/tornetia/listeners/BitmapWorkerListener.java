/*
 * Callback that receives a finished worker's Bitmap together with its dest string.
 */
package com.tornetia.listeners;

import android.graphics.Bitmap;

public interface BitmapWorkerListener {
    void onTaskFinished(String dest, Bitmap bitmap);
}
