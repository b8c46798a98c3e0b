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

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

class MainActivity$MyAsyncTask extends AsyncTask<String, Integer, String> {

	private ProgressDialog progressDialog;
	String result = "";

    final MainActivity mainActivity;
	MainActivity$MyAsyncTask(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		progressDialog = new ProgressDialog(this.mainActivity);

	}

	@Override
	protected String doInBackground(String... urls) {

		String api_key = mainActivity.getString(R.string.api_key);

		String serviceUri = Constants.getBgUri() + "android_api/get_categories/"
				+ api_key;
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
			Toast.makeText(mainActivity, "Failed to load Categories",
					Toast.LENGTH_SHORT).show();
			return;
		}

		try {

			JSONArray json2 = new JSONArray(this.result);

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "categories");
			for (int i = 0; i < json2.length(); i++) {

				JSONObject e = json2.getJSONObject(i);
				serializer.startTag("", "category");
				serializer.attribute("", "name_en",
						e.getString("category_name_en"));
				serializer.attribute("", "name_hi",
						e.getString("category_name_hi"));
				serializer.attribute("", "category_id",
						e.getString("category_id"));
				serializer.attribute("", "image_url",
						e.getString("image_path"));
				serializer.endTag("", "category");

			}
			serializer.endTag("", "categories");

			serializer.endDocument();

			String xml_file_data = writer.toString();
			xml_file_data = Security.encrypt(xml_file_data,
					Constants.getEncryptDecryptPassword());
			FileOutputStream fos = mainActivity.openFileOutput(
					"categories", Context.MODE_PRIVATE);

			fos.write(xml_file_data.getBytes());

			fos.close();

			mainActivity.DrawView();

		} catch (JSONException e) {
			Log.e("JSONException", "Error: " + e.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setMessage("Loading Categories...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                if (Build.VERSION.SDK_INT >= 11) { // setProgressNumberFormat needs API 11
		progressDialog.setProgressNumberFormat(null); 
                }
		progressDialog.show();
	}
}
