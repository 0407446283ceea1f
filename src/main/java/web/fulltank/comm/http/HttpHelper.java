/*
 * Sends HTTP GET and POST requests through the Apache HTTP client and hands back the raw response.
 * The constructor works out a user agent once from the app's version name. Each request method
 * then builds a fresh DefaultHttpClient, stores it in the shared client field, applies 5000 ms
 * connect and read timeouts plus that user agent, and executes. Protocol and I/O failures are
 * logged and turned into a null return, so callers must check for null before reading a response.
 */
package web.fulltank.comm.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpHelper {

    HttpClient client;
    Context context;
    /**
     * Null when the package lookup fails; each request checks for null or empty and in that case
     * sets no user agent parameter at all.
     */
    String userAgent;

    public HttpHelper(Context context){

        this.context = context;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            userAgent = "FullTank-Android-"+ packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            userAgent = null;
        }
    }

    public HttpResponse get(URI uri){
        HttpResponse response = null;
        client = new DefaultHttpClient();
        HttpGet get = new HttpGet();

        // Both timeouts are in milliseconds: 5000 for opening the connection and 5000 for waiting
        // on data, so a stalled server makes the call give up after about five seconds and return
        // null.
        HttpParams httpParameters = client.getParams();

        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        if( !(null == userAgent || userAgent.isEmpty()))
            httpParameters.setParameter(org.apache.http.params.CoreProtocolPNames.USER_AGENT, userAgent);

        Log.i("Http get connection", uri.toString());
        get.setURI(uri);

        try {
            // The response is returned with its entity unread; consuming it is left to the caller.
            response = client.execute(get);
        } catch (ClientProtocolException e) {
            Log.e("HTTP GET", "ClientProtocolException :" +e.getMessage());
        } catch (IOException e) {
            Log.e("HTTP GET", "IOException :" +e.getMessage());
        }

        return response;
    }

    /**
     * Executes a caller-built POST as given, forcing HTTP/1.1 and UTF-8 as the content charset
     * parameter, with the same timeouts and user agent as get.
     */
    public HttpResponse post(HttpPost post){

        HttpResponse response = null;

        client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        if( !(null == userAgent || userAgent.isEmpty()))
            params.setParameter(org.apache.http.params.CoreProtocolPNames.USER_AGENT, userAgent);

        HttpParams httpParameters = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);

        try {
            response = client.execute(post);
        } catch (ClientProtocolException e) {
            Log.e("HTTP POST", "ClientProtocolException :" +e.getMessage());
        } catch (IOException e) {
            Log.e("HTTP POST", "IOException :" +e.getMessage());
        }

        return response;
    }

    /**
     * Replaces any entity already set on the request with the JSON body, encoded in UTF-8. Returns
     * null on failure.
     */
    public HttpResponse postJson(HttpPost post, String json){

        HttpResponse response = null;
        client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
        HttpVersion.HTTP_1_1);

        if( !(null == userAgent || userAgent.isEmpty()))
            params.setParameter(org.apache.http.params.CoreProtocolPNames.USER_AGENT, userAgent);

        try {
            StringEntity se = new StringEntity(json, "UTF-8");
            // Replaces the content type the entity was created with, so the header reads exactly
            // application/json with no charset parameter, while the body bytes stay UTF-8 encoded.
            se.setContentType("application/json");
            post.setEntity(se);
            HttpParams p = client.getParams();
            HttpConnectionParams.setConnectionTimeout(p, 5000);
            HttpConnectionParams.setSoTimeout(p, 5000);


            response = client.execute(post);
        } catch (ClientProtocolException e) {
            Log.e("HTTP POST", "ClientProtocolException :" +e.getMessage());
        } catch (IOException e) {
            Log.e("HTTP POST", "IOException :" +e.getMessage());
        }

        return response;
    }
}
