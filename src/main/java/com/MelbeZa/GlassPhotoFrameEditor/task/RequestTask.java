/*
 * Loads one page of an app list from Glob.appListUrl in the background. It reports the page
 * through a ResultListener on the UI thread, tagged with the caller's requestId. The constructor
 * fixes the package, offset and limit that are sent as form parameters. executeRequest fills
 * response, errorText and the AppListResult log, and deliverResult calls onLoaded or onFailed
 * depending on whether response is empty. The same log object reaches either callback, carrying
 * the GET URL and HTTP status of the attempt.
 */
package com.MelbeZa.GlassPhotoFrameEditor.task;

import android.os.AsyncTask;

import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.MelbeZa.GlassPhotoFrameEditor.model.AppListResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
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

public class RequestTask extends AsyncTask {
    StringBuilder errorText = new StringBuilder();
    public ResultListener listener = null;
    /**
     * Only the GET branch fills this. After a POST request, its URL and status code stay as
     * AppListResult's constructor left them.
     */
    AppListResult log;
    List<NameValuePair> params;
    /**
     * The constructor starts this at "" and executeRequest does not reset it. An AsyncTask can be
     * executed only once, so each run starts from that empty value.
     */
    String response;
    int requestId;
    InputStream stream;

    public interface ResultListener {
        void onFailed(String errorText, int requestId, AppListResult log);

        void onLoaded(String response, int requestId, AppListResult log);
    }

    /**
     * limit comes before offset in this signature, but the query sends offset first. For example,
     * RequestTask(pkg, "20", "0", 3) sends App_Package=pkg&offset=0&limit=20 and tags both
     * callbacks with 3.
     */
    public RequestTask(String packageName, String limit, String offset, int requestId) {
        this.stream = null;
        this.response = "";
        this.log = new AppListResult();
        this.requestId = -1;
        this.params = new ArrayList();
        this.params.add(new BasicNameValuePair("App_Package", packageName));
        this.params.add(new BasicNameValuePair("offset", offset));
        this.params.add(new BasicNameValuePair("limit", limit));
        this.requestId = requestId;
    }

    private String executeRequest(String url, String method, List<NameValuePair> list) {
        try {
            // POST uses a client without the 60000 ms timeouts and records nothing in log.
            if (method.equals("POST")) {
                HttpClient defaultHttpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(new UrlEncodedFormEntity(list));
                this.stream = defaultHttpClient.execute(httpPost).getEntity().getContent();
            } else if (method.equals("GET")) {
                try {
                    HttpParams basicHttpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(basicHttpParams, 60000);
                    HttpConnectionParams.setSoTimeout(basicHttpParams, 60000);
                    HttpClient httpClient = new DefaultHttpClient(basicHttpParams);
                    url = url + "&" + URLEncodedUtils.format(list, "utf-8");
                    // The logged URL includes the encoded parameters. It is set before execute, so
                    // it is kept even when the connection fails.
                    this.log.setUrl(url);
                    HttpResponse execute = httpClient.execute(new HttpGet(url));
                    // The status code is recorded but not checked. A non-200 reply with a body
                    // still gives a non-empty response and goes to onLoaded.
                    this.log.setStatusCode(execute.getStatusLine().getStatusCode());
                    this.stream = execute.getEntity().getContent();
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
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.stream, HTTP.UTF_8))) {
            // This block runs only with a non-null stream. A null stream makes the reader
            // constructor throw NullPointerException, which is caught below, and response stays
            // "".
            StringBuilder body = new StringBuilder();
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                body.append(readLine + "\n");
            }
            this.stream.close();
            this.response = body.toString();
            this.response = this.response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://api.example/\">", "");
            // Unlike FetchTask, this removes only the tag, not the "\n" after it. A body whose
            // text is abc therefore ends as abc followed by one newline.
            this.response = this.response.replace("</string>", "");
            this.response = this.response.replace("\\\"", "\"");
            this.response = this.response.replace("\\\\", "\\");
        } catch (Exception e6) {
            e6.printStackTrace();
            this.errorText.append(e6.toString());
        }
        return this.response;
    }

    protected String fetch(Void... voidArr) {
        executeRequest(Glob.appListUrl, Glob.requestMethod, this.params);
        return null;
    }

    protected void deliverResult(String result) {
        super.onPostExecute(result);
        try {
            // The only test for success is a non-empty response. A null listener throws
            // NullPointerException, which is caught below, and neither callback runs.
            if (this.response.length() > 0) {
                this.listener.onLoaded(this.response, this.requestId, this.log);
            } else {
                // Example: a GET that times out leaves errorText as "Connection error:" plus the
                // exception text, followed directly by the NullPointerException text from reading
                // the null stream.
                this.listener.onFailed(this.errorText.toString(), this.requestId, this.log);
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
        deliverResult((String) obj);
    }
}
