package com.ralrevex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

class MainActivity$MyAsyncTaskGetBhajanDetails extends
		AsyncTask<String, Integer, String> {

	private ProgressDialog progressDialog;
	String result = "";

	final MainActivity mainActivity;

	MainActivity$MyAsyncTaskGetBhajanDetails(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		progressDialog = new ProgressDialog(this.mainActivity);

	}

	@Override
	protected String doInBackground(String... urls) {
		String api_key = mainActivity.getString(R.string.api_key);

		String bhajan_id = urls[0];

		String serviceUri = Constants.getBgUri() + "/android_api/get_bhajan_details/" + api_key + "/" + bhajan_id;

		long content_length = 0;

		try {

			URL url = new URL(serviceUri);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(url.openStream()));
			StringBuilder sb = new StringBuilder();
			char[] content = new char[1024];
			int read_length;
			long total_read = 0;

			// the first 10 characters hold the content length; a read may give fewer
			while (total_read < 10 && (read_length = reader.read(content, (int) total_read, 10 - (int) total_read)) > 0) {
				total_read += read_length;
			}
			if (total_read == 10) {
				String s = new String(content, 0, 10);
				Log.i("MainActivity", "Content Length : ->" + s + "<-");
				content_length = Long.parseLong(s);
				total_read = 0;

				Log.i("MainActivity", "Content Length : " + content_length);
			}

			while ((read_length = reader.read(content, 0, 1024)) > 0) {
				sb.append(content, 0, read_length);

				total_read += read_length;
				Log.i("MainActivity", "Characters read : " + total_read
						+ " out of " + content_length);
				if (content_length > 0) {
					progressDialog
							.setProgress((int) (total_read * 100 / content_length));
				}

			}
			reader.close();

			result = sb.toString();

			if (result.length() > 0) {
				result = Security.decrypt(result,
						Constants.getCommunicationKey());
			}

		} catch (UnsupportedEncodingException e) {
			Log.e("UnsuportdEncodngExcpton", e.toString());
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", e.toString());
			e.printStackTrace();
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.e("IllegalStateException", e.toString());
			e.printStackTrace();
		} catch (NumberFormatException e) {
			Log.e("NumberFormatException", e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("IOException", e.toString());
			e.printStackTrace();
		}

		Log.i("MainActivity", result);
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		progressDialog.dismiss();

		if (result == null || result.length() == 0) {
			Toast.makeText(mainActivity, "Failed to load Bhajan",
					Toast.LENGTH_SHORT).show();
			mainActivity.DrawView();
			return;
		}

		try {
			JSONObject json = new JSONObject(this.result);
			String mediatype = json.getString("media_type");

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

			Intent intent;

			// start the appropriate activity
			if (mediatype.equals("Y")
					&& Connectivity.isConnected(mainActivity)
					&& Connectivity.isConnectedFast(mainActivity)
					&& prefs.getBoolean("load_videos", true) // has the user allowed loading videos
					) {
				// start YouTube activity
				Log.i("MainActivity", "Starting BhajanLyricsYouTubeActivity");
				intent = new Intent(mainActivity,
						BhajanLyricsYouTubeActivity.class);
			} else {
				Log.i("MainActivity", "Starting BhajanLyricsActivity");
				intent = new Intent(mainActivity, BhajanLyricsActivity.class);
			}


			intent.putExtra("title_hi", json.getString("title_hi"));
			intent.putExtra("title_en", json.getString("title_en"));
			intent.putExtra("lyrics", json.getString("lyrics"));

			intent.putExtra("bhajan_id", json.getString("bhajan_id"));

			intent.putExtra("external_video_id", json.getString("external_video_id"));
			intent.putExtra("media_type", mediatype);
			intent.putExtra("lang", json.getString("lang"));
			intent.putExtra("image_url", json.getString("image_path"));
			intent.putExtra("category_name_en", json.getString("category_name_en"));
			intent.putExtra("category_name_hi", json.getString("category_name_hi"));
			intent.putExtra("category_id", json.getString("category_id"));

			mainActivity.startActivity(intent);

		} catch (JSONException e) {
			Log.e("JSONException", "Error: " + e.toString());
		}

	}

	@Override
	protected void onPreExecute() {
		progressDialog.setMessage("Loading Bhajan...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                if (Build.VERSION.SDK_INT >= 11) { // setProgressNumberFormat needs API 11
		progressDialog.setProgressNumberFormat(null);
                }
		progressDialog.show();
	}

}
