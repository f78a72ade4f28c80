/*
 * Posts a fax request to a fixed HTTPS endpoint as form parameters and reports the outcome through
 * a SyncActiveView callback object. The two public senders differ only in the gehoerlos value, "0"
 * or "1", that they pass to sendFaxAction. sendFaxAction builds the parameters and signs them with
 * an MD5 checksum, then either posts them or, in simulate mode, reports completion at once. Every
 * outcome path calls the callback object, so setSyncActiveView must run before any send.
 * SyncAdapter supplies empty callbacks so a caller overrides only the ones it needs.
 */
package de.mitano.defiapp.controller;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.mitano.defiapp.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;

public class FaxApi {

	private static final String DEBUG = "FaxApi";
	private String webservice;
	private String serveradress;
	private String currentOnline;
	private Context activity;
	private AsyncHttpClient client;
	private String result;
	/**
	 * Receives every progress and outcome callback; it is used without a null check.
	 */
	private FaxApi.SyncActiveView activityFollow;

	
	public void setSyncActiveView(FaxApi.SyncActiveView act) {
		this.activityFollow = act;
	}	
	
	public FaxApi(Context activity) {
		super();
		this.activity = activity;
		this.client = new AsyncHttpClient();
		this.webservice = "https://sms.rescue-app.example/fax.php";
		this.serveradress =  "";
	}
	
	/*
	 * sendFaxStandard
	 * sends a fax with gehoerlos flag "0"
	 */
	public void sendFaxStandard(String faxnumber, String notrufnummer, String message, String myphone, String countrycode, String defiid, boolean simulate) {
		Log.d("FAX","sendFaxStandard myphone:'" + myphone + "'");
		sendFaxAction(faxnumber,notrufnummer,message,myphone,countrycode,defiid,simulate,"0");
	}

	/*
	 * sendFax
	 * sends a fax with gehoerlos flag "1"
	 */
	public void sendFax(String faxnumber, String notrufnummer, String message, String myphone, String countrycode, String defiid, boolean simulate) {
		Log.d("FAX","sendFax myphone:'" + myphone + "'");
		sendFaxAction(faxnumber,notrufnummer,message,myphone,countrycode,defiid,simulate,"1");
	}
	
	/*
	 * sendFaxAction
	 * posts the fax request to the fax webservice
	 */
	public void sendFaxAction(String faxnumber, String notrufnummer, String message, String myphone, String countrycode, String defiid, boolean simulate, String gehoerlos) {
		this.currentOnline = this.webservice;

		// build the string the checksum is calculated from
		String checksum = faxnumber + message + notrufnummer + myphone + "<checksum-salt>";
		// A new client for each call, replacing the one built in the constructor.
		this.client = new AsyncHttpClient();
		RequestParams rp = new RequestParams();
		
		rp.put("checksum",getMD5Hash(checksum));
		rp.put("faxno", faxnumber);
		rp.put("message", message);
		rp.put("callno", notrufnummer);
		rp.put("phoneno", myphone);
		rp.put("countrycode", countrycode);
		rp.put("lang",HelperLib.stringValue(R.string.lang));
		rp.put("gehoerlos",gehoerlos);
		

		Log.d(FaxApi.DEBUG,"UseCase API: simulate:" + simulate + " URL:" + currentOnline + " POST:" + rp.toString());
		
		// In simulate mode nothing is sent and no indicator is shown, and syncFollowUpEnd gets an
		// empty string; a real success passes "smsSent" instead, so receivers can tell the two
		// apart.
		if (!simulate) {
		this.client.post(this.currentOnline, rp, new AsyncHttpResponseHandler() {
			  
			  @Override
			  public void onFailure(int httpCode, Header[] headers, byte[] responseBytes, Throwable error) {
			    Log.d(FaxApi.DEBUG, "onFailure: " + error.getMessage());

			    // stopIndicator runs here and again in onFinish, so on failure the receiver gets
			    // it twice.
			    activityFollow.stopIndicator();
			    activityFollow.fail("");

			  }
			  
			  @Override
			  public void onSuccess(int httpCode, Header[] headers, byte[] responseBytes) {
			    String json = new String(responseBytes);
			    // onStart reset result to empty, so after this line it holds only this response,
			    // decoded with the platform default charset.
			    result += json;
			    Log.d(FaxApi.DEBUG, "onSuccess:" + json);


		    	followUpString(); 
			    
			  }
			  
			  @Override
			  public void onRetry(int retryNo) {
			  }
			  
			    @Override
			    public void onStart() {
			    	result = "";
					Log.d(FaxApi.DEBUG,"onStart:start:" + currentOnline ); 	

			    	activityFollow.startIndicator(); 
			    };
			    
			    @Override
			    public void onFinish() {
					Log.d(FaxApi.DEBUG,"onFinish():" + result); 	
		    	activityFollow.stopIndicator();
			    };
			  
			  
			});
		} else {
		activityFollow.syncFollowUpEnd("");				
		}
		
		
	
	}


	protected void followUpString() {
		activityFollow.syncFollowUpEnd("smsSent");				
	}
	
	

    /**
     * Returns the MD5 digest as lowercase hex, or the empty string if MD5 is unavailable. Signum 1
     * makes BigInteger treat the bytes as unsigned, and toString(16) drops leading zeros. For
     * example, a digest whose first byte is 0x0a gives 31 characters and gets one "0" prepended to
     * reach 32. getBytes uses the platform default charset.
     */
    private String getMD5Hash(String input) {
        String hashText = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.reset();
            m.update(input.getBytes());
            byte[] digest = m.digest();
            BigInteger bigInt = new BigInteger(1,digest);
            hashText = bigInt.toString(16);
            // zero pad to the full 32 chars
            while(hashText.length() < 32 ){
              hashText = "0"+hashText;
            }           
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashText;
    }

    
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
	public static class SyncAdapter implements FaxApi.SyncActiveView {

		public void syncFollowUp(Object data) {}
		public void syncFollowUpEnd(Object data) {}
	    public void startIndicator() {}
	    public void stopIndicator() {}
	    public void fail(Object data) {}

	}
	
	
	
}
