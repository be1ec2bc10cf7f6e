/*
 * Sends one stress measurement, with device location and app globals, as a URL-encoded form POST
 * to the server's putdata endpoint, and keeps a copy of each form body on disk. locateStress runs
 * the location lookup and post on an AsyncTask. postCurrentLocAndData builds the parameter map,
 * posts it through performPostCall, and files the body into the sent directory on a non-empty
 * reply or into the outbox otherwise. sendStoredQueries later replays outbox files and moves each
 * accepted one to the sent directory. The static strResponse and contest fields carry the reply
 * and the contest mode between the background thread and onPostExecute, so contest must be set
 * before locateStress starts.
 */
package com.zalvadex.stresslocator.control;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;
import com.zalvadex.stresslocatorcommon.model.DataToServer;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@SuppressLint("DefaultLocale")
public class StressLocatorHttpClient {
	/**
	 * Reply text from the most recent performPostCall, empty when it failed; shared by
	 * locateStress's background step, its onPostExecute and sendStoredQueries.
	 */
	private static String strResponse;
	/**
	 * When true, the post includes the user's nick and onPostExecute shows the reply in a dialog.
	 */
	private static boolean contest = false;
	
	public static void contest(final DataToServer dataToServer, final ChartsActivity activity) {

		// The flag holds for this one post; onPostExecute clears it after the dialog.
		contest = true;
		locateStress(dataToServer, activity);
	}

	public static void locateStress(final DataToServer dataToServer, final ChartsActivity activity) {

		Log.d("STLOC-GUID", "GUID: " + Global.GUID);
		
		// GPSTracker is built on the calling thread with the activity as context; only its getters
		// run in the background.
		final GPSTracker mGPS = new GPSTracker(activity);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Preset reply for the dialog; performPostCall replaces it, so it survives
					// only when building the form body throws before the post.
					strResponse = "-1\nYour result has been saved. It is not possible to send your result to the server.\n\nTimeout";

					// Without a location fix, or on any exception here or in the post itself, the
					// record is sent with lon and lat of 0,0, so an exception thrown during the
					// first post leads to a second post.
					if (mGPS.canGetLocation()) {
						double latitude = mGPS.getLatitude();
						double longitude = mGPS.getLongitude();
						Log.d("STLOC-RESULT", latitude + " " + longitude);  
						postCurrentLocAndData(dataToServer, longitude, latitude);
					} else {
						Log.d("STLOC-RESULT", "no GPS available");
						postCurrentLocAndData(dataToServer, 0, 0);
					}
				} catch (Exception e) {
					postCurrentLocAndData(dataToServer, 0, 0);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Logs where the first line of the reply ends, or -1 when there is no newline, as
				// for an empty reply.
				Log.d("STLOC-", "strResponse: " + strResponse.indexOf('\n'));
				// Only contest posts show the reply; clearing the flag here keeps later
				// locateStress calls out of contest mode.
				if (contest) {
					contest = false;
					activity.showDialog(strResponse);
				}
			}
		}.execute();
	}

	/**
	 * Builds the form fields from the measurement and globals, posts them, and files the encoded
	 * body as sent or queued for retry.
	 */
	private static void postCurrentLocAndData(final DataToServer data, final double longitude, final double latitude) {
		HashMap<String, String> postDataParams = new HashMap<String, String>();

		// Dividing by 1 keeps the value in milliseconds since the epoch.
		long unixTime = System.currentTimeMillis() / 1L;

		// getRawOffset ignores daylight saving and the division below truncates, so a zone at
		// UTC+5:30 (19,800,000 ms) is sent as tz=5 and UTC-3:30 as -3.
		TimeZone tz = Calendar.getInstance().getTimeZone();
		try {
			// The nick is sent only in contest mode; if reading it throws, the placeholder
			// wrong_nick is sent instead.
			if (contest) {
				postDataParams.put("nick", Global.getNick());
			}
		} catch (Exception e) {
			postDataParams.put("nick", "wrong_nick");
		}
		postDataParams.put("guid", Global.GUID);
		postDataParams.put("pulse", data.HEART_RATE);
		postDataParams.put("con", data.CONC_INDEX);
		String app = Global.strpackage;
		// In GAME view mode the package name sent in both app and strpackage is replaced by the
		// fixed one.
		if (SLSettingsModel.getInstance().getViewDetails() == Settings.ViewDetails.GAME) {
			app = "com.zalvadex.safeastronauts";
		}
		postDataParams.put("app", app);
		postDataParams.put("rel", data.REL_INDEX);
		postDataParams.put("smi", data.MENT_INDEX);
		postDataParams.put("spi", data.PHYS_INDEX);
		postDataParams.put("pns", data.PNS);
		postDataParams.put("sns", data.SNS);
		postDataParams.put("duration", Global.duration);
		// The HRV array is left out when the nick is DEBUG.
		if (!Global.getNick().equals("DEBUG")) {
			postDataParams.put("hrvaray", data.HRV_ARRAY);
		}
		postDataParams.put("reliability", data.MEASURE_RATING);
		postDataParams.put("lon", Double.toString(longitude));
		postDataParams.put("lat", Double.toString(latitude));
		postDataParams.put("ver", Global.version);
		postDataParams.put("length", data.LENGTH);
		postDataParams.put("time", Long.toString(unixTime));
		// raw time zone offset in whole hours
		postDataParams.put("tz", Integer.toString(tz.getRawOffset() / 3600000));
		postDataParams.put("age", Integer.toString(Global.USER_AGE));
		postDataParams.put("measnum", Integer.toString(Global.measure_index));
		postDataParams.put("strpackage", app);
		postDataParams.put("level", Integer.toString(Global.currentLevel));
		postDataParams.put("score", Integer.toString(Global.score));
		
		postDataParams.put("SDNN", data.SDNN);
		postDataParams.put("TP", data.TP);
		postDataParams.put("LFHF", data.LFHF);
		postDataParams.put("EI", data.EI);
		postDataParams.put("RI", data.RI);

		postDataParams.put("SpO2", data.SpO2);
		postDataParams.put("VLF", data.VLF);
		postDataParams.put("LF", data.LF);
		postDataParams.put("HF", data.HF);
		postDataParams.put("MF", data.MF);
		postDataParams.put("VLFPeak", data.VLFPeak);
		postDataParams.put("LFPeak", data.LFPeak);
		postDataParams.put("HFPeak", data.HFPeak);

		postDataParams.put("Breathing", data.Breathing);
		postDataParams.put("Quality", data.Quality);

		// Maps SOURCE_TYPE 0 to 8 to a three-letter sensor code; any other value leaves the sensor
		// field out.
		switch (data.SOURCE_TYPE) {
			case 0:
				postDataParams.put("sensor", "DEM");
				break;
			case 1:
				postDataParams.put("sensor", "OXI");
				break;
			case 2:
				postDataParams.put("sensor", "CAM");
				break;
			case 3:
				postDataParams.put("sensor", "USB");
				break;
			case 4:
				postDataParams.put("sensor", "HXM");
				break;
			case 5:
				postDataParams.put("sensor", "MIC");
				break;
			case 6:
				postDataParams.put("sensor", "BTL");
				break;
			case 7:
				postDataParams.put("sensor", "GEN");
				break;
			case 8:
				postDataParams.put("sensor", "BLE");
				break;
		}

		// A sl9 value of "-" means none and is not sent.
		if (!Global.sl9.equals("-")) {
			postDataParams.put("sl9", Global.sl9);
		}
		if (Global.PROGRAM_ENABLED) {
			postDataParams.put("program", data.PROGRAM_TYPE);
		}
		try {
			String postData = getPostDataString(postDataParams);
			strResponse = performPostCall(Global.domain + "/maps/putdata/?", postData);
			
			Log.d("STLOC-", "HTTP - strResponse " + strResponse + ", len = " + strResponse.length() + ", url = " + Global.domain + "/maps/putdata/?");
			
			// performPostCall returns an empty string for any failure and at least one space for
			// HTTP 200, so even an empty 200 body counts as delivered.
			if (strResponse.length() > 0) {
				saveToSent(postDataParams); 
			} else {
				saveToOutbox(postDataParams); 
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("STLOC-", "HTTP - Exception performPostCall " + e.getMessage());
		}
	}

	/**
	 * Writes the encoded body to a new outbox file named NAME plus the current milliseconds, where
	 * sendStoredQueries picks it up for retry.
	 */
	private static void saveToOutbox(final HashMap<String, String> postDataParams) {

		File dir = new File(Settings.getOutboxDirectory());
		Log.d("STLOC-", "HTTP - saveToOutbox " + dir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String postData;
		try {
			postData = getPostDataString(postDataParams);
			// write the output stream to a file
			try {
				long unixTime = System.currentTimeMillis() / 1L;
				BufferedWriter bw = new BufferedWriter(new FileWriter(
						Settings.getOutboxDirectory() + "/" + Settings.getNAME() + unixTime));
				bw.write(postData);
				bw.close();
				
			} catch (IOException e) {
				Log.e("STLOC-", "HTTP - Exception saveToOutbox " + e.getMessage());
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Same as saveToOutbox but into the sent directory, as a record of delivered posts.
	 */
	private static void saveToSent(final HashMap<String, String> postDataParams) {

		File dir = new File(Settings.getSentDirectory());
		
		Log.d("STLOC-", "HTTP - saveToSent " + dir);
		
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String postData;
		try {
			postData = getPostDataString(postDataParams);
			// write the output stream to a file
			try {
				long unixTime = System.currentTimeMillis() / 1L;
				BufferedWriter bw = new BufferedWriter(new FileWriter(
						Settings.getSentDirectory() + "/" + Settings.getNAME() + unixTime));
				bw.write(postData);
				bw.close();
				
			} catch (IOException e) {
				Log.e("STLOC-", "HTTP - Exception saveToOutbox " + e.getMessage());
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Posts postData as UTF-8 with 15-second connect and read timeouts; on HTTP 200 it returns a
	 * space followed by each response line plus a newline, e.g. body "ok" gives " ok\n", and any
	 * other status or exception returns an empty string.
	 */
	private static String performPostCall(String requestURL, String postData) {
	    HttpURLConnection connection = null;
	    String response = "";
	    try {
	        URL url = new URL(requestURL);
	        connection = (HttpURLConnection) url.openConnection();
	        connection.setReadTimeout(15000);
	        connection.setConnectTimeout(15000);
	        connection.setRequestMethod("POST");
	        connection.setDoInput(true);
	        connection.setDoOutput(true);
	        
	        OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            int responseCode = connection.getResponseCode();
            
            Log.d("STLOC-", "HTTP - performPostCall responseCode = " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // The leading space makes a 200 reply non-empty even without a body, which callers
                // test with length() > 0.
                response = " ";
                while ((line = br.readLine()) != null) {
                    response += line + "\n";
                }
            } 
            else {
                response = "";
            }
	    } catch (Exception e) {
	        e.printStackTrace();
	    } 
	    return response;
	}

	/**
	 * Joins entries as key=value pairs separated by &, both sides URL-encoded as UTF-8, e.g. {a="x
	 * y", b="1&2"} gives a=x+y&b=1%262; pair order follows HashMap iteration and is unspecified.
	 */
	private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * Resends every file in the outbox on a background thread, one POST each, and moves each file
	 * whose post got a non-empty reply to the sent directory; failed files stay for the next call.
	 */
	public static void sendStoredQueries() {

		Log.d("STLOC-", "HTTP - sendStoredQueries");

		// The sent directory is created up front so renameTo has a target; the outbox is not
		// created, and a missing outbox gives a null list and an early return.
		File dir = new File(Settings.getSentDirectory());
		if (!dir.exists()) {
			dir.mkdirs();
		}

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				File dir = new File(Settings.getOutboxDirectory());
				File[] list = dir.listFiles();

				Log.d("STLOC-", "HTTP - sendStoredQueries list = " + list + " dir = " + dir.getAbsolutePath());

				if (list == null) {
					return null;
				}

				for (int i = 0; i < list.length; i++) {
					BufferedReader br;
					try {
						br = new BufferedReader(new FileReader(list[i]));
						String line = br.readLine();
						StringBuilder builder = new StringBuilder();
						// Lines are joined without separators, which matches the single-line
						// bodies written by saveToOutbox.
						while (line != null) {
							builder.append(line);
							line = br.readLine();
						}
						String cont = builder.toString();
						Log.d("STLOC-", "HTTP - sendStoredQueries file = " + list[i].getName() + ", cont = " + cont);

						// This also overwrites the shared strResponse.
						strResponse = performPostCall(Global.domain + "/maps/putdata/?", cont);
						if (strResponse.length() > 0) {
							try {
								// move file to the sent directory
								if (list[i].renameTo(new File(Settings.getSentDirectory() + "/" + list[i].getName()))){
								  Log.d("STLOC-", "HTTP - File is moved successful!");
								}else{
								  Log.d("STLOC-", "HTTP - File is failed to move!");
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} catch (IOException e) {
						Log.e("STLOC-", "HTTP - Exception ");
					}
				}
				return null;
			}
		}.execute();
	}
}
