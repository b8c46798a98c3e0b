package com.ralrevex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends AppCompatActivity  implements AdapterView.OnItemClickListener {

    private final String MY_ACTIVITY = "MainActivity";
    private ListView lv_categories;
    private ArrayList categories = new ArrayList();

    public void DrawView() {

        try {
            InputStream is = openFileInput("categories");
            String xml_file = Utils.convertStreamToString(is);

            if (xml_file != null && xml_file.length() > 0) {
                xml_file = Security.decrypt(xml_file,
                        Constants.getEncryptDecryptPassword());
            }

            ByteArrayInputStream ip = new ByteArrayInputStream(xml_file
                    .getBytes());

            XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(ip, null);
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
                    if (name.equals("category")) {
                        String name_en = parser.getAttributeValue(null,
								"name_en");
                        String name_hi = parser.getAttributeValue(null,
                                "name_hi");
                        String image_url = parser.getAttributeValue(null,
								"image_url");
                        String category_id = parser.getAttributeValue(null,
                                "category_id");
                        HashMap category = new HashMap();
                        category.put("name_en", name_en + " bhajans");
                        category.put("name_hi", name_hi + " भजन");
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
		finish();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(this);
        
        this.setContentView(R.layout.activity_main);

        lv_categories = (ListView) this.findViewById(R.id.lv_categories);

        lv_categories.setOnItemClickListener(this);
                
        // see if the intent is a sharing intent
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            String uri = targetUrl.toString();
            Log.i(MY_ACTIVITY, "Target URI : " + uri) ;
            
             if (uri != null && uri.length() != 0) {
                 try {
                    
                    String bhajan_id = uri.substring(
                                                    uri.indexOf("/id/") + 4,
                                                    uri.indexOf("/title/")
                                                    );
                    Log.i(MY_ACTIVITY,  "Bhajan ID : " + bhajan_id);
                    
                    if (Connectivity.isConnected(this) ){
                        new MainActivity$MyAsyncTaskGetBhajanDetails(this).execute(bhajan_id);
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
            openFileInput("categories").close();
            // does exists
            DrawView();
        } catch (FileNotFoundException e) {

            Log.i(MY_ACTIVITY,
                    "categories.xml does not exists and therefore creating it");
            if (Connectivity.isConnected(this)) {
                new MainActivity$MyAsyncTask(this).execute();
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
        return true;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        Log.i(MY_ACTIVITY, "Something Clicked : item " + position);

        Intent intent = new Intent(this, BhajanListActivity.class);

                
        intent.putExtra("category_name_en",  // English Bhajan Category
                           (String) ((HashMap) categories.get(position)).get("name_en")
        );
        intent.putExtra("category_name_hi", // Hindi Bhajan Category
                (String) ((HashMap) categories.get(position)).get("name_hi")
        );
        intent.putExtra("category_id",
                (String) ((HashMap) categories.get(position)).get("category_id")
        );
        intent.putExtra("image_url",
                (String) ((HashMap) categories.get(position)).get("image_url")
        );

        startActivity(intent);
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        AppEventsLogger.deactivateApp(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }
}
