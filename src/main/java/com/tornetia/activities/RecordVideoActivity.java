package com.tornetia.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tornetia.R;
import com.tornetia.util.Log;

import java.io.File;

/**
 * Records a video from the camera with MediaRecorder into an .mp4 in the app's cache dir. The
 * button starts the recording and stops it; stopping returns RESULT_OK with the file's path as the
 * extra "data" (ChatFragment, request 4). Back returns RESULT_CANCELED, the default result.
 */
public class RecordVideoActivity extends BaseFragmentActivity implements View.OnClickListener {

	private static final String TAG = "RecordVideo";

	private SurfaceView preview;
	private Button recordButton;
	/**
	 * Set only while recording.
	 */
	private MediaRecorder recorder;
	private String videoPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_video);

		preview = (SurfaceView) findViewById(R.id.video_preview);
		recordButton = (Button) findViewById(R.id.record_button);
		recordButton.setOnClickListener(this);

		helper.updateActivityTitle(R.string.record_video_title);
	}

	@Override
	public void onClick(View v) {
		if (recorder == null) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	private void startRecording() {
		videoPath = new File(getCacheDir(), "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
		// The sources come before the format, and the encoders after it, as MediaRecorder requires.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setOutputFile(videoPath);
		recorder.setPreviewDisplay(preview.getHolder().getSurface());
		try {
			recorder.prepare();
			recorder.start();
			recordButton.setText(R.string.record_video_stop);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			recorder.release();
			recorder = null;
			Toast.makeText(this, R.string.record_video_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ends the screen. A recording stopped before any frame was written throws in stop() and
	 * leaves no usable file, so the screen ends with RESULT_CANCELED then.
	 */
	private void stopRecording() {
		try {
			recorder.stop();
			Intent data = new Intent();
			data.putExtra("data", videoPath);
			setResult(Activity.RESULT_OK, data);
		} catch (RuntimeException e) {
			Log.e(TAG, e.toString());
			new File(videoPath).delete();
		}
		recorder.release();
		recorder = null;
		finish();
	}

	@Override
	protected void onPause() {
		// Leaving the screen while recording ends the recording, which frees the camera.
		if (recorder != null) {
			stopRecording();
		}
		super.onPause();
	}
}
