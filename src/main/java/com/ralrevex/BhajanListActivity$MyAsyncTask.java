package com.ralrevex;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Fetches the bhajans of a particular category from the server asynchronously
 */
class BhajanListActivity$MyAsyncTask extends AsyncTask<String, Void, String> {
	final BhajanListActivity activity;
	String result = "";
	private ProgressDialog progressDialog;

	BhajanListActivity$MyAsyncTask(BhajanListActivity activity) {
		this.activity = activity;
		this.progressDialog = new ProgressDialog(activity);
	}

	@Override
	protected void onPostExecute(String JsonString) {
		super.onPostExecute(JsonString);
		progressDialog.dismiss();
		if (JsonString != null && JsonString.length() != 0) {
			try {
				// Processing JSON response and storing it into the category file
				JSONArray jsonarray = new JSONArray(result);

				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "bhajans");

				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject jsonobject = jsonarray.getJSONObject(i);

					String title_hi = jsonobject.getString("title_hi");
					String title_en = jsonobject.getString("title_en");
					String lyrics = jsonobject.getString("lyrics");
					String bhajan_id = jsonobject.getString("bhajan_id");
					String media_type = jsonobject.getString("media_type");
					String lang = jsonobject.getString("lang");
					String external_video_id = jsonobject.getString("external_video_id");
					String external_image_id = jsonobject.getString("external_image_id");

					serializer.startTag("", "bhajan");
					serializer.attribute("", "title_hi", title_hi);
					serializer.attribute("", "title_en", title_en);
					serializer.attribute("", "lyrics", lyrics);
					serializer.attribute("", "bhajan_id", bhajan_id);
					serializer.attribute("", "media_type", media_type);
					serializer.attribute("", "lang", lang);
					serializer.attribute("", "external_video_id", external_video_id);
					serializer.attribute("", "external_image_id", external_image_id);
					serializer.endTag("", "bhajan");
				}

				serializer.endTag("", "bhajans");
				serializer.endDocument();
				String bhajanXMLString = writer.toString();
				bhajanXMLString = Security.encrypt(bhajanXMLString, Constants.getEncryptDecryptPassword());
				FileOutputStream fos = activity.openFileOutput("category_" + activity.category_id, Context.MODE_PRIVATE);
				fos.write(bhajanXMLString.getBytes());
				fos.close();
				activity.DrawView();
			} catch (JSONException e) {
				Log.e("JSONException", "Error: " + e.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(activity, "Failed to load Bhajans", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setMessage("Loading Bhajans...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setTitle("  Please wait");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			progressDialog.setProgressNumberFormat(null);
		}
		progressDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		String tryMe = null;
		try {
			tryMe = Constants.getBgUri() + "android_api/get_bhajans/" + URLEncoder.encode(activity.category_name_en, "UTF-8").replace("+", "-") + "/";

			// the API key is appended after logging so that it never reaches the log
			Log.i("BhajanListActivity", tryMe);

			tryMe += activity.getString(R.string.API_KEY);

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			URL url = new URL(tryMe);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[1024];
			int chars_read = 0;
			long content_length = 0;
			int chars_read_now;
			// the first 10 characters of the response carry the content length; a read may give fewer
			while (chars_read < 10 && (chars_read_now = in.read(buffer, chars_read, 10 - chars_read)) > 0) {
				chars_read += chars_read_now;
			}
			if (chars_read == 10) {
				String s_content_length = new String(buffer, 0, 10);
				Log.i("BhajanListActivity", "Content Length : ->" + s_content_length + "<-");
				content_length = Long.parseLong(s_content_length);
				Log.i("BhajanListActivity", "Content Length : " + content_length);
				chars_read = 0;
			}
			while ((chars_read_now = in.read(buffer, 0, buffer.length)) > 0) {
				sb.append(buffer, 0, chars_read_now);
				chars_read += chars_read_now;
				Log.i("BhajanListActivity", "Characters read : " + chars_read + " out of " + content_length);
				progressDialog.setProgress((int) (100 * (chars_read) / content_length));

			}
			in.close();

			this.result = sb.toString();
			if (result.length() > 0) {
				this.result = Security.decrypt(this.result, Constants.getCommunicationKey());
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("UnsuportedEncodngExcptn", e.toString());
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", e.toString());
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

		return this.result;
	}
}
