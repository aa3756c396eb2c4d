/*
 * Shows the shared about screen, points the inherited adContainer at the view's ad layout, and
 * labels the app with its short and full names.
 */
package com.torvazo.btaf;

import android.os.Bundle;
import android.widget.TextView;

import com.torvazo.common.comps.AboutView;
import com.iodroidapps.btaf.R;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AboutView aboutView = new AboutView(this, true);
		setContentView(aboutView);

		adContainer = aboutView.getLinearLayoutAd();

		TextView appName = aboutView.getTextViewAppName();
		appName.setText(getString(R.string.app_name) + " (" + getString(R.string.app_complete_name) + ")");
	}
}
