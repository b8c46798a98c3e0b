/*
 * Background job that refreshes the bhajan lists stored on the device. onHandleIntent copies the
 * category list held by the shared CategoryStore, reloads it, and compares each category's
 * last_bhajan_id with the copy. Categories whose id changed, that are new, or that match the
 * category_id extra are passed to downloadCategory, which fetches JSON, rewrites it as XML chunks,
 * encrypts each chunk and writes it to a private file. CategoryStore.updating is set true at the
 * start and false before rescheduling. After any change it saves the categories, posts a
 * notification, calls writeAllFile and reloads BhajanDb, then sets an AlarmManager alarm to run
 * again.
 */
package com.ralrevex.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Xml;

import com.ralrevex.Constants;
import com.ralrevex.R;
import com.ralrevex.Security;
import com.ralrevex.data.BhajanDb;
import com.ralrevex.data.CategoryStore;
import com.ralrevex.activities.MainActivity;
import com.ralrevex.utils.HttpFetcher;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class BhajansDownloaderService extends IntentService {

    String logTag="BhajansDownloaderServic";
    public BhajansDownloaderService() {
        super("BhajansDownloaderService");
    }

    /**
     * Returns true once the fetched array has been written out as files named category_<id>_<n>,
     * with n starting at 1. It returns false on an encoding error, an empty or null response, an
     * empty array, a JSON error or an I/O error. Chunk files written before a failure stay on
     * disk. For 120 bhajans, i=50 writes file 1 with entries 0..50, i=100 writes file 2 with
     * entries 51..100, and the final write puts 101..119 in file 3.
     */
    boolean downloadCategory(String category_name,String category_id){
        String url="";
        try {
            // After URL-encoding, spaces become '+' and are then turned into '-', so "Shiv
            // Bhajans" gives "Shiv-Bhajans-bhajans/". A literal '+' in the name is encoded as %2B
            // and is not affected.
            url = Constants.getBgUri() + "android_api/get_bhajans/" + URLEncoder.encode(category_name, "UTF-8").replace("+", "-") + "-bhajans/" + getString(R.string.url_function_param);
            Log.i(logTag, "Calling URL : " + url);
        }
        catch (UnsupportedEncodingException e){
            e.printStackTrace();
            return false;
        }
        String json_data=new HttpFetcher().fetch(url);

        if(json_data == null || json_data.length()==0) {
            Log.i(logTag, "Failed to load Bhajans in category" + category_name);
            return false;
        }
        try {
            JSONArray bhajansArray = new JSONArray(json_data);
            XmlSerializer serializer;
            StringWriter writer = new StringWriter();

            // With an empty array no file is written, and the false result makes the caller keep
            // the old last_bhajan_id.
            if(bhajansArray.length()==0){
                Log.i(logTag,"URL returned empty json object");
                return false;
            }

            serializer = Xml.newSerializer();

            writer.getBuffer().setLength(0);

            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "bhajans");

            int file_number=0;
            for (int i = 0; i < bhajansArray.length(); i++) {
                JSONObject bhajan = bhajansArray.getJSONObject(i);

                serializer.startTag("","bhajan");
                // getString throws JSONException if any of these keys is missing, which aborts the
                // whole category with false.
                serializer.attribute("","title_hi",bhajan.getString("title_hi"));
                serializer.attribute("","title_en",bhajan.getString("title_en"));
                serializer.attribute("","lyrics",bhajan.getString("lyrics"));
                serializer.attribute("","bhajan_id",bhajan.getString("bhajan_id"));
                serializer.attribute("","media_type",bhajan.getString("media_type"));
                serializer.attribute("","lang",bhajan.getString("lang"));
                serializer.attribute("","external_video_id",bhajan.getString("external_video_id"));
                serializer.attribute("","external_image_id",bhajan.getString("external_image_id"));

                serializer.endTag("","bhajan");
                // Every 50 bhajans the current document is closed, encrypted and written to its own file
                if(i%50 == 0 && i != 0){
                    // Kept outside the loop so the final chunk can be named one past the last full
                    // chunk; for example, i=100 gives 2.
                    file_number=i/50;
                    serializer.endTag("", "bhajans");
                    serializer.endDocument();
                    String temp=writer.toString();
                    Log.i("",temp);
                    // The whole XML text is encrypted as one string, and the result is turned into
                    // bytes with the platform default charset.
                    byte[] temp_bytes=Security.encrypt(temp,Constants.getEncryptDecryptPassword()).getBytes();
                    FileOutputStream fos = openFileOutput("category_"+category_id+"_"+file_number, Context.MODE_PRIVATE);
                    if(temp.length()>0) {
                        fos.write(temp_bytes);
                        Log.i(logTag, "written file category_" + category_id);
                    }
                    fos.close();

                    // A new serializer is needed because the old one's document has been ended.
                    // Clearing the shared writer means the next file holds only the bhajans that
                    // follow.
                    serializer = Xml.newSerializer();
                    writer.getBuffer().setLength(0);

                    serializer.setOutput(writer);
                    serializer.startDocument("UTF-8", true);

                    serializer.startTag("", "bhajans");
                }
            }

            serializer.endTag("", "bhajans");
            serializer.endDocument();
            String temp=writer.toString();
            byte[] temp_bytes=Security.encrypt(temp,Constants.getEncryptDecryptPassword()).getBytes();
            // With fewer than 51 bhajans no chunk was closed in the loop, so everything goes to
            // category_<id>_1.
            FileOutputStream fos = openFileOutput("category_"+category_id+"_"+(file_number+1), Context.MODE_PRIVATE);
            if(temp.length()>0) {
                fos.write(temp_bytes);
                Log.i(logTag, "written file category_" + category_id);
            }
            fos.close();

        } catch (JSONException e) {
            Log.e("JSONException", "Error: " + e.toString());
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs on the IntentService worker thread for each start request, whether it came from the
     * alarm set below or from an explicit start.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.i(logTag,"Service Started");

        // On Android O and later, a notification channel must exist before posting.
        // startForeground shows notification 1 with an indeterminate progress bar while the update
        // runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);

            Notification notification;
            String CHANNEL_ID = "RalreVex";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(description);
            NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);

            notification = new Notification.Builder(this,CHANNEL_ID).setSmallIcon(R.drawable.ic_notify_bg)
                    .setContentTitle("Updating Bhajans...")
                    .setContentText("Downloading bhajans...").setAutoCancel(true)
                    .setProgress(0, 0, true)
                    .build();

            startForeground(1,notification);
        }

        // The optional category_id extra forces a re-download of that category even when its
        // last_bhajan_id is unchanged. A missing extra becomes "", which matches only a category
        // whose own id is "".
        String new_bhajans_category_id=intent.getStringExtra("category_id");
        if(new_bhajans_category_id == null)
            new_bhajans_category_id="";

        CategoryStore categoryStore;
        ArrayList<HashMap<String,String>> old_categories=new ArrayList<>();
        HashMap<String,Integer> old_category_indexes=new HashMap<>();

        categoryStore=CategoryStore.getInstance(getApplicationContext());
        CategoryStore.updating=true;
        // The list entries and index map are copied before loadCategories. The comparison below
        // only sees a difference if loadCategories leaves these old entry maps unchanged.
        old_categories.addAll(categoryStore.categories);
        old_category_indexes.putAll(categoryStore.categoryIndexes);
        categoryStore.loadCategories();

        Log.i(logTag,"new categoreis size is "+categoryStore.categories.size());
        String category_id,category_name,new_last_bhajan_id;
        Boolean change_flag=false;
        String notification_message="new bhajans added : ";
        for(HashMap<String,String> category:categoryStore.categories){
            category_id=category.get("category_id");
            category_name=category.get("name_en");
            new_last_bhajan_id=category.get("last_bhajan_id");

            // old_category_indexes maps a category_id to its position in old_categories. No entry
            // means the category was not known before this run.
            if(old_category_indexes.get(category_id)!=null){
                String old_last_bhajan_id=old_categories.get(old_category_indexes.get(category_id)).get("last_bhajan_id");
                // Missing and empty ids are both turned into "0", so an old null and a new ""
                // compare as equal and trigger no download.
                if(old_last_bhajan_id == null || old_last_bhajan_id.length()==0)
                    old_last_bhajan_id="0";
                if(new_last_bhajan_id == null || new_last_bhajan_id.length()==0)
                    new_last_bhajan_id="0";

                Log.i(logTag, old_last_bhajan_id + " " + new_last_bhajan_id);

                // Any difference between the string ids, not only a larger one, triggers a
                // download.
                if(!old_last_bhajan_id.equals(new_last_bhajan_id)){
                    Log.i(logTag, category_name + " update available");
                    if(!downloadCategory(category_name,category_id)) {
                        // Keep the old id so the category is retried next time
                        categoryStore.categories.get(categoryStore.categoryIndexes.get(category_id)).put("last_bhajan_id",old_last_bhajan_id);
                        continue;
                    }
                    else {
                        notification_message += " " + category_name + ", ";
                        change_flag = true;
                        continue;
                    }
                }
                else if(new_bhajans_category_id.equals(category_id)){
                    downloadCategory(category_name,category_id);
                    change_flag=true;
                    continue;
                }
                Log.i(logTag, category_name + " no update available");
            }
            else {
                // A category missing from the old index is downloaded unconditionally.
                Log.i(logTag, "category id is null : Most probably this is new category : " + category_name + " : " + category_id);
                if (!downloadCategory(category_name, category_id)){
                    // No id yet, so the category is downloaded next time
                    category.put("last_bhajan_id", "");
                    continue;
                }
                notification_message+=" "+category_name+", ";
                change_flag=true;
            }
        }

        if(change_flag) {
            categoryStore.saveCategories();
            // This drops the trailing two characters. "new bhajans added :  Aarti, " becomes "new
            // bhajans added :  Aarti". If only a forced download set the flag, "new bhajans added
            // : " becomes "new bhajans added ".
            notification_message=notification_message.substring(0,notification_message.length()-2);
            Log.i(logTag,"NOTIFICATION MESSAGE : "+notification_message);
            NotificationCompat.Builder
                    notificationMessage = new NotificationCompat.Builder(this, "RalreVex")
                    .setSmallIcon(R.drawable.ic_notify_bg)
                    .setContentTitle("New bhajan(s) added")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notification_message))
                    .setContentText(notification_message).setAutoCancel(true);

            Intent started_from = new Intent(this, MainActivity.class);
            started_from.putExtra("started_from", "notification");

            // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 carry the
            // new extras.
            notificationMessage.setContentIntent(PendingIntent.getActivity(this, 0, started_from, PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            // Creating a channel whose id already exists does not add a second one, so this only
            // makes sure the channel is there before notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.channel_name);
                String description = getString(R.string.channel_description);

                String CHANNEL_ID = "RalreVex";
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription(description);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            // Id 2 differs from the foreground id 1, so this notification does not replace the
            // progress one.
            mNotificationManager.notify(2,notificationMessage.build());
            Log.i(logTag,"Updating file All");

            categoryStore.writeAllFile();
            BhajanDb.getInstance(getApplicationContext()).reload();

        }
        else {
            try {
                // Opening and closing the file only checks that it exists. A missing "all" file is
                // generated even when no category changed.
                FileInputStream fis = openFileInput("all");
                fis.close();

            } catch (FileNotFoundException e) {
                Log.i(logTag,"ALL file does not exist so generating new");
                categoryStore.writeAllFile();
                BhajanDb.getInstance(getApplicationContext()).reload();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This is reached only if nothing above throws; otherwise the flag stays true.
        CategoryStore.updating=false;

        // Schedule the next run of this service
        AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
        GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
        // Hours are converted to milliseconds, so 6 hours gives 21,600,000. The 1000L literal
        // makes the product a long.
        long millis = Constants.getUpdateIntervalHours() * 1000L * 3600;
        Intent i = new Intent(this, BhajansDownloaderService.class);
        // The same Intent and request code 0 are used on every run, so setRepeating replaces the
        // earlier alarm instead of adding another. RTC does not wake the device.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis() + millis, millis, pi);

    }
}
