/*
 * Shows the home screen: a list of bhajan categories read from an encrypted private file, plus a
 * search list driven by SearchController. When the file is absent, CategoriesTask downloads the
 * categories as JSON, rewrites them as XML, encrypts and saves them, then calls loadCategories,
 * which decrypts, parses and binds them. onCreate also handles inbound app links by fetching one
 * bhajan with BhajanDetailsTask and opening a lyrics screen, and it acts on push message extras.
 * Both lists share one click handler, which uses the search view's state to tell them apart, and
 * the order of the categories list ties each row position to its entry.
 */
package com.ralrevex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralrevex.AddBhajanActivity;
import com.ralrevex.BhajanListActivity;
import com.ralrevex.BhajanLyricsActivity;
import com.ralrevex.CategoryAdapter;
import com.ralrevex.Connectivity;
import com.ralrevex.Constants;
import com.ralrevex.R;
import com.ralrevex.Security;
import com.ralrevex.data.BhajanDb;
import com.ralrevex.helpers.SearchController;
import com.ralrevex.utils.HttpFetcher;
import com.ralrevex.services.BhajansDownloaderService;
import com.facebook.appevents.AppEventsLogger;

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
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Serves as the click listener for both the category list and the search results list.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{
	private SearchView searchView;
	private ListView categoriesList;
	private ListView searchResultsList;
	private SearchController searchController;
	/**
	 * Value of the started_from extra; onCreate sets it before loadCategories reads it, and it is
	 * compared with notification and gcm.
	 */
	private String startedFrom;
	
	private final String logTag = "MainActivity";
	BhajanDb bhajanDb = null;
	
	/**
	 * Rows for the category list; after a successful load index 0 is the built-in favourites
	 * entry, and each row position maps straight to an entry here.
	 */
	private ArrayList<HashMap<String, String>> categories = new ArrayList<>();
	/**
	 * Never filled in this class; it is only handed to the search results adapter.
	 */
	private ArrayList<HashMap<String, String>> bhajans = new ArrayList<>();

    private CategoryAdapter bhajanAdapter = null;

	/**
	 * Decrypts the saved categories file, parses its category elements into maps and binds both
	 * list adapters. Each map gets the same four keys: the English and Hindi names get a bhajans
	 * suffix, and image paths are made absolute with the base URI, so a path x.jpg becomes the
	 * base URI followed by x.jpg. It must run only after the file exists, which onCreate and
	 * saveCategories ensure.
	 */
	public void loadCategories() {
        try {
            FileInputStream encryptedCategoriesFile = openFileInput("categories");
            byte[] encryptedBytes = com.fenvoza.libs.Utils.convertStreamToString(encryptedCategoriesFile).getBytes();
            String categoriesXmlData = "";
            // An empty file leaves the XML text empty, so nextTag throws XmlPullParserException,
            // the catch skips the adapter setup and the lists stay unbound.
            if(encryptedBytes != null && encryptedBytes.length > 0) {
                categoriesXmlData = Security.decrypt(new String(encryptedBytes), Constants.getEncryptDecryptPassword());
            }
            InputStream categoriesXmlFile = new ByteArrayInputStream(categoriesXmlData.getBytes());
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(categoriesXmlFile, null);
            parser.nextTag();
            int eventType = parser.getEventType();
            // Cleared only after the input has yielded its first tag, so a reload after
            // saveCategories replaces the earlier rows instead of appending to them.
            categories.clear();
            // The favourites row is added before any parsed category, which gives it position 0;
            // its id favourite is a literal rather than a server id.
            HashMap<String, String> customCategory = new HashMap<>();
            customCategory.put("name_en", "favourite bhajans");
            customCategory.put("name_hi", "पसंदीदा भजन");
            customCategory.put("image_url", Constants.getBgUri() + "includes/images/categories/favourite.jpg");
            customCategory.put("category_id", "favourite");
            categories.add(customCategory);
            // Walks every parser event; only start tags named category produce rows, so the root
            // element and any other tags are ignored.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (nodeName.equals("category")) {
                            String categoryNameEn = parser.getAttributeValue(null, "name_en");
                            String categoryNameHi = parser.getAttributeValue(null, "name_hi");
                            String categoryImageUrl = parser.getAttributeValue(null, "image_url");
                            String categoryId = parser.getAttributeValue(null, "category_id");
                            HashMap<String, String> category = new HashMap<>();
                            category.put("name_en", categoryNameEn+" bhajans");
                            category.put("name_hi", categoryNameHi+" भजन");
                            category.put("image_url", Constants.getBgUri() + categoryImageUrl);
                            category.put("category_id", categoryId);
                            categories.add(category);
                        }
                        break;
                }
                eventType = parser.next();
            }
            //populate categories_list
            CategoryAdapter adapter = new CategoryAdapter(this, categories, R.layout.category);
            categoriesList.setAdapter(adapter);

            // Search results use a separate adapter over the bhajans list with their own row
            // layout, and the same adapter instance is given to SearchController.
            bhajanAdapter = new CategoryAdapter(this, bhajans, R.layout.listview_row_bhajan);
            searchResultsList.setAdapter(bhajanAdapter);
            searchController.setAdapter(bhajanAdapter);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        // The downloader service starts on every load except when the activity was opened from a
        // notification, and it still starts when the XML failed to parse, because this block is
        // outside the try.
        if(startedFrom == null || !startedFrom.equals("notification")) {
            Intent updateDatabasIntent = new Intent(this, BhajansDownloaderService.class);
            startService(updateDatabasIntent);
        }
        bhajanDb = BhajanDb.getInstance(getApplicationContext());
        searchController.refresh();
	}

	@Override
	public void onBackPressed() {
		// While the search view is expanded, back collapses it instead of leaving the activity; a
		// second back then finishes as usual.
		if(!searchView.isIconified()) {
			Log.i("MainActivity", "back button pressed. AAAAAAAAAAAAAA");
			searchView.setIconified(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);
		categoriesList = (ListView) findViewById(R.id.listView_categories);
        categoriesList.setOnItemClickListener(this);

		searchResultsList = (ListView) findViewById(R.id.listView_search);
		searchResultsList.setOnItemClickListener(this);
		// Search results start hidden, and SearchController is given both lists.
		searchResultsList.setVisibility(View.GONE);
		searchController = new SearchController(this, searchResultsList, categoriesList);
		// Returns a target URL only when the activity was launched through an app link; for a
		// normal launch it is null and the else branch just logs.
		Uri targetUri = bolts.AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
		if(targetUri != null){
			String targetUriString = targetUri.toString();
			Log.i(logTag, "Target URI : "+targetUriString);
			if(targetUriString != null && targetUriString.length() != 0) {
				try {
					// Takes the text between /id/ and /title/, so a path ending
					// /id/123/title/some-name gives 123. When /title/ is absent its index is -1,
					// below the start index, which throws StringIndexOutOfBoundsException; it is
					// caught below so the activity still opens normally.
					String bhajanId = targetUriString.substring(targetUriString.indexOf("/id/") + 4, targetUriString.indexOf("/title/"));
					Log.i(logTag, "Bhajan ID : " + bhajanId);
					if (Connectivity.isConnected(this)) {
						new BhajanDetailsTask().execute(bhajanId);
					} else {
						Toast.makeText(this, "Internet not available", Toast.LENGTH_LONG).show();
					}
				} catch (StringIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.i(logTag, "-=-=-=-=-NOT a SHARING INTENT");
		}
		// Read after the app link handling but before loadCategories, which needs it to decide
		// whether to start the downloader service.
		startedFrom = getIntent().getStringExtra("started_from");
		//try to open categories.xml
		try {
			//if file exists then load from XML
			FileInputStream categoriesXmlFile = openFileInput("categories");
			// The stream is opened only to test that the file exists and is closed at once; a
			// missing file throws FileNotFoundException and sends control to the download path.
			categoriesXmlFile.close();
			loadCategories();

		} catch (FileNotFoundException e) {
			//if exception is found then load from server
			Log.i(logTag, "categories.xml does not exists and therefore creating it");
			// Without a connection nothing is loaded, and the lists stay empty until the activity
			// is created again.
			if(Connectivity.isConnected(this)) {
				new CategoriesTask().execute();
			} else {
				Toast.makeText(this, "Internet not available", Toast.LENGTH_LONG).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			Log.i(logTag, "Got Bundle : "+extras.toString());
		}

		// Push messages carry started_from gcm and a message_type extra that selects one of four
		// actions; any other type does nothing.
		if(extras != null && startedFrom != null && startedFrom.equals("gcm")){
			String messageType = getIntent().getStringExtra("message_type");
			if(messageType.equals("notification")){
				if(getIntent().getBooleanExtra("show_dialog", false)){
					Log.i(logTag, "Show Dialog is true");
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(getIntent().getStringExtra("dialog_title"));
					alertDialog.setMessage(getIntent().getStringExtra("dialog_message"));
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				} else {
					Log.i(logTag, "Show Dialog is false");
				}
			} else if(messageType.equals("url")){
				Intent addBhajanIntent = new Intent(this, AddBhajanActivity.class);
				String url = getIntent().getStringExtra("url");
				addBhajanIntent.putExtra("url", url);
				startActivity(addBhajanIntent);
			} else if(messageType.equals("html_code")){
				Intent addBhajanIntent = new Intent(this, AddBhajanActivity.class);
				addBhajanIntent.putExtra("html_code", getIntent().getStringExtra("html_code"));
				String url="";
				addBhajanIntent.putExtra("url", url);
				startActivity(addBhajanIntent);
			} else if(messageType.equals("bhajan")){
				// Opens a single bhajan by category id, bhajan id and file number through
				// SearchController.
				searchController.openBhajan(getIntent().getStringExtra("category_id"), getIntent().getStringExtra("bhajan_id"), getIntent().getStringExtra("file_number"));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main2, menu);
		// The search view exists only once the menu is inflated, so searchView stays unset until
		// this runs.
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
		searchController.setSearchView(searchView);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		Log.i(logTag, "Something Clicked : item "+position);
		// Both lists call this handler. An expanded search view means the tap came from the
		// results list, so the position goes to SearchController; otherwise the position indexes
		// categories.
		if(!searchView.isIconified()) {
			searchController.onItemSelected(position);
		} else {
			Intent bhajanSogIntent = new Intent(this, BhajanListActivity.class);
			// Position 0 is the favourites row, so tapping it sends category_id favourite.
			bhajanSogIntent.putExtra("category_name_en", categories.get(position).get("name_en"));
			bhajanSogIntent.putExtra("category_name_hi", categories.get(position).get("name_hi"));
			bhajanSogIntent.putExtra("category_id", categories.get(position).get("category_id"));
			bhajanSogIntent.putExtra("image_url", categories.get(position).get("image_url"));
			startActivity(bhajanSogIntent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Downloads the category list in the background, then on the UI thread converts it, encrypts
	 * it, saves it and reloads the screen.
	 */
	class CategoriesTask extends AsyncTask<String, Void, String> {
		/**
		 * Holds the fetched text; saveCategories parses this field rather than its parameter, and
		 * both hold the same string returned from fetchCategories.
		 */
		String result = "";
		private ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        @Override
        protected void onPostExecute(String result) {
            saveCategories(result);
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchCategories(params);
        }

        @Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading Categories...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// A null number format hides the count text, so the dialog shows the bar and
			// percentage only.
			progressDialog.setProgressNumberFormat(null);
			progressDialog.show();
		}
		
		protected String fetchCategories(String... params) {
			String url = Constants.getBgUri() + "android_api/get_categories/"+getString(R.string.url_function_param);
			result = new HttpFetcher().fetch(url, progressDialog);
			Log.i(logTag, result);
			return result;
		}
		
		protected void saveCategories(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// A null or empty response only shows a toast and no file is written, so the next
			// launch tries the download again.
			if(result == null || result.length() == 0) {
				Toast.makeText(MainActivity.this, "Failed to load Categories", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONArray categories = new JSONArray(this.result);
					XmlSerializer serializer = Xml.newSerializer();
					StringWriter categoriesXmlData = new StringWriter();
					serializer.setOutput(categoriesXmlData);
					serializer.startDocument("UTF-8", true);
					serializer.startTag("", "categories");
					// Each JSON object maps server keys to the attribute names loadCategories
					// reads: category_name_en to name_en, category_name_hi to name_hi, image_path
					// to image_url. A missing key throws JSONException, and nothing is saved.
					for (int i = 0; i < categories.length(); i++) {
						JSONObject category = categories.getJSONObject(i);
						serializer.startTag("", "category");
						serializer.attribute("", "name_en", category.getString("category_name_en"));
						serializer.attribute("", "name_hi", category.getString("category_name_hi"));
						serializer.attribute("", "category_id", category.getString("category_id"));
						serializer.attribute("", "image_url", category.getString("image_path"));
						serializer.endTag("", "category");
					}
					serializer.endTag("", "categories");
					serializer.endDocument();
					String xmlData = categoriesXmlData.toString();
					Log.i("", xmlData);
                    // Encrypted with the same storage password that loadCategories decrypts with;
                    // changing one without the other makes the saved file unreadable.
                    byte[] encryptedData = Security.encrypt(xmlData, Constants.getEncryptDecryptPassword()).getBytes();
                    //save it to a file
                    FileOutputStream categoriesXmlFile = openFileOutput("categories", android.content.Context.MODE_PRIVATE);
                    categoriesXmlFile.write(encryptedData);
                    categoriesXmlFile.close();
					//display categories
					loadCategories();

				} catch (JSONException e) {
					Log.e("JSONException", "Error: " + e.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches one bhajan by id for an app link and opens the matching lyrics screen; onPostExecute
	 * hands the decrypted JSON to showBhajanDetails.
	 */
	class BhajanDetailsTask extends AsyncTask<String, Void, String> {
		private ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
		String result = "";
        @Override
        protected void onPostExecute(String result) {
            showBhajanDetails(result);
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchBhajanDetails(params);
        }

        @Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading Bhajan...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgressNumberFormat(null);
			progressDialog.show();
		}
		
		protected String fetchBhajanDetails(String... params) {
			// params[0] is the bhajan id taken from the app link in onCreate.
			String url = Constants.getBgUri() +"/android_api/get_bhajan_details/"+getString(R.string.url_function_param)+"/"+params[0];
			try {
				URL urlConn = new URL(url);
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.openStream()));
                StringBuilder temp = new StringBuilder();
				char[] buffer = new char[1024];
				//read the length of the content first
				long contentLength = 0;
				int nread = 0;
				// The response starts with a 10-character decimal length, read until all 10
				// characters arrive. Then they are parsed as the expected size and the received
				// count restarts at zero for the body.
				int receivedBytes = 0;
				// If the stream ends before 10 characters arrive, contentLength stays 0, the
				// partial count is kept and the progress bar is never updated.
				while(receivedBytes < 10 && (nread = in.read(buffer, receivedBytes, 10 - receivedBytes)) > 0) {
					receivedBytes += nread;
				}
				if(receivedBytes == 10){
					String contentLengthString = new String(buffer, 0, 10);
					Log.i(logTag, "Content Length : ->"+contentLengthString+"<-");
					// A non-numeric prefix throws NumberFormatException, which is caught below and
					// leaves result empty.
					contentLength = Long.parseLong(contentLengthString);
					Log.i(logTag, "Content Length : "+contentLength);
					receivedBytes = 0;
				}
				int bytesRead = 0;
				// Reads until read returns -1; a read of 0 simply loops again.
				do {
					bytesRead = in.read(buffer, 0, 1024);
					if(bytesRead > 0) {
						temp.append(buffer, 0, bytesRead);
						receivedBytes += bytesRead;
						Log.i(logTag, "Characters read : " + receivedBytes + " out of " + contentLength);
						if(contentLength > 0) {
							// Percentage of the expected body: 512 characters of 2048 gives 51200
							// / 2048 = 25.
							progressDialog.setProgress((int) ((receivedBytes * 100) / contentLength));
						}
					}
				} while (bytesRead >= 0);
				in.close();
				result = temp.toString();
                if(result.length()>0) {
                    // The body is decrypted with the communication key, not the storage password
                    // used for the categories file.
                    result = Security.decrypt(result, Constants.getCommunicationKey());
                }
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsuportdEncodngExcpton", e.toString());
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
			// A failure before the body is read leaves result empty, which showBhajanDetails
			// treats as a failed load.
			Log.i(logTag, this.result);
			return this.result;
		}
		
		protected void showBhajanDetails(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if(result == null || result.length() == 0) {
				Toast.makeText(MainActivity.this, "Failed to load Bhajan", Toast.LENGTH_SHORT).show();
				// On failure the normal category screen is shown, unless it already is, instead of
				// leaving the user on an empty activity.
				if(categoriesList.getAdapter() == null) {
					MainActivity.this.loadCategories();
				}
			} else {
				try {
					JSONObject bhajan = new JSONObject(this.result);
					String media_type = bhajan.getString("media_type");
					Intent bhajanDetailsIntent;
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					// The video screen is chosen only when media_type is Y, the device is
					// connected and fast, and the load_videos preference, on by default, is true;
					// any other case opens the plain lyrics screen.
					if(media_type.equals("Y") && Connectivity.isConnected(MainActivity.this) && Connectivity.isConnectedFast(MainActivity.this) && pref.getBoolean("load_videos", true)) {
						Log.i(logTag, "Starting BhajanLyricsYouTubeActivity");
						bhajanDetailsIntent = new Intent(MainActivity.this, BhajanLyricsYouTubeActivity2.class);
					} else {
						Log.i(logTag, "Starting BhajanLyricsActivity");
						bhajanDetailsIntent = new Intent(MainActivity.this, BhajanLyricsActivity.class);						
					}
					// getString throws JSONException for a missing key, so the intent is started
					// only when all these fields exist; otherwise the error is just logged.
					bhajanDetailsIntent.putExtra("title_hi", bhajan.getString("title_hi"));
					bhajanDetailsIntent.putExtra("title_en", bhajan.getString("title_en"));
					bhajanDetailsIntent.putExtra("lyrics", bhajan.getString("lyrics"));
					bhajanDetailsIntent.putExtra("bhajan_id", bhajan.getString("bhajan_id"));
					bhajanDetailsIntent.putExtra("external_video_id", bhajan.getString("external_video_id"));
					bhajanDetailsIntent.putExtra("media_type", media_type);
					bhajanDetailsIntent.putExtra("lang", bhajan.getString("lang"));
					bhajanDetailsIntent.putExtra("image_url", bhajan.getString("image_path"));
					bhajanDetailsIntent.putExtra("category_name_en", bhajan.getString("category_name_en"));
					bhajanDetailsIntent.putExtra("category_name_hi", bhajan.getString("category_name_hi"));
					bhajanDetailsIntent.putExtra("category_id", bhajan.getString("category_id"));
					startActivity(bhajanDetailsIntent);
				} catch (JSONException e) {
					Log.e("JSONException", "Error: " + e.toString());
				}
			}
		} //end of showBhajanDetails
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with activateApp in onResume, so app event logging follows when this screen is in
		// the foreground.
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}
}
