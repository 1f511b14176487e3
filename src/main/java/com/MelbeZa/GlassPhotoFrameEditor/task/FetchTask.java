/*
 * Sends this app's package name to Glob.appDataUrl on a background thread and hands the decoded
 * body to a listener on the UI thread. doInBackground calls fetch, which runs executeRequest with
 * the method from Glob.requestMethod, and executeRequest stores the unwrapped text in the response
 * field. onPostExecute then calls deliverResult, which reads that field instead of its argument
 * and calls listener.onResult only when the text is non-empty. A request that yields no body ends
 * with no callback.
 */
package com.MelbeZa.GlassPhotoFrameEditor.task;

import android.os.AsyncTask;

import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class FetchTask extends AsyncTask {
    StringBuilder errorText = new StringBuilder();
    /**
     * Callers assign this after construction. If it is still null when deliverResult runs, the
     * NullPointerException is caught and printed, and the result is lost.
     */
    public Listener listener = null;
    List<NameValuePair> params;
    /**
     * Each FetchTask has its own response. It is set to "" at the start of each request, so a
     * failed request delivers no earlier answer.
     */
    String response;
    InputStream stream;

    public interface Listener {
        void onResult(String response);
    }

    {
        // The instance initializer runs before the constructor body, so the task starts with a
        // null stream and an empty response.
        stream = null;
        response = "";
    }

    public FetchTask(String packageName) {
        this.params = new ArrayList();
        this.params.add(new BasicNameValuePair("App_Package", packageName));
    }

    /**
     * Returns the same text it stores in response. Errors from every step are printed and appended
     * to errorText instead of thrown, so the method returns "" when no body could be read.
     */
    private String executeRequest(String url, String method, List<NameValuePair> list) {
        response = "";
        try {
            // This client gets none of the 60000 ms connect and read timeouts that the GET branch
            // sets. A method other than POST or GET leaves stream null.
            if (method.equals("POST")) {
                HttpClient defaultHttpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(new UrlEncodedFormEntity(list));
                stream = defaultHttpClient.execute(httpPost).getEntity().getContent();
            } else if (method.equals("GET")) {
                try {
                    HttpParams basicHttpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(basicHttpParams, 60000);
                    HttpConnectionParams.setSoTimeout(basicHttpParams, 60000);
                    HttpClient httpClient = new DefaultHttpClient(basicHttpParams);
                    // The parameters are form-encoded and joined with '&', not '?'. For example,
                    // "&App_Package=com.MelbeZa.GlassPhotoFrameEditor" is added after the URL's
                    // existing text.
                    url = url + "&" + URLEncodedUtils.format(list, "utf-8");
                    stream = httpClient.execute(new HttpGet(url)).getEntity().getContent();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        this.errorText.append("Connection error:");
                        this.errorText.append(e.toString());
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e3) {
            e3.printStackTrace();
            this.errorText.append(e3.toString());
        } catch (ClientProtocolException e4) {
            e4.printStackTrace();
            this.errorText.append(e4.toString());
        } catch (IOException e5) {
            e5.printStackTrace();
            this.errorText.append(e5.toString());
        }
        // Reads the body, strips the XML string wrapper and unescapes quotes and backslashes.
        // Closing the reader closes the stream and its connection, also when a read fails.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, HTTP.UTF_8))) {
            // This block runs only with a non-null stream. A null stream makes the reader
            // constructor throw NullPointerException, which the catch below records, and response
            // stays "".
            StringBuilder body = new StringBuilder();
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // readLine drops line breaks, so each line gets "\n" back. The wrapper patterns
                // below match only because the XML header and the string tag are rejoined by that
                // newline.
                body.append(readLine + "\n");
            }
            stream.close();
            response = body.toString();
            response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://api.example/\">", "");
            // Example: with the header on one line and <string ...>{\"ok\":1}</string> on the
            // next, this step and the two unescapes leave {"ok":1}. No trailing newline remains,
            // because this pattern removes the closing tag together with its "\n".
            response = response.replace("</string>\n", "");
            response = response.replace("\\\"", "\"");
            response = response.replace("\\\\", "\\");
        } catch (Exception e6) {
            e6.printStackTrace();
            this.errorText.append(e6.toString());
        }
        return response;
    }

    protected String fetch(Void... voidArr) {
        // The returned string is dropped. deliverResult reads the response field.
        executeRequest(Glob.appDataUrl, Glob.requestMethod, this.params);
        return null;
    }

    /**
     * Runs on the UI thread after fetch. Its argument is the null that fetch returned and is not
     * used.
     */
    protected void deliverResult(String result) {
        super.onPostExecute(result);
        try {
            if (response.length() > 0) {
                this.listener.onResult(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return fetch();
    }

    @Override
    protected void onPostExecute(Object obj) {
        // obj is the null from fetch, so the cast to String cannot fail.
        deliverResult((String) obj);
    }
}
