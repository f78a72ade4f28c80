/*
 * Sends an SMS request to a remote web service and reports progress back to a SyncActiveView
 * callback. sendSMS builds form parameters with an MD5 checksum and, unless simulate is set, posts
 * them asynchronously. The response handler starts and stops the view's indicator, collects the
 * response body in result, and on success calls followUpString, which signals syncFollowUpEnd with
 * "smsSent"; on failure the view's fail is called. setSyncActiveView must be called before
 * sendSMS, because both the simulate branch and the request callbacks call the view. SyncAdapter
 * gives empty implementations so a caller overrides only the callbacks it needs.
 */
package de.mitano.defiapp.controller;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;

public class SMSApi {

	private static final String DEBUG = "SMSApi";

	private Context activity;

	private AsyncHttpClient client;

	private String serveradress;
	/**
	 * Holds the response body of the current request; onStart resets it to "" so onSuccess can
	 * append to it.
	 */
	private String result;
	private String webservice;
	/**
	 * The URL actually posted to, copied from webservice at the start of every send.
	 */
	private String currentOnline;

	/**
	 * Receives every progress callback; stays null until setSyncActiveView is called.
	 */
	private SyncActiveView activityFollow;

	public void setSyncActiveView(SyncActiveView sA) {
		activityFollow = sA;
	}

	@SuppressWarnings("unused")
	public SMSApi(Context activity) {
		this.activity = activity;
		client = new AsyncHttpClient();
		webservice = "https://messaging.example/index.php";
		serveradress = "";
	}

	/**
	 * With simulate set, no request is made and the view gets syncFollowUpEnd("") at once, so the
	 * caller still sees an end signal.
	 */
	public void sendSMS(String number, String message, String myphone, String countrycode, String defiid, boolean simulate) {
		currentOnline = this.webservice;

		// checksum over numbers and message, salted with the secret shared with the SMS service
		String checksum = number + message + "CHECKSUM_SALT_PLACEHOLDER";
		// Each send uses a fresh client, replacing the one made in the constructor.
		client = new AsyncHttpClient();

		RequestParams params = new RequestParams();
		// The hex MD5 covers only number, message and the fixed salt; phoneno, countrycode and
		// defiid are sent but are not part of it.
		params.put("checksum", getMD5Hash(checksum));
		params.put("numbers", number);
		params.put("message", message);
		params.put("phoneno", myphone);
		params.put("countrycode", countrycode);
		params.put("defiid", defiid);
		// Logs the complete parameter set, including the checksum and message text.
		Log.d(DEBUG, "UseCase API: simulate:" + simulate + " URL:" + currentOnline + " POST:" + params.toString());

		if (!simulate) {
			client.post(currentOnline, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					String res = new String(response);
					// Decodes the body with the platform default charset.
					result = result + res;
					Log.d(DEBUG, "onSuccess:" + res);
					// Success is reported no matter what the body contains.
					followUpString();

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
					Log.d(DEBUG, "onFailure: " + error.getMessage());
					// Stops the indicator before reporting the failure; onFinish stops it again
					// afterwards.
					activityFollow.stopIndicator();
					activityFollow.fail("");

				}

				@Override
				public void onRetry(int retryNo) {
					// called when request is retried
				}

				@Override
				public void onStart() {
					// called before request is started
					result = "";
					// The view's indicator is started only when a real request begins, never in
					// simulate mode.
					Log.d(DEBUG, "onStart:start:" + currentOnline);
					activityFollow.startIndicator();

				}

				@Override
				public void onFinish() {
					Log.d(DEBUG, "onFinish():" + result);
					activityFollow.stopIndicator();

				}
			});
		} else {
			activityFollow.syncFollowUpEnd(""); // Kontrolle, damit die App
												// weiterlauf, auch wenn keine
												// Synchronisation durchgeführt
												// wird

		}
	}

	protected void followUpString() {
		// This "smsSent" string is the only way the view can tell a real send from a simulated
		// one, which passes "".
		activityFollow.syncFollowUpEnd("smsSent");

	}

	/**
	 * Callback contract for an SMS send; this class calls startIndicator, stopIndicator,
	 * syncFollowUpEnd and fail, but never syncFollowUp.
	 */
	public interface SyncActiveView {
		void startIndicator();

		void stopIndicator();

		void syncFollowUp(Object obj);

		void syncFollowUpEnd(Object obj);

		void fail(Object obj);

	}

	/**
	 * No-op implementation of every callback, meant to be subclassed.
	 */
	public static class SyncAdapter implements SyncActiveView {

		public void syncFollowUp(Object obj) {
		}

		public void syncFollowUpEnd(Object obj) {
		}

		public void startIndicator() {
		}

		public void stopIndicator() {
		}

		public void fail(Object obj) {
		}
	}

	/* Get a md5 hex hash of the given text */
	private String getMD5Hash(String plaintext) {
		String result = "";
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
			m.reset();
			// getBytes uses the platform default charset, so non-ASCII messages hash to whatever
			// that encoding yields.
			m.update(plaintext.getBytes());
			byte[] digest = m.digest();
			// Signum 1 makes the digest read as a non-negative number, so toString(16) gives no
			// minus sign.
			BigInteger bigInt = new BigInteger(1, digest);
			// toString(16) drops leading zeros, for example a digest whose first byte is 0x0a
			// yields 31 characters, which the loop pads back to 32.
			String hashtext = bigInt.toString(16);
			// Now we need to zero pad it if you actually want the full 32 chars.
			while (hashtext.length() < 32) {
				hashtext = "0" + hashtext;
			}
			result = hashtext;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Returns "" if MD5 is unavailable, so the checksum parameter is then empty.
		return result;
	}

}
