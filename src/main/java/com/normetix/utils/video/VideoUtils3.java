/*
 * Video utility variant that reports no capture devices: each call returns a new, empty list.
 */
package com.normetix.utils.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VideoUtils3 extends VideoUtilsWrapper {
	@Override
	public List<VideoCaptureDeviceInfo> getVideoCaptureDevices(Context ctxt) {
		return new ArrayList<VideoCaptureDeviceInfo>();
	}
}
