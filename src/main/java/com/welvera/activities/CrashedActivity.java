/*
 * Shows a crash report passed in the launching intent and lets the user send it to a reporting
 * server or dismiss it. onCreate reads the title, subject and text extras; without a title there
 * is no report, and the screen leaves at once. sendErrorReport posts the subject and content as a
 * form, then either returns to MainActivity or just closes, depending on whether the request
 * completed. finish is overridden to move the task to the background, and back presses do nothing.
 */
package com.welvera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvera.util.AppUtils;
import com.welvera.util.ToastUtils;
import com.iodroidapps.btaf.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Actividad encargada de mostrar la opción de envio de la información del error
 */
public class CrashedActivity extends BaseActivity {
	private boolean sent;
	TextView messageView;
	private TextView contentView;
	Button cancelButton;
	Button sendButton;
	ProgressBar progressBar;
	private boolean hasReport;
	private String subject;
	private String content;
	private String title;

	@Override
	public void finish() {
		// Moving the task to the back keeps this activity alive instead of finishing it. Every
		// finish call in this class goes through here, including the one for a missing report.
		this.moveTaskToBack(true);
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crashed);

		messageView = (TextView) findViewById(R.id.textViewMessage);
		contentView = (TextView) findViewById(R.id.textViewContent);
		cancelButton = (Button) findViewById(R.id.buttonCancel);
		sendButton = (Button) findViewById(R.id.buttonSent);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);		
		
		cancelButton.setOnClickListener(new CancelClickListener(this));
		sendButton.setOnClickListener(new SendClickListener(this));
		Intent intent = getIntent();
		title = intent.getStringExtra(Intent.EXTRA_TITLE);
		if (title != null) {
			hasReport = true;
			subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			content = intent.getStringExtra(Intent.EXTRA_TEXT);
			messageView.setText(title);
			// Subject and content are joined with two HTML line breaks and rendered as HTML.
			contentView.setText(Html.fromHtml(subject + "<br/><br/>" + content));
		}

		if (!hasReport) {
			finish();
		}
	}

	/**
	 * Envia el informe del error al servidor
	 */
	final void sendErrorReport() {
		// When offline, nothing is sent: the buttons come back and the progress bar is hidden so
		// the user can try again.
		if (!AppUtils.isNetworkAvailable(this)) {
			cancelButton.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			messageView.setText(title);
			ToastUtils.showShortToast(
					this,
					getString(R.string.internet_offline_try_again)
					);
			return;
		}
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			// Connection attempts give up after 5000 ms, and reads give up after 3000 ms.
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 3000);
			AppUtils.prepareClient(this, client, null, null);
			HttpPost post = new HttpPost("https://reports.example/control/errors");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			String token = AppUtils.getToken();
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("subject", subject));
			nameValuePairs.add(new BasicNameValuePair("content", content));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			client.execute(post);
			// This is set only after execute returns without throwing. The response is not
			// inspected, so any completed response counts as sent.
			sent = true;
		} catch (Throwable e) {
			Log.e("CrashedActivity", "sendError Error", e);
		} finally {
			// The screen finishes in either case. On success, MainActivity is started with
			// FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing instance of it
			// in the task.
			if (sent) {
				ToastUtils.showShortToast(this,
						getString(R.string.report_error_sent));
				Intent i = new Intent(CrashedActivity.this, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			} else {
				ToastUtils.showShortToast(this, getString(R.string.thanks));
			}
			finish();

		}
	}
}
