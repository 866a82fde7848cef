/*
 * Posts a device registration id as a JSON body to the devices endpoint under a given base URL,
 * authenticating with a token header. It logs the server's reply or error body.
 */
package com.briverel.cargame;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class BitRestApi {
    private static final String LOG_TAG = "BitNotification";

    /**
     * IOExceptions inside the try are logged, not rethrown; only exceptions raised before it, from
     * encoding, URL parsing or opening the connection, reach the caller.
     */
    public static void sendRegistrationIdToServer(String registrationId, String accessToken, String baseUrl, String httpUserAgent) throws IOException {
        String postData = "{\"registration_id\":\"" + registrationId + "\",\"type\":2}";
        String charsetName = "UTF-8";

        byte[] postDataAsBytes = postData.getBytes(charsetName);

        // The path is appended with no separator, so baseUrl has to end in a slash for the path to
        // form its own segment.
        URL url = new URL(baseUrl + "users/me/devices/");
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        try {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            // A chunk length of 0 selects the default chunk size, so the body is streamed in
            // chunks.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setRequestProperty("User-Agent", httpUserAgent);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Content-Length", "" + postDataAsBytes.length);
            urlConnection.setRequestProperty("Authorization", "Token " + accessToken);

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(postDataAsBytes);
            out.close();

            // getInputStream throws IOException for HTTP error status codes, which sends such
            // replies to the catch block and its error stream.
            InputStream in = urlConnection.getInputStream();
            String returnValue = IOUtils.toString(in, charsetName);

            Log.d(LOG_TAG, "Successfully called URL " + url + " with data " + postData + ". Response: " + returnValue);
        }
        catch (IOException e)
        {
            // No error stream when the server sent no response, e.g. when the connection failed.
            InputStream errorStream = urlConnection.getErrorStream();
            String errorString = errorStream != null ? IOUtils.toString(errorStream, charsetName) : null;
            Log.e(LOG_TAG, "Could not call URL " + url + " with data " + postData + ". Error message from server: " + errorString + ". Exception was: " + e, e);
        } finally {
            // disconnect runs on success and failure alike, releasing the connection.
            urlConnection.disconnect();
        }

    }
}
