/*
 * Sends a latitude and longitude to a web service, stores the returned text as defis2.xml in the
 * app's files folder, and reports progress and outcome through a SyncActiveView. loadDefis does
 * this with an asynchronous GET whose callbacks run later, while loadDefisSync blocks on an OkHttp
 * call. Both write to the cache folder first and then call followUpString, which copies the file
 * into the files folder and deletes the cache copy. Each load call sets the shared URL and path
 * fields that followUpString reads. The callback must be set with setSyncActiveView, and
 * ContextHelper must hold a Context, before any load.
 */
package de.mitano.defiapp.controller;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.Header;

public class DefiLoader {

    /**
     * Only followUpString's cache delete uses this Context; folder creation, path building and
     * file writing go through ContextHelper's Context instead.
     */
    private Context activity;
    private static final String DEBUG = "DefiLoader";

    private AsyncHttpClient client;

    /**
     * Request URL; each load call resets it to webservice, and loadDefisSync then appends the
     * coordinates to it.
     */
    private String currentOnline;
    /**
     * Directory path with a trailing slash under the files directory, for example
     * filesDir/app_docs/; followUpString copies defis2.xml into it.
     */
    private String currentLocal;
    /**
     * Same layout under the cache directory; the response is written here first.
     */
    private String currentCache;
    private String currentFolder;

    /**
     * Response text: the async path clears it in onStart and appends to it in onSuccess, while the
     * blocking path assigns it directly.
     */
    private String result;
    private String serveradress;
    private String webservice;

    private SyncActiveView activityFollow;


    /**
     * Must be called before any load, since every path, simulate included, calls the callback
     * without a null check.
     */
    public void setSyncActiveView(DefiLoader.SyncActiveView sA){
        this.activityFollow = sA;
    }

    public DefiLoader(Context activity){
      this.activity = activity;
      this.client = new AsyncHttpClient();
      webservice = "http://defibrillator-service.example/api/?v=4";
      serveradress = "";
    }


    /**
     * Returns right after queuing the request; success, failure and the indicator are reported
     * later through the callbacks below. With simulate true nothing is sent or written and
     * syncFollowUpEnd gets "" at once.
     */
    public void loadDefis(String lat, String lon, boolean simulate){

      StopTimer.getInstance().stop("loadDefis in DefiLoader lat:"+lat+" lon:"+lon);

      this.currentOnline = this.webservice;
      this.currentFolder = "docs";
      FileManager.createFolder(getActivityContext(),this.currentFolder,"local");
      FileManager.createFolder(getActivityContext(),this.currentFolder,"tmp");


      // With folder "docs" both paths end in /app_docs/, which matches the relative path
      // "app_docs/defis2.xml" that followUpString deletes.
      this.currentLocal = getActivityContext().getFilesDir() + "/app_"+this.currentFolder+"/";
      this.currentCache = getActivityContext().getCacheDir() + "/app_"+this.currentFolder+"/";

      this.client = new AsyncHttpClient();

      RequestParams params = new RequestParams();
      // Sent as query parameters of the GET.
      params.put("lat", lat);
      params.put("lon", lon);

      Log.d(DEBUG, "DefiLoader API: simulate:" + simulate + " URL:" + currentOnline + " POST:" + params.toString()  );

        if (!simulate) {
          this.client.get(currentOnline, params, new AsyncHttpResponseHandler() {
              @Override
              public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                  // called when response HTTP status is "200 OK"

                  String res = new String(response);
                  // onStart reset result to "", so after one response it equals that response; the
                  // bytes are decoded with the platform default charset.
                  result += res;

                  Log.d(DEBUG, "onSuccess");

                  File mydir = new File(currentCache);

                  // Writes the whole response to the cache folder; followUpString then moves it to
                  // the files folder and signals "xml".
                  FileManager.writeToFile(getActivityContext(),result, mydir, "defis2.xml");

                  followUpString();
              }


              @Override
              public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                  // called when the request fails (e.g. HTTP status "4XX")
                  Log.d(DEBUG, "onFailure: "+e.getMessage());
                  // No file is written on failure; onFinish also calls stopIndicator afterwards,
                  // so the view sees it twice on this path.
                  activityFollow.stopIndicator();
                  activityFollow.fail("");
              }

              @Override
              public void onRetry(int retryNo) {
                  // called when request is retried
              }

              @Override
              public void onStart() {
                  // Clearing here keeps a later request from appending to the previous response.
                  result = "";
                  Log.d(DEBUG, "onStart:start:" + currentOnline);
                  activityFollow.startIndicator();
              }

              @Override
              public void onFinish() {
                  Log.d(DEBUG, "onFinish():" + result);
                  activityFollow.stopIndicator();
              }

          });
      }else{
          // "" rather than "xml" tells the view that no new file was stored.
          activityFollow.syncFollowUpEnd("");
      }

    }

    /**
     * Blocking variant: the HTTP call runs on the calling thread, so it must be called off the
     * Android main thread, where network access is refused. It never touches the indicator
     * callbacks; success goes through followUpString and errors through fail with the exception
     * message.
     */
    public void loadDefisSync(String lat,String lon,boolean simulate) {

      StopTimer.getInstance().stop("loadDefisSync in DefiLoader lat:"+lat+" lon:"+lon);
      this.currentOnline = this.webservice;
      this.currentFolder = "docs";
      FileManager.createFolder(getActivityContext(),this.currentFolder,"local");
      FileManager.createFolder(getActivityContext(),this.currentFolder,"tmp");

      this.currentLocal = getActivityContext().getFilesDir() + "/app_"+this.currentFolder+"/";
      this.currentCache = getActivityContext().getCacheDir() + "/app_"+this.currentFolder+"/";

      Log.d(DEBUG, "DefiLoader loadDefisSync API: simulate:" + simulate + " URL:" + currentOnline + " ");

      if (!simulate) {




        OkHttpClient client = new OkHttpClient();

        // The base URL already carries a query string, so the coordinates are appended with "&":
        // lat "52.5" and lon "13.4" add "&lat=52.5&lon=13.4", without URL encoding. Resetting
        // currentOnline at the top keeps repeated calls from stacking parameters.
        this.currentOnline += "&lat="+lat+"&lon="+lon;

        Request request = new Request.Builder()
            .url(this.currentOnline)
            .build();


        Response response;
        try {
          response = client.newCall(request).execute();
          // The body is read before the status check, so result holds an error body too; a status
          // such as 404 then throws IOException("HTTP 404"), skipping the file write and reaching
          // fail("HTTP 404").
          result = response.body().string();
          if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code());
          }


          File mydir = new File(currentCache);

          FileManager.writeToFile(getActivityContext(),result, mydir, "defis2.xml");

          Log.d(DEBUG, "onSuccess:" + response);



          followUpString();
        } catch (IOException e) {
          e.printStackTrace();
          activityFollow.fail(e.getMessage());
        }


      }else{
          activityFollow.syncFollowUpEnd("");
      }

    }


    /**
     * Copies the cached defis2.xml into currentLocal, deletes the cache copy, then reports "xml".
     * It reads the paths set by the last load call, so before any load they are null.
     */
    protected void followUpString(){

      FileManager.copyfile(this.currentCache+"defis2.xml",this.currentLocal+"defis2.xml");

      FileManager.deleteCacheFile(this.activity,"app_docs/defis2.xml");

      activityFollow.syncFollowUpEnd("xml");
    }

    /**
     * Returns the MD5 digest of the text's default-charset bytes as 32 lowercase hex digits;
     * BigInteger drops leading zeros, so a digest starting with byte 0x0f prints 31 digits and the
     * loop prepends one "0". Returns "" if MD5 is unavailable.
     */
    private String getMD5Hash(String plaintext){


        String result = "";

            MessageDigest m;
            try {
                m = MessageDigest.getInstance("MD5");

                m.reset();
                m.update(plaintext.getBytes());
                byte[] digest = m.digest();
                BigInteger bigInt = new BigInteger(1, digest);
                String hashtext = bigInt.toString(16);
                // Now we need to zero pad it if you actually want the full 32 chars.
                while (hashtext.length() < 32) {
                    hashtext = "0" + hashtext;
                }
                result = hashtext;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

        return result;
    }

    /**
     * Callback for load progress and outcome; this class calls startIndicator, stopIndicator, fail
     * and syncFollowUpEnd, never syncFollowUp.
     */
    public interface SyncActiveView {
        void syncFollowUp(Object o);

        void syncFollowUpEnd(Object o);

        void startIndicator();

        void stopIndicator();

        void fail(Object o);

    }

    /**
     * Empty implementation, so a caller can subclass it and override only the callbacks it needs.
     */
    public static class SyncAdapter implements DefiLoader.SyncActiveView {

        @Override
        public void syncFollowUp(Object o) {

        }

        @Override
        public void syncFollowUpEnd(Object o) {

        }

        @Override
        public void startIndicator() {

        }

        @Override
        public void stopIndicator() {

        }

        @Override
        public void fail(Object o) {

        }
    }


    /**
     * Returns whatever ContextHelper holds; if setContext was never called this is null and the
     * load methods throw a NullPointerException at the latest when building the paths.
     */
    private Context getActivityContext() {
        return ContextHelper.getInstance().getContext();
    }

}
