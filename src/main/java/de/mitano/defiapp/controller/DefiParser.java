/*
 * Loads defibrillator locations from an XML file in the app's files directory into Defibrillator
 * objects and answers lookups over them. The one shared instance from getInstance keeps the last
 * parsed list in defibrillators and a wrapper around it in dList. parseDefis opens the file, hands
 * the stream to parseAllDefis and wraps the result. getDefiList, defiWhereId and
 * getDefiListInBound parse first while the parsed flag is false, so the file is read again on each
 * call until one parse completes. Tag names are one or two letters, and the same letter can mean
 * different things depending on whether it is an element or an attribute and on its parent.
 */
package de.mitano.defiapp.controller;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import de.mitano.defiapp.model.defibrillator.Defibrillator;
import de.mitano.defiapp.model.defibrillator.DefibrillatorList;
import de.mitano.defiapp.model.defibrillator.HelferList;
import de.mitano.defiapp.model.defibrillator.OeffnungszeitenList;
import de.mitano.defiapp.model.defibrillator.Zusatzinformationen;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class DefiParser {

	//the Tags of the defilist xml file
	static final String LOCATIONS = "locations";
	/**
	 * Matched with getElementsByTagName, so an element with this name at any depth under the root
	 * counts as a location.
	 */
	static final String LOCATION = "l";
	/**
	 * VON and BIS are attributes of an opening-time entry; BIS shares "b" with the BETREUER child
	 * element, and the two never clash because one is read as an attribute and the other by
	 * element name.
	 */
	static final String VON = "v";
	static final String BIS = "b";

	/**
	 * Read as an attribute of the location, while INFO uses the same letter as a child element
	 * name.
	 */
	static final String ID = "i";

	static final String HELFER_LIST = "hl"; //Liste von Helfer
	static final String HELFER = "h"; //Helfer, Telefonnummer

	static final String OEFFNUNGSZEITEN = "oe";
    static final String ZUSATZINFOS = "zi";

	/**
	 * Same letter as HELFER: a direct child of a location with this name is the house number,
	 * while under a helper list element it is a helper phone number.
	 */
	static final String HNR = "h";
	/**
	 * ZINFO and OEZEIT share "z" and are told apart only by their parent, "zi" or "oe".
	 */
	static final String ZINFO = "z";
	/**
	 * Attribute holding the key of an extra-info entry; WTAG uses the same letter for the weekday
	 * on opening-time entries.
	 */
	static final String ZINFO_KEY = "t";
	static final String OEZEIT = "z";

	static final String INFO = "i";
	static final String ANSPRECHPARTNER = "a";
	static final String PLZ = "p";
	static final String ORT = "o";
	static final String STREET = "s";
	static final String LAT = "y";
	static final String LON = "x";
	static final String NOTRUF = "n";

	static final String NOTRUF_NUMMER = "nn";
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

	static final String LANDKREIS = "il";
	static final String BUNDESLAND = "bl";
	static final String LAND = "ld";
	static final String VORWAHL = "lv";

	static final String DEBUG = "DefiParser";
	/**
	 * When true, every parsed location is logged through its toString.
	 */
	private static final boolean DEBUGMODE = true;

	/**
	 * The list that defiWhereId and getDefiListInBound search; parseDefis replaces it with a new
	 * list on every call.
	 */
	ArrayList<Defibrillator> defibrillators;
	DefibrillatorList dList = new DefibrillatorList();

	private static DefiParser uniqueInstance;
	/**
	 * Set to true only at the end of a parseAllDefis run that read every location without an
	 * exception, and never set back to false here.
	 */
	private boolean parsed = false;

	private DefiParser() {
		
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so every
	 * caller shares the list and the parsed flag.
	 */
	public static DefiParser getInstance() {
	      if (uniqueInstance == null) {
		         uniqueInstance = new DefiParser();
		      }
		      return uniqueInstance;
		   }

	/*
	Parse the defis2.xml in the app_docs folder of the files dir
	 */
	public DefibrillatorList parseDefis(Context context) {

		// Fixed path under getFilesDir; if the file is missing, FileInputStream throws
		// FileNotFoundException, an IOException, which the catch below handles.
		final String fileOpenParse = context.getFilesDir()+"/app_docs/defis2.xml";

		// Reset before the try, so a failed open leaves an empty list instead of the previous one,
		// and the wrapper never receives null.
		defibrillators = new ArrayList<Defibrillator>();

		File file = new File(fileOpenParse);

		Log.d(DEBUG, "fileOpenParse:"+file.getAbsolutePath());

		try{
			Log.d(DEBUG, "try");
		InputStream is = new FileInputStream(file);

		// parseAllDefis catches its own exceptions and returns whatever locations it read before
		// an error, so this call does not throw on bad XML.
		defibrillators = parseAllDefis(context, is);
		is.close();
			Log.d(DEBUG, "try2");

        } catch (IOException e) {
            Log.d(DEBUG, "catch");
            e.printStackTrace();
        }

        // A new wrapper on each call, so references returned earlier keep pointing at the old
        // list.
        dList = new DefibrillatorList();
        dList.setDefiList(defibrillators);



		return dList;
	}

	public DefibrillatorList getDefiList(Context context) {
		// Parses again whenever no full parse has finished yet, and also when the wrapper holds no
		// list.
		if(dList.getDefiList()==null ||!parsed){
			dList = parseDefis(context);

			Log.d(DEBUG, "size: "+dList.getDefiList().size());
		}

        return dList;
	}

	/**
	 * Linear scan that returns the first location with the matching id, or null if none matches;
	 * locations without an id attribute carry 0, so asking for 0 returns the first of those.
	 */
	public Defibrillator defiWhereId(int idDefi, Context context) {
		if(!parsed){
			// The return value is ignored; the scan below relies on parseDefis having replaced the
			// defibrillators field.
			parseDefis(context);
		}

		for (int i = 0; i < defibrillators.size(); i++) {
			Defibrillator temp = defibrillators.get(i);
			if(temp.getDefiId() == idDefi){
				return temp;
			}
		}
		return null;
	}

	/**
	 * Inclusive box test: the first point gives the lower limit for both latitude and longitude,
	 * the second the upper limit. With bounds (lat 50.0, lon 8.0) and (lat 51.0, lon 9.0), a
	 * location at 50.5/8.5 is returned, one at 51.2/8.5 is not, and one exactly at 51.0/9.0 is. If
	 * either lower value exceeds its upper value, the result is empty.
	 */
	public List<Defibrillator> getDefiListInBound(Context context, LatLng westNorthBound, LatLng eastSouthBound) {
		if(!parsed){
			parseDefis(context);
		}


		ArrayList<Defibrillator> results = new ArrayList<Defibrillator>();

        for (int i = 0; i < defibrillators.size(); i++) {
            Defibrillator temp = defibrillators.get(i);

            if (temp.getLongitude() >= westNorthBound.longitude && temp.getLongitude() <= eastSouthBound.longitude &&
					temp.getLatitude() >= westNorthBound.latitude && temp.getLatitude() <= eastSouthBound.latitude) {
                results.add(temp);
			}
		}

		return results;
	}

	/**
	 * Parses the defi list XML read from the given stream.
	 * @return the parsed defibrillators
	 */

	public ArrayList<Defibrillator> parseAllDefis(Context context,
			InputStream is) {

		// A default factory, so names are compared exactly as written in the file.
		DocumentBuilderFactory domFactory = DocumentBuilderFactory
				.newInstance();

		ArrayList<Defibrillator> defis = new ArrayList<Defibrillator>();

		Log.d(DEBUG, "parseAllDefis");

		try {
			Log.d(DEBUG, "parseAllDefis try");
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			org.xml.sax.InputSource inStream = new org.xml.sax.InputSource(is);
			Document dDoc = builder.parse(inStream);
			Element rootElement = dDoc.getDocumentElement();

			// Searches all descendants of the root in document order, not only its direct
			// children.
			NodeList LocationList = rootElement
					.getElementsByTagName(LOCATION);

			SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE, dd. MMMM",
					Locale.GERMAN);
			// Every field is reset at the start of each location, so values never carry over from
			// the previous one; a missing child leaves "" or 0.
			for (int i = 0; i < LocationList.getLength(); i++) {
				// Variable zuruecksetzen
				String name = "";
				String betreuer = "";
				String landkreis = "";
                String bundesland = "";
                String land = "";
				String vorwahl = "";
				String plz = "";
				String ort = "";
				String street = "";
				String nummer = "";
				String bat_wartungUntersuchung = "";
				String pac_wartungUntersuchung = "";
				String ansprechpartner ="";
				String logoUrl = "";
				String notrufnummer = "";
                String notrufnummer_anruf = "";
                String notrufsms = "";
                String polfax = "";
                String polsms = "";
                String polpraesidium = "";
				String url = "";
				double lon = 0.0;
				double lat = 0.0;
				int defiId = 0;

				Defibrillator defi = new Defibrillator();

				Node location = LocationList.item(i);
				NamedNodeMap locationAttributes = location.getAttributes();

				NodeList locationProperties = location.getChildNodes();

				// Id für die location(place)
				Node id_node = locationAttributes.getNamedItem(ID);

				// A missing or empty id gives 0; a non-numeric id throws NumberFormatException,
				// which the outer catch takes, ending the whole parse with the locations read so
				// far and parsed still false.
				if (id_node != null) {
					if (!id_node.getNodeValue().isEmpty()) {
						defiId = Integer.parseInt(id_node.getNodeValue());
					}else{
                        defiId = 0;
                    }
				}

				// Child nodes include whitespace text nodes named "#text", which match no tag and
				// fall through; if a tag appears twice, the later value wins.
				for (int j = 0; j < locationProperties.getLength(); j++) {
					Node anElement = locationProperties.item(j);
					anElement.getTextContent();

					if (anElement.getNodeName().equals(INFO)) {
						name = anElement.getTextContent();
					}
					if (anElement.getNodeName().equals(ANSPRECHPARTNER)) {
						ansprechpartner = anElement.getTextContent();
					}
					if (anElement.getNodeName().equals(LANDKREIS)) {
						landkreis = anElement.getTextContent();
					}
                    if (anElement.getNodeName().equals(BUNDESLAND)) {
                        bundesland = anElement.getTextContent();
                    }
					if (anElement.getNodeName().equals(LAND)) {
                        land = anElement.getTextContent();
					}
					if (anElement.getNodeName().equals(VORWAHL)) {
                        vorwahl = anElement.getTextContent();
					}
					if (anElement.getNodeName().equals(LAT)) {
						// An empty coordinate keeps 0.0; text such as "52.52" becomes 52.52, while
						// non-numeric text aborts the parse like a bad id.
						if(anElement.getTextContent()!=null && !anElement.getTextContent().isEmpty()){
							lat = Double.parseDouble(anElement.getTextContent());
						}
					}
					if (anElement.getNodeName().equals(LON)) {
						if(anElement.getTextContent()!=null && !anElement.getTextContent().isEmpty()) {
							lon = Double.parseDouble(anElement.getTextContent());
						}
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
					if (anElement.getNodeName().equals(HNR)) {
							nummer = anElement.getTextContent();
					}
					if (anElement.getNodeName().equals(WARTUNG_BAT)) {
						bat_wartungUntersuchung = anElement.getTextContent();
					}
					if (anElement.getNodeName().equals(WARTUNG_PAC)) {
						pac_wartungUntersuchung = anElement.getTextContent();
					}
					// Here "b" is a child element of the location, so it is the BETREUER value and
					// not the BIS attribute.
					if (anElement.getNodeName().equals(BETREUER)) {
						betreuer = anElement.getTextContent();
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
					if (anElement.getNodeName().equals(NOTRUF_NUMMER)) {
                        notrufnummer_anruf = anElement.getTextContent();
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
						if(defiId==3900) {
							Log.d(DEBUG, "g.y.s.e pol_praes:'" + polpraesidium + "'");
						}
					}
					// Each "z" child whose t, v and b attributes are all non-empty becomes one
					// JSON object; for example t="Montag" v="08:00" b="18:00" gives
					// {"wochentag":"Montag","von":"08:00","bis":"18:00"}. An entry missing any of
					// the three is dropped.
					if (anElement.getNodeName().equals(OEFFNUNGSZEITEN)) {
						NodeList oeffnungszeitenNodes = anElement.getChildNodes();

						JSONArray jsonArray = new JSONArray();
						for (int k = 0; k < oeffnungszeitenNodes.getLength(); k++) {
							Node oeInfo = oeffnungszeitenNodes.item(k);
							if (oeInfo.getNodeName().equals(OEZEIT)) {
								NamedNodeMap oeAttributes = oeInfo.getAttributes();
								String wtag="";
								Node wtag_node = oeAttributes.getNamedItem(WTAG);
								if (wtag_node != null) {
									wtag = wtag_node.getNodeValue();
								}
								String von="";
								Node von_node = oeAttributes.getNamedItem(VON);
								if (von_node != null) {
									von = von_node.getNodeValue();
								}
								String bis="";
								Node bis_node = oeAttributes.getNamedItem(BIS);
								if (bis_node != null) {
									bis = bis_node.getNodeValue();
								}

								if(!wtag.isEmpty() && !von.isEmpty() && !bis.isEmpty()){
									JSONObject temp = new JSONObject();
									temp.put("wochentag", wtag);
									temp.put("von", von);
									temp.put("bis", bis);
									jsonArray.put(temp);
									
								}
							}
						}
									
						// The setter is called only when at least one entry survived, so otherwise
						// the Defibrillator keeps its own default.
						if(jsonArray.length()>0){ 
							OeffnungszeitenList oeffnungszeitenList = new OeffnungszeitenList(jsonArray);
							defi.setOeffnungszeitenList(oeffnungszeitenList);
						}	
						
					}
                    // The key comes from the t attribute and the value from the element text, and
                    // both must be non-empty; a repeated key overwrites the earlier value in the
                    // HashMap.
                    if (anElement.getNodeName().equals(ZUSATZINFOS)) {
	                    NodeList zusatzinfoNodes = anElement.getChildNodes();

                        Map<String,String> infoMap = new HashMap<String,String>();

                        for (int k = 0; k < zusatzinfoNodes.getLength(); k++) {
                            Node zInfo = zusatzinfoNodes.item(k);
                            if (zInfo.getNodeName().equals(ZINFO)) {
                                NamedNodeMap zAttributes = zInfo.getAttributes();
                                Node zusatzinfo_key_node = zAttributes.getNamedItem(ZINFO_KEY);
                                String zusatzinfo_key="";
                                if (zusatzinfo_key_node != null) {
									zusatzinfo_key = zusatzinfo_key_node.getNodeValue();
                                }

								String zusatzinfo_val = zInfo.getTextContent();

                                if(zusatzinfo_val!=null && !zusatzinfo_val.isEmpty() && zusatzinfo_key!=null && !zusatzinfo_key.isEmpty()){
                                    infoMap.put(zusatzinfo_key,zusatzinfo_val);
                                }
                            }
                        }

                        if(infoMap.size()>0){
                            Zusatzinformationen zusatzinformationen = new Zusatzinformationen(infoMap);
                            defi.setZusatzinformationen(zusatzinformationen);
                        }

                    }
					// Each "h" child's text becomes {"telefonnummer": text}; empty entries are
					// skipped, and the list is set only if at least one remains.
					if (anElement.getNodeName().equals(HELFER_LIST)) {
						NodeList helferListNodes = anElement.getChildNodes();

						JSONArray jsonArray = new JSONArray();
						String helferTelefon = "";

						for (int k = 0; k < helferListNodes.getLength(); k++) {
							Node helferNode = helferListNodes.item(k);
							if (helferNode.getNodeName().equals(HELFER)) {

								helferTelefon = helferNode.getTextContent();

								if(helferTelefon!=null && !helferTelefon.isEmpty()){
									JSONObject temp = new JSONObject();
									temp.put("telefonnummer", helferTelefon);
									jsonArray.put(temp);
								}
							}
						}

						if(jsonArray.length()>0){
							HelferList helferList = new HelferList(jsonArray);
							defi.setHelferList(helferList);
						}
					}
				}

				// The plain fields are set after the child loop, so the order of children in the
				// file does not matter; the list-type fields were already set inside the loop.
				defi.setDefiId(defiId);
				defi.setAnsprechpartner(ansprechpartner);
				defi.setBetreuer(betreuer);
				defi.setLandkreis(landkreis);
				defi.setBundesland(bundesland);
				defi.setLand(land);
				defi.setVorwahl(vorwahl);
				defi.setName(name);
				defi.setPlz(plz);
				defi.setOrt(ort);
				defi.setStreet(street);
				defi.setHausnummer(nummer);
				defi.setBATWartung(bat_wartungUntersuchung);
				defi.setPACWartung(pac_wartungUntersuchung);
				defi.setLogoUrl(logoUrl);
				defi.setNotrufNummer(notrufnummer);
                defi.setNotrufNummerAnruf(notrufnummer_anruf);
                defi.setNotrufSMS(notrufsms);
                defi.setPolfaxNummer(polfax);
                defi.setPolfaxSMS(polsms);
                defi.setPolPraesidium(polpraesidium);
				defi.setUrl(url);
				defi.setLatitude(lat);
				defi.setLongitude(lon);

				if (DEBUGMODE) {
					Log.d(DEBUG, "defiLoader:"+defi.toString());
				}

				// Added only after every field is set, so a location that throws partway through
				// is never in the result.
				defis.add(defi); 

			}
			
			Log.d(DEBUG, "parseAllDefis try2");

			parsed = true;

		}catch (SAXParseException e) {
            Log.d(DEBUG, "parseAllDefis catch1");
        } catch (Exception e) {
            Log.d(DEBUG, "parseAllDefis catch2 e:"+e.getMessage());
			e.printStackTrace();
		}

		return defis;
	}



}
