package com.zalvadex.stresslocator.control;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * Stores server queries in a file in the user's directory and reads them back
 *
 */

public class FileTools {

	/**
	 * Store Server Queries
	 * 
	 * @param serverQueries
	 *            list of server Queries to store in json format
	 * 
	 */
	public static boolean stroreServerQuries1(Vector<List<BasicNameValuePair>> serverQueries) {
		Gson gson = new Gson();
		// The anonymous TypeToken subclass keeps the full generic type, so Gson writes each pair's
		// fields rather than treating the elements as raw objects.
		String json = gson.toJson(serverQueries, new TypeToken<Vector<List<BasicNameValuePair>>>() {
		}.getType());
		try {
			// in the user's directory
			new File(Settings.getUserDirectory() + "/ServerQueries").mkdirs();
			FileWriter file = new FileWriter(
					Settings.getUserDirectory() + "/ServerQueries/StressLocatorServerQueries.txt");
			file.write(json);
			file.flush();
			file.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// Any write error is reported only through the false result; no exception reaches the
			// caller.
			return false;
		}
	}

	/**
	 * Read Server Queries from the storage if it exits
	 * 
	 * 
	 * @return the list of Queries that we extract from the file (null if the
	 *         file does not exist
	 * 
	 */
	public static Vector<List<BasicNameValuePair>> readServerQuries1() {
		Gson gson = new Gson();
		try {
			File file = new File(
					Settings.getUserDirectory() + "/ServerQueries/StressLocatorServerQueries.txt");
			// the file contains queries
			if (file.exists()) {
				Scanner scanner = new Scanner(file);
				// The "\\Z" delimiter makes next() return the whole file as one token.
				String json = scanner.useDelimiter("\\Z").next();
				scanner.close();
				Vector<List<BasicNameValuePair>> gsonObject = gson.fromJson(json,
						new TypeToken<Vector<List<BasicNameValuePair>>>() {
						}.getType());

				return gsonObject;
			} else {
				// no queries yet
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Store Server Queries
	 * 
	 * @param serverQueries
	 *            list of server Queries to store in json format
	 * 
	 */
	public static boolean stroreServerQuries(Vector<List<BasicNameValuePair>> serverQueries) {
		Gson gson = new Gson();
		String json = gson.toJson(serverQueries, new TypeToken<Vector<List<BasicNameValuePair>>>() {
		}.getType());
		try {
			// in the user's directory
			new File(Settings.getUserDirectory() + "/ServerQueries").mkdirs();
			// This uses the same path as stroreServerQuries1, so either reader can load what
			// either writer stored.
			File file = new File(Settings.getUserDirectory() + "/ServerQueries/StressLocatorServerQueries.txt");
			FileOutputStream f;

			// Opening without append truncates the file, so each store replaces all earlier
			// queries.
			f = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(f);
			writer.append(json);
			writer.close();
			f.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	
	/**
	 * Read Server Queries from the storage if it exits
	 * 
	 * @return the list of Queries that we extract from the file (null if the
	 *         file does not exist
	 * 
	 */
	public static Vector<List<BasicNameValuePair>> readServerQuries() {
		Gson gson = new Gson();
		try {
			File file = new File(Settings.getUserDirectory() + "/ServerQueries/StressLocatorServerQueries.txt");
			// the file contains queries
			if (file.exists()) {
				FileInputStream f = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(f));
				String line;
				String json = "";
				try {
					while ((line = reader.readLine()) != null) {
						// readLine drops line breaks, so lines are joined with no separator. This
						// is harmless for Gson's default single-line output.
						json += line;
					}
					reader.close();
				} catch (IOException e) {
					// After a read error, whatever text was collected is still passed to Gson.
					Log.e("STLOC-",e.getMessage());
				}
				Vector<List<BasicNameValuePair>> gsonObject = gson.fromJson(json,
						new TypeToken<Vector<List<BasicNameValuePair>>>() {
						}.getType());
				return gsonObject;
			} else {
				// no queries yet
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
