/*
 * Shows the bhajans of one category, chosen by the launching intent's extras, as a searchable
 * list. The list comes from a private file named after the category id. onCreate draws it through
 * DrawView when the file exists; otherwise MyAsyncTask downloads the category as JSON, saves it as
 * encrypted XML in that file and then calls DrawView. DrawView fills bhajans, snapshots it into
 * bhajans_before_search and hands bhajans to a new CategoryAdapter, so searches edit that same
 * list in place and only ask the adapter to refresh. Queries go to a VirtualDatabase built for the
 * category, and unmatched queries are reported to the server on a separate thread.
 */
package com.ralrevex;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fenvoza.libs.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class BhajanListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

	private final String MY_ACTIVITY = "BhajanListActivity";
	/**
	 * Shared with categoryAdapter: DrawView passes this exact list, search results are written
	 * into it in place, and onItemClick reads positions from it, so it must always match what the
	 * list shows.
	 */
	private ArrayList<HashMap<String, String>> bhajans = new ArrayList<HashMap<String, String>>();
	// Full list of the category, used to restore the list when the search query is cleared
	private ArrayList<HashMap<String, String>> bhajans_before_search = new ArrayList<HashMap<String, String>>();
	Map<String, String> langs = new HashMap<String, String>();
	CategoryAdapter categoryAdapter = null;
	ListView lv_bhajans;
	/**
	 * Search source for this category, built in onCreate from the category id and image URL;
	 * onQueryTextChange turns its cursor rows back into the same map shape DrawView builds.
	 */
	VirtualDatabase db = null;
	String category_id;
	String category_name_en;
	String category_name_hi;
	String category_image_url;

	/**
	 * Reads the category file, decrypts it with the same password MyAsyncTask used to encrypt it,
	 * and rebuilds bhajans from the attributes of every bhajan element, skipping other tags and
	 * text. It then replaces the search snapshot and attaches a new adapter, so calling it again
	 * after a sync drops any active filter. Read or parse errors are only printed, and no new
	 * adapter is set.
	 */
	public void DrawView() {
		try {
			FileInputStream fis = openFileInput("category_" + category_id);
			String category_xml_in_string = Utils.convertStreamToString(fis);
			fis.close();
			if (category_xml_in_string != null && category_xml_in_string.length() > 0) {
				Log.i(MY_ACTIVITY, "before decrypt start");
				category_xml_in_string = Security.decrypt(category_xml_in_string, Constants.getEncryptDecryptPassword());
				Log.i(MY_ACTIVITY, "after decrypt end");
			}
			InputStream is = new ByteArrayInputStream(category_xml_in_string.getBytes());
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(is, null);
			// nextTag moves to the root element, so the loop starts on its START_TAG rather than
			// on START_DOCUMENT.
			parser.nextTag();

			// begin processing till end of document
			int event_type = parser.getEventType();
			// Cleared just before parsing so a repeat call after a sync does not append to the old
			// entries.
			bhajans.clear();

			while (event_type != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (event_type) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if (name.equals("bhajan")) {
							// reading attributes started

							String title_en = parser.getAttributeValue(null, "title_en");
							String title_hi = parser.getAttributeValue(null, "title_hi");
							String external_image_id = parser.getAttributeValue(null, "external_image_id");
							String external_video_id = parser.getAttributeValue(null, "external_video_id");
							String bhajan_id = parser.getAttributeValue(null, "bhajan_id");
							String media_type = parser.getAttributeValue(null, "media_type");
							String lyrics = parser.getAttributeValue(null, "lyrics");
							String lang = parser.getAttributeValue(null, "lang");

							// reading attributes completed

							HashMap<String, String> map = new HashMap<String, String>();

							map.put("title_en", title_en);
							map.put("title_hi", title_hi);
							map.put("lyrics", lyrics);
							map.put("bhajan_id", bhajan_id);
							map.put("external_video_id", external_video_id);
							map.put("media_type", media_type);
							map.put("lang", lang);

							// Picks the thumbnail: Y builds a YouTube thumbnail from
							// external_video_id, D builds a preview URL from external_image_id,
							// and any other value falls back to the category image. Every bhajan
							// element must carry media_type, since equals is called on it.
							if (media_type.equals("Y")) {
								map.put("image_url", "http://img.youtube.com/vi/" + external_video_id + "/0.jpg");
							} else if (media_type.equals("D")) {
								map.put("image_url", "http://static2.dmcdn.net/static/video/" + external_image_id + ":jpeg_preview_medium.jpg");
							} else {
								map.put("image_url", category_image_url);
							}
							bhajans.add(map);
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					case XmlPullParser.TEXT:
						break;
				}
				event_type = parser.next();
			}
			// The snapshot is taken only after a full parse, so clearing a search restores exactly
			// what the file held.
			bhajans_before_search.clear();
			bhajans_before_search.addAll(bhajans);
			categoryAdapter = new CategoryAdapter(this, bhajans, R.layout.listview_row_bhajan);
			lv_bhajans.setAdapter(categoryAdapter);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		return new Intent(this, MainActivity.class);
	}

	/**
	 * Called when the activity is first created. This is where you should do all of your normal static set up to create views, bind data to lists, and so on. This method is passed a Bundle object
	 * containing the activity's previous state, if that state was captured. Always followed by onStart().
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(MY_ACTIVITY, "onCreate start");
		setContentView(R.layout.bhajan_list_activity);
		lv_bhajans = (ListView) findViewById(R.id.lv_bhajans);
		lv_bhajans.setOnItemClickListener(this);

		// getExtras() must be non-null here; the caller has to supply category_name_en,
		// category_name_hi, category_id and image_url.
		category_name_en = getIntent().getExtras().getString("category_name_en");
		category_name_hi = getIntent().getExtras().getString("category_name_hi");
		category_id = getIntent().getExtras().getString("category_id");
		category_image_url = getIntent().getExtras().getString("image_url");

		setTitle(category_name_en);

		/**
		 * Creating Virtual Database and endorsing it to have bhajans of a particular category. The objective is to facilitate lookup within the category
		 */
		db = new VirtualDatabase(this, category_id, category_image_url);

		langs = Constants.getAvailableLangs();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		try {
			// Opening and closing the file only checks whether this category was saved before;
			// FileNotFoundException is the signal to download it.
			openFileInput("category_" + category_id).close();
			Log.i(MY_ACTIVITY, "onCreate before DrawView");
			DrawView();
			Log.i(MY_ACTIVITY, "onCreate after DrawView");
		} catch (FileNotFoundException e) {
			Log.i(MY_ACTIVITY, "category_<category_id>.xml does not exists and therefore creating it");
			// When offline nothing is drawn and categoryAdapter stays null, which
			// onQueryTextChange checks for.
			if (Connectivity.isConnected(this)) {
				MyAsyncTask mat = new MyAsyncTask(this);
				mat.execute();
			} else {
				Toast.makeText(this, "Internet not available", Toast.LENGTH_LONG).show();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.listbhajan_menu, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.searchLB));
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(this);

		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		Intent i;

		// YouTube version only for YouTube bhajans on a fast connection with video loading enabled
		if (bhajans.get(position).get("media_type").equals("Y") && Connectivity.isConnected(this) && Connectivity.isConnectedFast(this) && sharedPref.getBoolean("load_videos", true)) {
			Log.i(MY_ACTIVITY, "Starting BhajanLyricsYouTubeActivity");
			i = new Intent(this, BhajanLyricsYouTubeActivity.class);
		} else {
			Log.i(MY_ACTIVITY, "Starting BhajanLyricsActivity");
			i = new Intent(this, BhajanLyricsActivity.class);
		}

		// Every row field is passed on, but image_url is the category image rather than the row's
		// computed thumbnail.
		i.putExtra("title_hi", bhajans.get(position).get("title_hi"));
		i.putExtra("title_en", bhajans.get(position).get("title_en"));
		i.putExtra("lyrics", bhajans.get(position).get("lyrics"));
		i.putExtra("bhajan_id", bhajans.get(position).get("bhajan_id"));
		i.putExtra("external_video_id", bhajans.get(position).get("external_video_id"));
		i.putExtra("media_type", bhajans.get(position).get("media_type"));
		i.putExtra("lang", bhajans.get(position).get("lang"));
		i.putExtra("image_url", category_image_url);
		i.putExtra("category_name_en", category_name_en);
		i.putExtra("category_name_hi", category_name_hi);
		i.putExtra("category_id", category_id);
		startActivity(i);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemThatWasClickedId = item.getItemId();

		// Sync always downloads again and overwrites the category file, then falls through to the
		// superclass for the return value.
		if (itemThatWasClickedId == R.id.menu_sync_bhajans_from_server) {
			if (Connectivity.isConnected(this)) {
				MyAsyncTask mat = new MyAsyncTask(this);
				mat.execute();
			} else {
				Toast.makeText(this, "Internet not available", Toast.LENGTH_LONG).show();
			}
		} else if (itemThatWasClickedId == R.id.menu_settings_in_bhajan_list_activity) {
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String query) {
		if (categoryAdapter == null) { // no list drawn yet
			return false;
		}
		// An empty query copies the full list from bhajans_before_search back into the same list
		// object the adapter holds.
		if (query.length() == 0) {
			Log.i(MY_ACTIVITY, "query length is 0");
			bhajans.clear();
			bhajans.addAll(bhajans_before_search);
			categoryAdapter.animate(false);
			categoryAdapter.updateResults(bhajans);
		} else {
			// There are three outcomes. Rows found replace the list. A cursor with zero rows
			// leaves the previous results unchanged: if ra matched and ram returns an empty
			// cursor, the ra results stay on screen. A null cursor clears the list and reports the
			// query.
			Cursor cursor = db.getMatchingBhajans(query, null);
			int num_rows = -1;
			if (cursor != null) {
				num_rows = cursor.getCount();
				if (num_rows > 0) { // no need to clear if all rows don't match
					bhajans.clear();
				}
				if (cursor.moveToFirst()) {
					do {
						HashMap<String, String> map = new HashMap<String, String>();
						// Keys mirror those DrawView uses, so the adapter and onItemClick treat
						// search rows and file rows alike; here image_url comes from the database
						// row.
						map.put("title_en", cursor.getString(cursor.getColumnIndex("title_en")));
						map.put("title_hi", cursor.getString(cursor.getColumnIndex("title_hi")));
						map.put("lyrics", cursor.getString(cursor.getColumnIndex("lyrics")));
						map.put("bhajan_id", cursor.getString(cursor.getColumnIndex("bhajan_id")));
						map.put("external_video_id", cursor.getString(cursor.getColumnIndex("external_video_id")));
						map.put("media_type", cursor.getString(cursor.getColumnIndex("media_type")));
						map.put("lang", cursor.getString(cursor.getColumnIndex("lang")));
						map.put("image_url", cursor.getString(cursor.getColumnIndex("image_url")));// Adding attributes to the hashmap for get ready for working on the UI

						bhajans.add(map);
					} while (cursor.moveToNext());
				}
				cursor.close();

				if (num_rows > 0) {// Update the view with search results
					categoryAdapter.animate(false);
					categoryAdapter.updateResults(bhajans);
				}
			} else {
				if (query.length() > 0) {
					Log.i(MY_ACTIVITY, "nothing found against the query");
					bhajans.clear();
					categoryAdapter.animate(false);
					categoryAdapter.updateResults(bhajans);
					// The report is a network call, so it runs on its own thread instead of the UI
					// thread; it is skipped when offline and never retried.
					if (Connectivity.isConnected(this)) {
						Thread t = new Thread(new SearchNotFoundReport(this, query));
						t.start();
					}
				}
			}

			// num_rows stays -1 when the database returned no cursor.
			Log.i(MY_ACTIVITY, "Text Changed to : " + query + ", available bhajans : " + num_rows);
		}
		return false;
	}

	/**
	 * Blocking GET that tells the server a query matched nothing in this category; it is called
	 * from SearchNotFoundReport, away from the UI thread. Both path parts are URL-encoded, so ram
	 * bhajan is sent as ram+bhajan. The response body is discarded; BasicResponseHandler throws
	 * for error statuses, and that lands in the ClientProtocolException catch.
	 */
	public void update_bg_about_not_found(String query) {
		try {

			String bg_search_url = Constants.getBgUri() + "android_api/search_not_found/";
			bg_search_url += URLEncoder.encode(this.category_id, "UTF-8") + "/" + URLEncoder.encode(query, "UTF-8");
			HttpGet get = new HttpGet(bg_search_url);
			ResponseHandler<String> resHand = new BasicResponseHandler();
			HttpClient client = new DefaultHttpClient();
			try {
				client.execute(get, resHand);
			} finally {
				// Shutting down in finally releases the connection even when execute throws.
				client.getConnectionManager().shutdown();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView; filtering already happens on
		// every text change.
		return false;
	}

	/**
	 * Fetches the bhajans of a particular category from the server asynchronously
	 */
	static class MyAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Kept so onPostExecute can write the file through the activity's context and redraw its
		 * list.
		 */
		final BhajanListActivity activity;
		/**
		 * Starts empty, so any failure in doInBackground returns an empty string and onPostExecute
		 * shows the failure toast.
		 */
		String result = "";
		private ProgressDialog progressDialog;

		MyAsyncTask(BhajanListActivity activity) {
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
					// Encrypted with the same password DrawView decrypts with; MODE_PRIVATE
					// replaces any older file for this category.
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
			// setProgressNumberFormat exists from Honeycomb on; null hides the count text under
			// the horizontal bar.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progressDialog.setProgressNumberFormat(null);
			}
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// If encoding fails the URL stays null, new URL then throws an IOException subclass
			// caught below, and result stays empty.
			String bhajans_url = null;
			try {
				// The category name is form-encoded and + turned into -, so Morning Aarti becomes
				// Morning-Aarti in the path.
				bhajans_url = Constants.getBgUri() + "android_api/get_bhajans/" + URLEncoder.encode(activity.category_name_en, "UTF-8").replace("+", "-") + "/";

				// the API key is appended after logging so that it never reaches the log
				Log.i("BhajanListActivity", bhajans_url);

				bhajans_url += activity.getString(R.string.API_KEY);

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				URL url = new URL(bhajans_url);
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
				// The header is parsed only when all 10 characters arrived; for example 0000004096
				// gives 4096. A non-numeric header throws NumberFormatException, which is caught
				// below. The count is then reset, so the body count leaves out the header.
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
					// Progress is a percentage of the header's length: after 1024 body characters
					// out of 4096 it is 100*1024/4096 = 25.
					progressDialog.setProgress((int) (100 * (chars_read) / content_length));

				}
				in.close();

				this.result = sb.toString();
				if (result.length() > 0) {
					// The body is decrypted with the communication key from Constants rather than
					// the file password.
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

	/**
	 * Carries the activity and the query onto a worker thread so that update_bg_about_not_found
	 * runs off the UI thread.
	 */
	static class SearchNotFoundReport implements Runnable {
		final BhajanListActivity activity;
		final String query;

		SearchNotFoundReport(BhajanListActivity activity, String query) {
			this.activity = activity;
			this.query = query;
		}

		@Override
		public void run() {
			this.activity.update_bg_about_not_found(this.query);
		}
	}
}
