/*
 * Shows the update screen that MainActivity opens when a newer remote version exists, after which
 * MainActivity finishes itself. The subject and message text come from string resources, and the
 * update button is wired to UpdateClickListener, which receives this activity.
 */
package com.welvera.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.iodroidapps.btaf.R;

/**
 * Used to show a messaging make the user aware he has a new version.
 * 
 */
public class NewVersionActivity extends BaseActivity {
    private TextView textViewSubject;
    private TextView textViewMessage;
    private Button buttonUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.new_version);
	textViewSubject = (TextView) findViewById(R.id.textViewSubject);
	textViewMessage = (TextView) findViewById(R.id.textViewMessage);
	buttonUpdate = (Button) findViewById(R.id.buttonUpdate);
	buttonUpdate.setOnClickListener(new UpdateClickListener(this));
	textViewSubject.setText(getString(R.string.current_version_is_no_longer_valid));
	textViewMessage.setText(getString(R.string.new_version_contains_enhancements));
    }
}
