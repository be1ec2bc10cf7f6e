/*
 * Shows a contest page. The bundled HTML string is displayed first, then an AsyncTask posts to the
 * contest URL with the GUID and a package name. The response body is stored in page, and an empty
 * message to htmlHandler renders it. If the request fails or returns no entity, the bundled HTML
 * stays on screen.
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ContestActivity extends Activity
{
	private TextView html;
	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs there; it
	 * ignores the message and renders whatever page holds.
	 */
	Handler htmlHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			html.setText(Html.fromHtml(page));
		}
	};
	/**
	 * The URL ends with "guid=", so the GUID is appended directly.
	 */
	private static final String URL = Global.domain + "/maps/contest?guid=";
	/**
	 * Written by the background task before it sends the message that makes the handler read it.
	 */
	private String page;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contest);

		html = (TextView) findViewById(R.id.html_text);
		html.setText(Html.fromHtml(getString(R.string.html)));

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		AsyncTask<Void, Void, Void> ts = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					HttpClient client = new DefaultHttpClient();

					HttpEntity entity;
					HttpPost postReq;

					SLSettingsModel settings = SLSettingsModel
							.getInstance(prefs);
					// A view-details setting of 2 sends a fixed package name; any other value
					// sends Global.strpackage.
					if (settings.getViewDetails() == 2)
					{
						postReq = new HttpPost(URL + Global.GUID
								+ "&strpackage=com.zalvadex.safeastronauts");
					}
					else
					{
						postReq = new HttpPost(URL + Global.GUID
								+ "&strpackage=" + Global.strpackage);
					}

					HttpResponse response = client.execute(postReq);

					entity = response.getEntity();
					// With no entity nothing is sent, and the bundled HTML remains.
					if (entity != null)
					{
						page = EntityUtils.toString(entity);
						htmlHandler.sendEmptyMessage(0);
					}
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				return null;
			}
		};
		ts.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.contest, menu);
		return true;
	}

	public void shareResult(View v)
	{
		// Click handler that passes this activity and the clicked view to Tools.shareResult.
		Tools.shareResult(this, v);
	}
}
