/*
 * Downloads the holiday XML with a GET request and writes it as feiertag.xml into app_docs under
 * the cache directory. It then copies the file into app_docs under the files directory, where the
 * file is read later, and deletes the cache copy. loadFeiertage creates both folders, fixes the
 * paths and starts the request. Success leads through followUpString to syncFollowUpEnd, and
 * failure leads to fail. With simulate set nothing is fetched, and syncFollowUpEnd runs before
 * loadFeiertage returns, so the callback object must be set beforehand.
 */
package de.mitano.defiapp.controller;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.Header;

/*
 *	Loads the XML with the current holiday periods and stores it as feiertag.xml
 */

public class FeiertagLoader {


	private static final String DEBUG = "FeiertagLoader";
	private String webservice;
	private String serveradress;
	private String currentOnline;
	private String currentLocal;
	private String currentFolder;
	private String currentCache;
	private Context activity;
	private AsyncHttpClient client;
	private String result;
	private FeiertagLoader.SyncActiveView activityFollow;

	/*
	 * SyncActiveView Interface
	 */
	public interface SyncActiveView {

		abstract void syncFollowUpEnd(Object data);
		abstract void syncFollowUp(Object data);
		
	    public void startIndicator();
	    public void stopIndicator();
	    
	    public void fail(Object data);
		
	}

	/*
	 * SyncAdapter class Adapter
	 */
	public static class SyncAdapter implements FeiertagLoader.SyncActiveView {

		public void syncFollowUp(Object data) {}
		public void syncFollowUpEnd(Object data) {}
	    public void startIndicator() {}
	    public void stopIndicator() {}
	    public void fail(Object data) {}

	}
	

	public void setSyncActiveView(FeiertagLoader.SyncActiveView act) {
		this.activityFollow = act;
	}	
	
	public FeiertagLoader(Context activity) {
		super();
		this.activity = activity;
		this.client = new AsyncHttpClient();
		this.webservice = "http://holidays.rescue-app.example/api/?v=fe";
		this.serveradress =  "";
	}
	
	/**
	 * Bulk load feiertage from API
	 */
	public void loadFeiertage(boolean simulate) {
		this.currentOnline = this.webservice;
		this.currentFolder = "docs";

		FileManager.createFolder(this.activity, this.currentFolder, "local");
		FileManager.createFolder(this.activity, this.currentFolder, "tmp");
		
		// With folder "docs" the paths become <filesDir>/app_docs/ and <cacheDir>/app_docs/, which
		// match the folders createFolder made just above. Both end in a slash, so a file name can
		// be appended directly.
		this.currentLocal = this.activity.getFilesDir() + "/app_" + this.currentFolder + "/";
		this.currentCache = this.activity.getCacheDir() + "/app_" + this.currentFolder + "/";
		
		Log.d(FeiertagLoader.DEBUG,"online:" + this.currentOnline); 
		Log.d(FeiertagLoader.DEBUG,"temp:" + this.currentCache); 
		Log.d(FeiertagLoader.DEBUG,"local:" + this.currentLocal); 
		
		this.client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		

		Log.d(FeiertagLoader.DEBUG,"API:" + this.currentOnline + " POST:" + params.toString());
		
		if (!simulate) {

		this.client.get(this.currentOnline, params, new AsyncHttpResponseHandler() {


			  @Override
			  public void onFailure(int httpCode, Header[] headers, byte[] responseBytes, Throwable error) {
			    Log.d(FeiertagLoader.DEBUG, "onFailure: " + error.getMessage());

			    activityFollow.stopIndicator();
			    activityFollow.fail("");

			  }
			  
			  @Override
			  public void onSuccess(int httpCode, Header[] headers, byte[] responseBytes) {
			    String xml = new String(responseBytes);
			    // onStart reset result to empty, so the file written below holds only this
			    // response body, decoded with the platform default charset.
			    result += xml;
			    Log.d(FeiertagLoader.DEBUG, "onSuccess:" + xml);

			    File mydir = new File(currentCache);
			    // followUpString runs whatever writeToFile returns. If no cache file then exists,
			    // copyfile fails while opening the source, before it touches the destination, so
			    // the local copy keeps its previous content.
			    FileManager.writeToFile(activity, result, mydir, "feiertag.xml");

			    
			    followUpString();
			    
		
			  }
			  
			  @Override
			  public void onRetry(int retryNo) {
			  }
			  
			    @Override
			    public void onStart() {
			    	result = "";
					Log.d(FeiertagLoader.DEBUG,"onStart:start:" + currentOnline ); 	

			    	activityFollow.startIndicator(); 
			    };
			    
			    @Override
			    public void onFinish() {
					Log.d(FeiertagLoader.DEBUG,"onFinish():" + result); 	
		    	activityFollow.stopIndicator();
			    };
			  
			});
		} else {
		activityFollow.syncFollowUpEnd("");				
		}
		
		
	
	}

	protected void followUpString() {

		// copy the downloaded feiertag file from cache to the local folder
		FileManager.copyfile(
				this.currentCache + "feiertag.xml",
				this.currentLocal + "feiertag.xml");

		// Runs only after the copy step. The relative name resolves to the same
		// <cacheDir>/app_docs/feiertag.xml that onSuccess wrote.
		FileManager.deleteCacheFile(this.activity,"app_docs/feiertag.xml");
		activityFollow.syncFollowUpEnd("");				

	}
	
	
	
	

	
	
	
}
