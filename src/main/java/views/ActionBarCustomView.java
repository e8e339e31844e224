package views;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.tornetia.R;

/**
 * The action bar's custom view on secondary screens: a back arrow, which finishes the activity,
 * and the screen's title next to it.
 */
public class ActionBarCustomView {

	private View mView;
	private TextView mTitle;

	public ActionBarCustomView(final Activity activity) {
		mView = activity.getLayoutInflater().inflate(R.layout.action_bar_custom_view, null);
		mTitle = (TextView) mView.findViewById(R.id.action_bar_title);
		mView.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	public View getView() {
		return mView;
	}

	public void updateActivityTitle(int res) {
		mTitle.setText(res);
	}

	public void updateActivityTitle(String title) {
		mTitle.setText(title);
	}
}
