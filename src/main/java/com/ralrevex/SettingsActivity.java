/*
 * Shows the app's preference screen and handles four clickable entries: rating the app, sharing
 * it, emailing feedback and adding a bhajan. onPostCreate loads the preferences resource and
 * registers this activity as the click listener for each entry. onPreferenceClick then chooses the
 * action by the preference key.
 */
package com.ralrevex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    private String MY_ACTIVITY = "SettingsActivity";
    
    @Override
    protected void onPostCreate (Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The preferences are added in onPostCreate, after onCreate. All four keys below must
        // exist in that resource, because findPreference returns null for an unknown key and
        // setting a listener on it would then fail.
        addPreferencesFromResource(R.xml.preferences);
        
        
        // set click listeners
        Preference rate_app = findPreference("rate_app");
        Preference share_app = findPreference("share_app");
        Preference email_us = findPreference("email_us");
        Preference add_bhajan = findPreference("add_bhajan");
        
        rate_app.setOnPreferenceClickListener(this);
        share_app.setOnPreferenceClickListener(this);
        email_us.setOnPreferenceClickListener(this);
        add_bhajan.setOnPreferenceClickListener(this);

    }
              
        
    @Override
    public boolean onPreferenceClick(Preference preference) {

        // The key selects the action, and a key outside the four does nothing.
        String pref_key = preference.getKey();
        
        Log.i(MY_ACTIVITY, "clicked key : " + pref_key );
        
        if (pref_key.equals("rate_app")) {
            // The market URI opens the store listing for this package. If no app handles it, the
            // ActivityNotFoundException is caught and the click does nothing.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException ex) {
                // no app store on this device
            }
            
        } else if (pref_key.equals("share_app")) {
            String message = "Hi!\r\nI am using religious bhajans android app to listen to popular hindi bhajans. Please check out https://play.google.com/store/apps/details?id=" + getPackageName();  
            Intent msg_intent = new Intent();
            msg_intent.setAction(Intent.ACTION_SEND);
            msg_intent.putExtra(Intent.EXTRA_TEXT, message);
            msg_intent.setType("text/plain");
            startActivity(Intent.createChooser(msg_intent, "Share app with...")); 
            
        } else if (pref_key.equals("email_us")) {
            
            
            Intent email_intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that can send mail.
            email_intent.setType("message/rfc822");
            email_intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"info@hymnsite.example", });
            email_intent.putExtra(Intent.EXTRA_SUBJECT, "android hymnsite app feedback");
            email_intent.putExtra(Intent.EXTRA_TEXT   , "");
            
            try {
                startActivity(Intent.createChooser(email_intent, "Send mail using..."));
            } catch (ActivityNotFoundException ex) {
                
            }
             
            
        } else if (pref_key.equals("add_bhajan")) {
            Log.i(MY_ACTIVITY, "clicked add_bhajan");
            // Adding a bhajan needs a connection, so without one only a toast is shown.
            if (Connectivity.isConnected(this)) {
                Intent intent = new Intent(this, AddBhajanActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(SettingsActivity.this, "Internet not available",
                    Toast.LENGTH_SHORT).show();
            }
            
        }
        
        // Always returns false, so the default preference handling also runs after each click.
        return false;
    }
 
}
