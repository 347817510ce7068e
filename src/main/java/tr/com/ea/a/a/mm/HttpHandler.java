/*
 * Downloads the body of a URL with one HTTP GET and returns it as a single string, or null if
 * anything fails. fetchContent opens the connection and hands the buffered response stream to
 * readStream, which reads it line by line and then closes it.
 */
package tr.com.ea.a.a.mm;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpHandler {

    public HttpHandler() {
    }

    public String fetchContent(String addr) {
        String response = null;
        String message = "";
        try {
            // Permits every operation on the calling thread under StrictMode, so the thread policy
            // does not block the network read.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL url = new URL(addr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            // read the response
            InputStream in = new BufferedInputStream(conn.getInputStream());
            response = readStream(in);
        } catch (MalformedURLException e) {
            message = e.getMessage();
        } catch (ProtocolException e) {
            message = e.getMessage();
        } catch (IOException e) {
            message = e.getMessage();
        } catch (Exception e) {
            message = e.getMessage();
        }

        // response is set only after readStream returns, so null here means one of the catches
        // ran; its message is logged and the caller gets null rather than an exception.
        if (response != null) {
            return response;
        } else {
            Log.e("HttpHandler", String.valueOf(message));
        }

        return null;
    }

    private String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder data = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Line terminators are dropped, so a body "a\nb" comes back as "ab".
                data.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data.toString();
    }
}
