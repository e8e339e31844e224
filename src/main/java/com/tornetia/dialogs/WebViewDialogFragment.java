package com.tornetia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a web page, such as the terms or the privacy policy, in a dialog with a title and a
 * button that closes it.
 */
public class WebViewDialogFragment extends DialogFragment {

	public static WebViewDialogFragment getInstance(String title, String url) {
		WebViewDialogFragment frag = new WebViewDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("url", url);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		// Links open inside the dialog rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("url"));
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setView(webView)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
