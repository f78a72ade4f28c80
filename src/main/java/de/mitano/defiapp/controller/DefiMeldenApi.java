/*
 * Submits change requests as asynchronous form POSTs to a web service: sendDefiAbmeldung sends a
 * removal flagged abmeldung=1 with reason, description, id and contact data, and sendDefiAnmeldung
 * sends a new entry flagged anmeldung=1 with address, coordinates, ils and contact data. Both
 * share the result field and the same callback flow: onStart clears result, onSuccess appends the
 * body and calls followUpString, which accepts only the exact answer "1". Progress and outcome go
 * to the SyncActiveView set through setSyncActiveView, which must be set before either send call.
 * With simulate true nothing is sent and syncFollowUpEnd("") is reported at once.
 */
package de.mitano.defiapp.controller;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.mitano.defiapp.model.defibrillator.AbmeldeDefi;
import de.mitano.defiapp.model.defibrillator.AnmeldeDefi;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;

public class DefiMeldenApi {

    private Context activity;
    private static final String DEBUG = "DefiMelder";

    private AsyncHttpClient client;

    private String currentOnline;
    /**
     * Server answer: cleared in onStart, appended in onSuccess and compared in followUpString;
     * each request on this object reuses the same field.
     */
    private String result;
    private String serveradress;
    private String webservice;
    private SyncActiveView activityFollow;


    /**
     * Must precede any send call; every path, simulate included, calls the callback without a null
     * check.
     */
    public void setSyncActiveView(DefiMeldenApi.SyncActiveView sA){
        this.activityFollow = sA;
    }

    public DefiMeldenApi(Context activity){
        this.activity = activity;
        this.client = new AsyncHttpClient();

        webservice = "https://defibrillator-service.example/api/changeRequest.php";
        serveradress = "";
    }


    /**
     * Posts the removal form; the call returns at once and the outcome arrives later through
     * onSuccess or onFailure.
     */
    public void sendDefiAbmeldung(AbmeldeDefi aDefi, boolean simulate){
        this.currentOnline = this.webservice;
        // Each send builds a fresh client, replacing the one made in the constructor.
        this.client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("abmeldung", "1");
        params.put("grund", aDefi.getReason());
        params.put("beschreibung", aDefi.getBeschreibung());
        params.put("defi_id", aDefi.getIdDefi());
        params.put("kontakt_name", aDefi.getName());
        params.put("kontakt_email", aDefi.getEmail());
        params.put("kontakt_telefon", aDefi.getTelefon());


        Log.d(DEBUG, "DefiAnmelde:" + currentOnline + " POST:" + params.toString() );

        if (!simulate) {
            // post sends the params as a form body rather than as query parameters.
            this.client.post(currentOnline, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // called when response HTTP status is "200 OK"

                    String res = new String(response);
                    // Because onStart set result to "", a body of "1" makes result exactly "1";
                    // the bytes are decoded with the platform default charset.
                    result += res;

                    Log.d(DEBUG,"onSuccess:"+res);

                    // followUpString decides between success and failure from the body, so a 200
                    // status alone does not count as accepted.
                    followUpString();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // called when the request fails (e.g. HTTP status "4XX")
                    Log.d(DEBUG, "onFailure: "+e.getMessage());
                    // On an HTTP error or network failure fail gets "", unlike the "Not 1" sent
                    // for an unexpected body, so the view can tell the two apart; onFinish stops
                    // the indicator again afterwards.
                    activityFollow.stopIndicator();
                    activityFollow.fail("");
                }
                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onStart() {
                    // Runs before the request is sent, so the append in onSuccess starts from an
                    // empty string.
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
            // Reports "" instead of "smsSent", so the view can tell that no request was made.
            activityFollow.syncFollowUpEnd("");
        }

    }

    /**
     * Posts the new-entry form with the same callbacks and success rule as sendDefiAbmeldung.
     */
    public void sendDefiAnmeldung(AnmeldeDefi aDefi, boolean simulate){
        this.currentOnline = this.webservice;
        this.client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("anmeldung", "1");
        params.put("info", aDefi.getBeschreibung());
        params.put("plz", aDefi.getPlz());
        params.put("ort", aDefi.getOrt());
        params.put("strasse", aDefi.getStrasse());
        params.put("hsnr", aDefi.getHnr());
        // lon takes getLaenge and lat takes getBreite; swapping the getters would send the
        // coordinates crosswise.
        params.put("lon", aDefi.getLaenge());
        params.put("lat", aDefi.getBreite());
        params.put("ils", aDefi.getLeitstelle());
        params.put("kontakt_name", aDefi.getName());
        params.put("kontakt_email", aDefi.getEmail());
        params.put("kontakt_telefon", aDefi.getTelefon());



        Log.d(DEBUG, "DefiAnmelde:" + currentOnline + " POST:" + params.toString() );

        if (!simulate) {
            this.client.post(currentOnline, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // called when response HTTP status is "200 OK"

                    String res = new String(response);
                    // Same accumulation as in the removal path: result was cleared in onStart.
                    result += res;

                    Log.d(DEBUG,"onSuccess:"+res);

                    // Success or failure is decided by the body in followUpString, not by the
                    // status code.
                    followUpString();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // called when the request fails (e.g. HTTP status "4XX")
                    Log.d(DEBUG, "onFailure: "+e.getMessage());
                    // Stops the indicator before reporting fail(""); onFinish will call
                    // stopIndicator once more.
                    activityFollow.stopIndicator();
                    activityFollow.fail("");
                }
                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onStart() {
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
            // Simulate mode skips the network entirely and reports "" rather than "smsSent".
            activityFollow.syncFollowUpEnd("");
        }

    }

    /**
     * Success needs the body to be exactly "1": equals does no trimming, so "1\n" or " 1" ends in
     * fail("Not 1"), while "1" gives syncFollowUpEnd("smsSent"). It runs only from onSuccess,
     * after onStart has set result, so result is never null here.
     */
    protected void followUpString(){

        // the server answers "1" when the request was accepted
        if (result.equals("1")){
            activityFollow.syncFollowUpEnd("smsSent");
        }else{
            activityFollow.fail("Not 1");
        }

    }

    /**
     * Hashes the text's default-charset bytes with MD5 and formats the positive BigInteger in hex,
     * padding with leading zeros to 32 characters, since toString drops them; a digest of 0x00
     * followed by fifteen other bytes prints 30 digits and gets "00" prepended. If MD5 is
     * unavailable it returns "".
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
     * Callback for send progress and outcome; this class calls startIndicator, stopIndicator, fail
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
     * No-op implementation of every callback, so a caller can subclass it and override only what
     * it needs.
     */
    public static class SyncAdapter implements DefiMeldenApi.SyncActiveView {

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

}
