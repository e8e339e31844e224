/*
 * Starts the app as the home-screen launcher would, with no signed-in user, asserts that
 * UserActivity's next started activity is WelcomeActivity, builds that screen and prints its
 * visible texts. collectTexts walks the view tree depth first, so the texts come out in layout
 * order.
 */
package com.tornetia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornetia.activities.UserActivity;
import com.tornetia.activities.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): the launcher opens UserActivity, which sends a new user to the Welcome
 * screen; it prints that screen and its visible texts.
 */
public class AppStartTest extends AppTestBase {

	@Test
	public void notSignedInLandsOnWelcome() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		UserActivity user = Robolectric.buildActivity(UserActivity.class, launch).setup().get();
		// started() drops intents with no component and fails unless the next one targets
		// WelcomeActivity; setup() then takes the screen through create, start and resume so its
		// views hold their texts.
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, started(user, WelcomeActivity.class)).setup().get();
		StringBuilder texts = new StringBuilder();
		collectTexts(welcome.getWindow().getDecorView(), texts);
		System.out.println("Landed on " + welcome.getClass().getSimpleName() + ":" + texts);
	}

	/**
	 * A view that is not VISIBLE ends the walk for its whole subtree, so texts inside hidden
	 * containers are left out; TextViews with empty text add nothing.
	 */
	static void collectTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("\n  ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
