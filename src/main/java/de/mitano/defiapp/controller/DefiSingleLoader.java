/*
 * Fetches one defibrillator by id from a web service with an HTTP GET and reports progress and the
 * outcome to a SyncActiveView. loadSingleDefi starts an asynchronous request, and the response
 * handler collects the body in result. followUpString then parses it with parseResultFetch and
 * passes the Defibrillator to syncFollowUpEnd, or calls fail if parsing threw. The view must be
 * set with setSyncActiveView before loading, because every callback calls it directly. Fewer
 * fields are read here than from the local file.
 */
package de.mitano.defiapp.controller;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.mitano.defiapp.model.defibrillator.Defibrillator;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DefiSingleLoader {
	/**
	 * Response text: onStart clears it, onSuccess appends the body, and followUpString parses it.
	 */
	private String result;

	private static final String DEBUG = "DefiSingleLoader";

    static final String LOCATIONS = "locations";
    static final String LOCATION = "l";

	static final String ID = "i";
	static final String OEFFNUNGSZEITEN = "oe";
	static final String VON = "v";
	static final String BIS = "b";

    static final String ZUSATZINFOS = "zi";

	static final String HNR = "h";
	static final String OEZEIT = "z";

	static final String INFO = "i";
	static final String ANSPRECHPARTNER = "a";
	static final String PLZ = "p";
	static final String ORT = "o";
	static final String STREET = "s";
	static final String LAT = "y";
	static final String LON = "x";
	static final String NOTRUF = "n";
	static final String NOTRUF_SMS = "ns";
	static final String POL_FAX = "pf";
	static final String POL_SMS = "ps";
	static final String POL_PRAES = "pp";
	static final String URL = "u";
	static final String WARTUNG_BAT = "wb";
	static final String WARTUNG_PAC = "wp";
	static final String BETREUER = "b";
	static final String LOGO = "lg";
	static final String WTAG = "t";

	private Context activity;

	private String webservice;
	private String serveradress;
	private String currentLocal;

	private String currentCache;
	private String currentFolder;
	private String currentOnline;
	private AsyncHttpClient client;

	/**
	 * Receives every callback; it is null until setSyncActiveView is called.
	 */
	private SyncActiveView activityFollow;

	public void setSyncActiveView(SyncActiveView activityFollow) {
		this.activityFollow = activityFollow;	
	}

	// View Interface
	public interface SyncActiveView {
		void syncFollowUp(Object obj);
		void syncFollowUpEnd(Object obj);
		
		void startIndicator();
		void stopIndicator();
		
		void fail(Object obj);
	}

	// No-op view adapter
	public static class SyncAdapter implements SyncActiveView {

		@Override
		public void syncFollowUp(Object obj) {
		}

		@Override
		public void syncFollowUpEnd(Object obj) {
		}

		@Override
		public void startIndicator() {
		}

		@Override
		public void stopIndicator() {

		}

		@Override
		public void fail(Object obj) {

		}

	}

	/**
	 * The client created here is replaced by a fresh one on each loadSingleDefi call.
	 */
	public DefiSingleLoader(Context activity) {
		this.activity = activity;
		client = new AsyncHttpClient();

		webservice = "http://defiapp.example/api/";
		serveradress = "";
	}

	/**
	 * The id goes out as the query parameter "defi", so 42 is sent as defi=42 to the web service
	 * address.
	 */
	public void loadSingleDefi(int defiId) {
        // When true, no request is sent and the view gets syncFollowUpEnd("") straight away, with
        // no indicator calls.
        boolean simulate = false;

        currentOnline = webservice;
        client = new AsyncHttpClient();

        RequestParams params = new RequestParams();

        params.add("defi", ""+defiId);

        Log.d(DEBUG, "API:" + currentOnline + " POST:" + params.toString());

        if (!simulate){
            client.get(currentOnline, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Decodes the bytes with the platform default charset.
                    String res = new String(response);
                    // Appends to the buffer that onStart cleared for this request.
                    result += res;
                    Log.d(DEBUG, "onSuccess:" + res);
                    // Parses as soon as the body arrives; onFinish still stops the indicator
                    // afterwards.
                    followUpString();

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {

                    // On a failed request the view is told to stop its indicator and gets
                    // fail("").
                    Log.d(DEBUG, "onFailure: " + error.getMessage());
                    activityFollow.stopIndicator();
                    activityFollow.fail("");
                }

                @Override
                public void onRetry(int retryNo) {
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
        }
        else
        {
            activityFollow.syncFollowUpEnd("");
        }
	}

	/**
	 * parseResultFetch returns null only when it caught an exception, so that is the only case
	 * that reaches fail here.
	 */
	protected void followUpString() {
		Defibrillator defi = parseResultFetch(result);
		if (defi == null) {
			activityFollow.fail("");
			return;
		}
        activityFollow.syncFollowUpEnd(defi);
	}

	/**
	 * One Defibrillator object is reused for every location element, so with several locations the
	 * last one's values win. With none, a blank object with default fields is returned, not null.
	 * Id, coordinates and list fields are not set on it.
	 */
	private Defibrillator parseResultFetch(String resultOpen) {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();

            Log.d(DEBUG, "xml:" + resultOpen);

        Defibrillator defi = new Defibrillator();

        try {
            DocumentBuilder builder = domFactory.newDocumentBuilder();

            org.xml.sax.InputSource inStream = new org.xml.sax.InputSource(new StringReader(resultOpen));

            Document dDoc = builder.parse(inStream);
            Element rootElement = dDoc.getDocumentElement();

            // Searches all descendants of the root, as the file parser does.
            NodeList LocationList = rootElement
                    .getElementsByTagName(LOCATION);

            for (int i = 0; i < LocationList.getLength(); i++) {
                String name = "";
                String plz = "";
                String ort = "";
                String street = "";
                String nummer = "";
                String bat_wartungUntersuchung = "";
                String pac_wartungUntersuchung = "";
                String logoUrl = "";
                String notrufnummer = "";
                String notrufsms = "";
                String polfax = "";
                String polsms = "";
                String polpraesidium = "";
                String url = "";

                Node location = LocationList.item(i);
                NamedNodeMap locationAttributes = location.getAttributes();

                NodeList locationProperties = location.getChildNodes();

                // Id für die location(place)
                Node id_node = locationAttributes.getNamedItem(ID);

                // The id is checked for format only; its value is not stored on the result.
                if (id_node != null) {
                    if (!id_node.getNodeValue().isEmpty()) {
                        // a malformed id aborts parsing
                        Integer.parseInt(id_node.getNodeValue());
                    }
                }

                // Non-element children fall through every test, and a repeated tag overwrites the
                // earlier value.
                for (int j = 0; j < locationProperties.getLength(); j++) {
                    Node anElement = locationProperties.item(j);
                    anElement.getTextContent();

                    if (anElement.getNodeName().equals(INFO)) {
                        name = anElement.getTextContent();
                    }
                    if (anElement.getNodeName().equals(PLZ)) {
                        plz = anElement.getTextContent();
                    }
                    if (anElement.getNodeName().equals(ORT)) {
                        ort = anElement.getTextContent();
                    }
                    if (anElement.getNodeName().equals(STREET)) {
                        street = anElement.getTextContent();
                    }
                    // "h" as a direct child of a location is the house number.
                    if (anElement.getNodeName().equals(HNR)) {
                        nummer = anElement.getTextContent();
                    }
                    if (anElement.getNodeName().equals(WARTUNG_BAT)) {
                        bat_wartungUntersuchung = anElement.getTextContent();
                    }
                    if (anElement.getNodeName().equals(WARTUNG_PAC)) {
                        pac_wartungUntersuchung = anElement.getTextContent();
                    }
                    if (anElement.getNodeName().equals(BETREUER)) {
                        anElement.getTextContent();
                    }
                    if (anElement.getNodeName().equals(LOGO)) {
                        logoUrl = anElement.getTextContent();
                    }
                    if (anElement.getNodeName().equals(URL)) {
                        url = anElement.getTextContent();
                    }
                    if (anElement.getNodeName().equals(NOTRUF)) {
                        notrufnummer = anElement.getTextContent();
                    }
                    if (anElement.getNodeName().equals(NOTRUF_SMS)) {
                        notrufsms = anElement.getTextContent();
                    }
                    if (anElement.getNodeName().equals(POL_FAX)) {
                        polfax = anElement.getTextContent();
                    }
                    if (anElement.getNodeName().equals(POL_SMS)) {
                        polsms = anElement.getTextContent();
                    }
                    if (anElement.getNodeName().equals(POL_PRAES)) {
                        polpraesidium = anElement.getTextContent();
                    }
                }

                // Applied at the end of each location, overwriting what an earlier location set.
                defi.setName(name);
                defi.setPlz(plz);
                defi.setOrt(ort);
                defi.setStreet(street);
                defi.setHausnummer(nummer);
                defi.setBATWartung(bat_wartungUntersuchung);
                defi.setPACWartung(pac_wartungUntersuchung);
                defi.setLogoUrl(logoUrl);
                defi.setNotrufNummer(notrufnummer);
                defi.setNotrufSMS(notrufsms);
                defi.setPolfaxNummer(polfax);
                defi.setPolfaxSMS(polsms);
                defi.setPolPraesidium(polpraesidium);
                defi.setUrl(url);
            }
        } catch (Exception e) {
            defi = null;
        }
        return defi;
    }
}
