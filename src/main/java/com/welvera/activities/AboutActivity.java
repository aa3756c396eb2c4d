package com.welvera.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvera.util.AppUtils;
import com.torvazo.ads.AdUtils;
import com.iodroidapps.btaf.R;

/**
 * This activity presents the information of this application.
 */
public class AboutActivity extends BaseActivity {
	private TextView appNameView;
	private TextView versionView;
	private TextView companyView;
	private TextView rightsView;
	private LinearLayout adContainer;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Requests the banner again when a configuration change is delivered to this activity, so
		// the ad is loaded for the new configuration.
		AdUtils.loadBanner(this, adContainer, "ca-app-pub-0000000000000000/0000000000");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		appNameView = (TextView) findViewById(R.id.textViewAppName);
		versionView = (TextView) findViewById(R.id.textViewVersion);
		companyView = (TextView) findViewById(R.id.textViewCompany);
		rightsView = (TextView) findViewById(R.id.textViewRights);
		adContainer = (LinearLayout) findViewById(R.id.linearLayoutAd);
		
		appNameView.setText(getString(R.string.complete_app_name));	
		versionView.setText(getString(R.string.version) + " " + AppUtils.getAppVersion(this));
		companyView.setText("@ 2013-2015 Example Software Ltd.");
		rightsView.setText(getString(R.string.all_rights_reserved));
		
		AdUtils.loadBanner(this, adContainer, "ca-app-pub-0000000000000000/0000000000");
	}
}
