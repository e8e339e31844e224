package com.tornetia.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.tornetia.R;
import com.tornetia.util.Utils;

/**
 * Plays the video at the url of the extra Utils.EXTRA_URL (ChatAdapter), with the standard media
 * controls.
 */
public class VideoViewActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_view);

		helper.updateActivityTitle(R.string.video_view_title);

		VideoView videoView = (VideoView) findViewById(R.id.video);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(Utils.EXTRA_URL)));
		videoView.start();
	}
}
