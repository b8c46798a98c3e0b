/*
 * Shows the app's preference screen from an XML resource and handles four action rows: rating the
 * app in a store, sharing a text link, composing feedback email and opening the add-bhajan screen.
 * onPostCreate loads the preferences and registers the activity as the click listener for each
 * row, and onPreferenceClick dispatches on the clicked key.
 */
package com.ralrevex.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.ralrevex.AddBhajanActivity;
import com.ralrevex.Connectivity;
import com.ralrevex.R;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    private String logTag = "SettingsActivity";
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // findPreference returns null for a key missing from the resource, so each of these four
        // keys must exist there or registering the listener fails.
        Preference rateApp = findPreference("rate_app");
        Preference shareApp = findPreference("share_app");
        Preference emailUs = findPreference("email_us");
        Preference addBhajan = findPreference("add_bhajan");
        rateApp.setOnPreferenceClickListener(this);
        shareApp.setOnPreferenceClickListener(this);
        emailUs.setOnPreferenceClickListener(this);
        addBhajan.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        Log.i(logTag, "clicked key : " + key);
        if(key.equals("rate_app")){
            // The market scheme opens an installed store app; with none, startActivity throws
            // ActivityNotFoundException, which is ignored, so the click does nothing.
            Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // no app store on this device
            }
        } else if (key.equals("share_app")) {
            String shareBody = "Hi!\r\n" + "I am using religious bhajans android app to listen to popular hindi bhajans. Please check out https://play.google.com/store/apps/details?id="+this.getPackageName();
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // The plain text type lets any app that accepts shared text appear in the chooser.
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, "Share app with..."));
        } else if(key.equals("email_us"))  {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the chooser mostly to email clients.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@songbook.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "android songbook app feedback");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
            } catch (ActivityNotFoundException e) {
                // cannot send email for some reason
            }
        } else if(key.equals("add_bhajan")){
            Log.i(logTag, "clicked add_bhajan");
            // Adding a bhajan needs the network, so offline the user only sees a toast.
            if(Connectivity.isConnected(this)) {
                startActivity(new Intent(this, AddBhajanActivity.class));
            } else {
                Toast.makeText(this, "Internet not available", Toast.LENGTH_SHORT).show();
            }
        }
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs.
        return false;
    }
}
