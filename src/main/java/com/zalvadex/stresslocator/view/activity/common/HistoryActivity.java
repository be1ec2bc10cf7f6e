/*
 * Shows a history page: placeholder HTML appears first, then a background task posts to the
 * server's history URL with the device GUID and a package name. The response body is stored in
 * page and rendered on the UI thread through htmlHandler.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HistoryActivity extends Activity {
	private TextView html;
	private String page;
	/**
	 * Ends with "guid=", so the GUID is appended directly when the request is built.
	 */
	private static final String URL = Global.domain + "/maps/history?guid=";

	/**
	 * Created with the activity, so it runs on the UI thread. The background task writes page
	 * before it sends the message that renders it.
	 */
	Handler htmlHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			html.setText(Html.fromHtml(page));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		html = (TextView) findViewById(R.id.html_text_history);
		html.setText(Html.fromHtml(getString(R.string.html)));
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					SLSettingsModel settings = SLSettingsModel
							.getInstance(prefs);
					String strpackage = Global.strpackage;
					// A view-details setting of 2 sends a different package name to the server.
					if (settings.getViewDetails() == 2) {
						strpackage = "com.zalvadex.safeastronauts";
					}

					HttpPost httpPost = new HttpPost(URL + Global.GUID
							+ "&strpackage=" + strpackage);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					final HttpEntity entity = httpResponse.getEntity();
					// A missing body or a request failure leaves the placeholder text showing.
					if (entity != null) {
						page = EntityUtils.toString(entity);
						htmlHandler.sendEmptyMessage(0);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contest, menu);
		return true;
	}

	public void shareResult(View view) {
		Tools.shareResultHistory(this, view);
	}
}
