/*
 * Fetches one URL and returns its decrypted text. The first ten characters are read as a decimal
 * length that only drives the optional progress dialog; the rest becomes the body, which goes
 * through Security under the communication key.
 */
package com.ralrevex.utils;

import android.app.ProgressDialog;
import android.util.Log;

import com.ralrevex.Constants;
import com.ralrevex.Security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Reads one answer of the bhajan server: 10 characters of content length, then the body, which is
 * decrypted with the communication key. Gives "" on any failure.
 */
public class HttpFetcher {

    public String fetch(String url) {
        return fetch(url, null);
    }

    public String fetch(String url, ProgressDialog progressDialog) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[1024];
            long contentLength = 0;
            int header = 0;
            int read;
            // A read may return fewer characters than asked, so the loop keeps filling
            // buffer[0..9] until ten characters have arrived or the stream ends.
            while (header < 10 && (read = in.read(buffer, header, 10 - header)) > 0) {
                header += read;
            }
            // A response shorter than ten characters leaves contentLength at 0, which turns
            // progress off; non-digit characters throw NumberFormatException, which is caught
            // below.
            if (header == 10) {
                contentLength = Long.parseLong(new String(buffer, 0, 10));
            }
            while ((read = in.read(buffer, 0, buffer.length)) > 0) {
                body.append(buffer, 0, read);
                if (contentLength > 0 && progressDialog != null) {
                    // Example: 2,500 characters of a declared 10,000 give 2500 * 100 / 10000 = 25
                    // percent.
                    progressDialog.setProgress((int) (body.length() * 100 / contentLength));
                }
            }
            in.close();
            // An empty body gives "" without trying to decrypt; a body that fails to decrypt also
            // gives "".
            return body.length() > 0 ? Security.decrypt(body.toString(), Constants.getCommunicationKey()) : "";
        } catch (IOException | NumberFormatException e) {
            Log.e("HttpFetcher", url + " : " + e);
            return "";
        }
    }
}
