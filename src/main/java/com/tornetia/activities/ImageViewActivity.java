package com.tornetia.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tornetia.R;
import com.tornetia.util.BitmapUtil;
import com.tornetia.util.Utils;

/**
 * Shows the image at the url of the extra Utils.EXTRA_URL (ChatAdapter). The image is downloaded
 * once into the images cache dir, named after the url's hash as ChatAdapter names thumbnails, and
 * read from there afterwards.
 */
public class ImageViewActivity extends BaseFragmentActivity {

	private ImageView imageView;
	private ProgressBar progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);

		imageView = (ImageView) findViewById(R.id.image);
		progress = (ProgressBar) findViewById(R.id.progress);

		helper.updateActivityTitle(R.string.image_view_title);

		new ImageLoader().execute(getIntent().getStringExtra(Utils.EXTRA_URL));
	}

	/**
	 * Takes the url as params[0] and yields the image, or null if it could not be downloaded.
	 */
	private class ImageLoader extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			String key = String.valueOf(params[0].hashCode());
			Bitmap bitmap = BitmapUtil.loadBitmapFromFileSystem(key, Utils.mImagesCacheDir);
			if (bitmap == null) {
				String path = BitmapUtil.downloadBitmap(params[0], key, Utils.mImagesCacheDir, true);
				if (path != null) {
					bitmap = BitmapFactory.decodeFile(path);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			progress.setVisibility(View.GONE);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				Toast.makeText(ImageViewActivity.this, R.string.image_view_failed, Toast.LENGTH_LONG).show();
			}
		}
	}
}
