/*
 * Shows the list of bhajan categories and routes the user from it, or from an inbound app link, to
 * the next screen. onCreate first checks for a shared link: it takes the bhajan id from the target
 * URL and runs MyAsyncTaskGetBhajanDetails, which opens a lyrics screen. It then draws the
 * category list from the private "categories" file, or, if that file is absent, runs MyAsyncTask
 * to fetch the categories, store them encrypted as XML in that file and call DrawView. DrawView
 * and onItemClick share the categories list, so a clicked row position maps to the map at the same
 * index.
 */
package com.ralrevex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import bolts.AppLinks;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.fenvoza.libs.Utils;
import com.ralrevex.services.BhajansDownloaderService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MainActivity extends AppCompatActivity  implements AdapterView.OnItemClickListener {

    private final String MY_ACTIVITY = "MainActivity";
    private ListView lv_categories;
    /**
     * Filled only by DrawView and handed to the adapter itself, so its order is the row order that
     * onItemClick indexes into.
     */
    private ArrayList<HashMap<String, String>> categories = new ArrayList<HashMap<String, String>>();

    /**
     * Reads the "categories" file, decrypts it, and parses each category element into a map keyed
     * name_en, name_hi, image_url and category_id before binding a new CategoryAdapter.
     * lv_categories must already be set by onCreate. A missing file, a read failure or malformed
     * XML is only logged, and no new adapter is set.
     */
    public void DrawView() {

        try {
            InputStream is = openFileInput("categories");
            String xml_file = Utils.convertStreamToString(is);

            // Decryption runs only on non-empty content, and it uses the local file password, not
            // the communication key used for server replies.
            if (xml_file != null && xml_file.length() > 0) {
                xml_file = Security.decrypt(xml_file,
                        Constants.getEncryptDecryptPassword());
            }

            ByteArrayInputStream ip = new ByteArrayInputStream(xml_file
                    .getBytes());

            XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(ip, null);
            // nextTag moves to the root element, so the loop starts on that START_TAG; the root is
            // not "category" and is skipped.
            parser.nextTag();

            // the list is rebuilt from the file on every call
            categories.clear();

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                String name = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // Only category elements become rows, and their attribute names must match the
                    // ones MyAsyncTask.onPostExecute writes.
                    if (name.equals("category")) {
                        String name_en = parser.getAttributeValue(null,
								"name_en");
                        String name_hi = parser.getAttributeValue(null,
                                "name_hi");
                        String image_url = parser.getAttributeValue(null,
								"image_url");
                        String category_id = parser.getAttributeValue(null,
                                "category_id");
                        HashMap<String, String> category = new HashMap<String, String>();
                        // The suffixes are added for display, and onItemClick passes these
                        // suffixed names on to BhajanListActivity.
                        category.put("name_en", name_en + " bhajans");
                        category.put("name_hi", name_hi + " भजन");
						// The stored attribute is joined to a fixed site base, so a stored
						// "img/a.jpg" becomes the base followed by "img/a.jpg".
						category.put("image_url", "http://www.hymnsite.example/"
								+ image_url);
                        category.put("category_id", category_id);

                        categories.add(category);

                    }
                    break;
                case XmlPullParser.END_TAG:

                    break;
                }
                eventType = parser.next();

            }

            
            // The adapter receives the categories list itself, so a later clear and refill in
            // DrawView changes the same data it reads.
            CategoryAdapter adapter = new CategoryAdapter(this, categories,
                    R.layout.category);

            lv_categories.setAdapter(adapter);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }
    
    @Override
	public void onBackPressed() {
		// Finishes the activity directly instead of running the default back handling.
		finish();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialized before onResume calls AppEventsLogger.activateApp.
        FacebookSdk.sdkInitialize(this);
        
        this.setContentView(R.layout.activity_main);

        // lv_categories must be set before DrawView runs, whether DrawView is called here or from
        // a task's onPostExecute.
        lv_categories = (ListView) this.findViewById(R.id.lv_categories);

        lv_categories.setOnItemClickListener(this);
                
        // see if the intent is a sharing intent
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            String uri = targetUrl.toString();
            Log.i(MY_ACTIVITY, "Target URI : " + uri) ;
            
             if (uri != null && uri.length() != 0) {
                 try {
                    
                    // The id lies between "/id/" and "/title/": for ".../id/42/title/name" the
                    // substring starts 4 characters past "/id/" and yields "42". If "/title/" is
                    // absent its index is -1, substring throws, and the exception is caught below.
                    String bhajan_id = uri.substring(
                                                    uri.indexOf("/id/") + 4,
                                                    uri.indexOf("/title/")
                                                    );
                    Log.i(MY_ACTIVITY,  "Bhajan ID : " + bhajan_id);
                    
                    if (Connectivity.isConnected(this) ){
                        // This task runs alongside the category loading below, and on failure its
                        // onPostExecute draws the list again.
                        new MyAsyncTaskGetBhajanDetails(this).execute(bhajan_id);
                    } else {
                        Toast.makeText(this, "Internet not available",
                            Toast.LENGTH_LONG).show();
                    }
                    
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
             }                
        } else {
            Log.i(MY_ACTIVITY, "-=-=-=-=-NOT a SHARING INTENT");  
        }
        
        // check if the categories file exists
        try {
            // Opening and closing the file only tests that it exists; a FileNotFoundException
            // selects the download path.
            openFileInput("categories").close();
            // does exists
            DrawView();
        } catch (FileNotFoundException e) {

            Log.i(MY_ACTIVITY,
                    "categories.xml does not exists and therefore creating it");
            if (Connectivity.isConnected(this)) {
                // When it succeeds, MyAsyncTask writes the file and calls DrawView itself, so no
                // list is drawn here until then.
                new MyAsyncTask(this).execute();
            } else {
                Toast.makeText(this, "Internet not available",
                            Toast.LENGTH_LONG).show();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        
        String started_from = this.getIntent().getStringExtra("started_from");
        if (started_from == null || !started_from.equals("notification")) {
            // start service to download new bhajans,
            // unless started from a notification
            startService(new Intent(this, BhajansDownloaderService.class));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // position indexes categories directly, which holds because the adapter was built from
        // that list in the same order.
        Log.i(MY_ACTIVITY, "Something Clicked : item " + position);

        Intent intent = new Intent(this, BhajanListActivity.class);

                
        intent.putExtra("category_name_en",  // English Bhajan Category
                           categories.get(position).get("name_en")
        );
        intent.putExtra("category_name_hi", // Hindi Bhajan Category
                categories.get(position).get("name_hi")
        );
        intent.putExtra("category_id",
                categories.get(position).get("category_id")
        );
        intent.putExtra("image_url",
                categories.get(position).get("image_url")
        );

        startActivity(intent);
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is consumed here, and any other item falls through to the default
        // handling.
        boolean run_default_action = true;
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);            
            startActivity(intent);
            run_default_action = false;
        }
        
        if (run_default_action) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activateApp in onResume, this marks the activity inactive for app event
        // logging while it is paused.
        AppEventsLogger.deactivateApp(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

	/**
	 * Downloads the category list on a background thread, decrypts it, and in onPostExecute
	 * rewrites the local "categories" file and redraws the activity. It must be created on the UI
	 * thread with a live activity, because the constructor builds the ProgressDialog from that
	 * activity. onPreExecute shows the dialog and onPostExecute dismisses it.
	 */
	static class MyAsyncTask extends AsyncTask<String, Integer, String> {

		private ProgressDialog progressDialog;
		/**
		 * Holds the decrypted reply; onPostExecute parses this field, which holds the same string
		 * doInBackground returned.
		 */
		String result = "";

	    final MainActivity mainActivity;
		MyAsyncTask(MainActivity mainActivity) {
			this.mainActivity = mainActivity;
			progressDialog = new ProgressDialog(this.mainActivity);

		}

		@Override
		protected String doInBackground(String... urls) {

			String api_key = mainActivity.getString(R.string.api_key);

			// The varargs are ignored, and the request URL is built only from the base URI and the
			// api key.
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
				// If the stream ends before 10 characters, content_length stays 0 and progress is
				// never updated. Those header characters are never added to the body. A header
				// such as "0000005000" parses to 5000, while a non-numeric header throws a
				// NumberFormatException that is caught below, leaving result empty.
				if (total_read == 10) {
					String s = new String(content, 0, 10);
					Log.i("MainActivity", "Content Length : ->" + s + "<-");
					content_length = Long.parseLong(s);
					// The count is reset so that progress covers only the body and not the header.
					total_read = 0;

					Log.i("MainActivity", "Content Length : " + content_length);
				}

				while ((read_length = reader.read(content, 0, 1024)) > 0) {
					sb.append(content, 0, read_length);

					total_read += read_length;
					Log.i("MainActivity", "Characters read : " + total_read
							+ " out of " + content_length);
					// Gives the percentage of the body read: with content_length 5000 and 1024
					// characters read, 1024 * 100 / 5000 = 20. The guard avoids dividing by zero
					// when no header was parsed.
					if (content_length > 0) {
						progressDialog
								.setProgress((int) (total_read * 100 / content_length));
					}

				}
				reader.close();

				result = sb.toString();

				if (result.length() > 0) {
					// The reply is decrypted with the communication key, which is separate from
					// the password for the local file.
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
			// Any caught exception leaves result empty, and onPostExecute treats that as a
			// failure.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);            

			// The dialog is dismissed before the failure check, so it never stays up after the
			// task ends.
			progressDialog.dismiss();

			if (result == null || result.length() == 0) {
				Toast.makeText(mainActivity, "Failed to load Categories",
						Toast.LENGTH_SHORT).show();
				return;
			}

			try {

				// Each array element needs category_name_en, category_name_hi, category_id and
				// image_path. A missing key throws a JSONException and nothing is written, so the
				// next launch finds no file and tries again.
				JSONArray jsonarray = new JSONArray(this.result);

				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();

				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "categories");
				for (int i = 0; i < jsonarray.length(); i++) {

					JSONObject jsonobject = jsonarray.getJSONObject(i);
					serializer.startTag("", "category");
					serializer.attribute("", "name_en",
							jsonobject.getString("category_name_en"));
					serializer.attribute("", "name_hi",
							jsonobject.getString("category_name_hi"));
					serializer.attribute("", "category_id",
							jsonobject.getString("category_id"));
					serializer.attribute("", "image_url",
							jsonobject.getString("image_path"));
					serializer.endTag("", "category");

				}
				serializer.endTag("", "categories");

				serializer.endDocument();

				String xml_file_data = writer.toString();
				// Encrypted with the same password DrawView decrypts with, and the write replaces
				// any earlier file.
				xml_file_data = Security.encrypt(xml_file_data,
						Constants.getEncryptDecryptPassword());
				FileOutputStream fos = mainActivity.openFileOutput(
						"categories", Context.MODE_PRIVATE);

				fos.write(xml_file_data.getBytes());

				fos.close();

				// Runs only after the file is fully written, because DrawView reads the file and
				// not this JSON.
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
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // setProgressNumberFormat needs API 11
			// A null format hides the numeric count, so only the percentage shows.
			progressDialog.setProgressNumberFormat(null); 
	                }
			progressDialog.show();
		}
	}

	/**
	 * Fetches one bhajan's details for an id taken from an app link and opens a lyrics screen with
	 * them. It reads, decrypts and reports progress the same way MyAsyncTask does, including the
	 * 10-character length header and the empty result on any error.
	 */
	static class MyAsyncTaskGetBhajanDetails extends
			AsyncTask<String, Integer, String> {

		private ProgressDialog progressDialog;
		String result = "";

		final MainActivity mainActivity;

		MyAsyncTaskGetBhajanDetails(MainActivity mainActivity) {
			this.mainActivity = mainActivity;
			progressDialog = new ProgressDialog(this.mainActivity);

		}

		@Override
		protected String doInBackground(String... urls) {
			String api_key = mainActivity.getString(R.string.api_key);

			// urls[0] is the bhajan id, not a URL, so execute must be given at least one argument.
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
					// The count is reset so that the percentage covers the body only.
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
				// After a failure the category list is drawn from the file; if the file is
				// missing, DrawView only logs the error.
				mainActivity.DrawView();
				return;
			}

			try {
				// Parses the field, which holds the same string that doInBackground returned.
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


				// Each getString throws a JSONException if its key is missing, so a reply lacking
				// any of these fields starts no activity.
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
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // setProgressNumberFormat needs API 11
			progressDialog.setProgressNumberFormat(null);
	                }
			progressDialog.show();
		}

	}
}
