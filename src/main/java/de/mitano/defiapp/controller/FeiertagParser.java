/*
 * Reads the holiday XML stored under the app's files directory into Feiertag objects and keeps
 * only those whose date range contains the current moment. parseFeiertage opens the file and hands
 * the stream to parseAllFeiertage. parseAllFeiertage parses it with DOM after trying to switch off
 * external entity resolution, then reads each fe element's bl, v, b and t attributes, with its
 * text as the name. A missing file gives an empty list, while a parse error gives null.
 * validateXMLSchema separately checks an XML file against an XSD file.
 */
package de.mitano.defiapp.controller;

import android.content.Context;
import android.util.Log;

import de.mitano.defiapp.model.feiertage.Feiertag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FeiertagParser {

	static final String DEBUG = "FeiertagParser";
	static final String FEIERTAGE = "feiertage";
	static final String FEIERTAG = "fe";
	static final String BL = "bl";
	static final String VON = "v";
	static final String BIS = "b";
	static final String TYPE = "t";
	/**
	 * Holds the list from the most recent parseFeiertage call.
	 */
	ArrayList<Feiertag> feiertage;
	private static final boolean DEBUGMODE = true;
	
	 public ArrayList<Feiertag> parseFeiertage(Context context) {

	        // use getFilesDir() to read file
			String fileName = context.getFilesDir() + "/app_docs/feiertag.xml";
       				
			// create new feiertag list
			this.feiertage =  new ArrayList<Feiertag>();

	        
	        File file = new File(fileName);
	        Log.d(FeiertagParser.DEBUG,"fileOpenParse:" + file.getAbsolutePath());

	        // open file
	        try {
	            // If the file is missing, this constructor throws, and the empty list set above is
	            // returned. Once the stream is open, parseAllFeiertage catches its own errors, so
	            // close is reached.
	            InputStream in = new FileInputStream(file);
	            this.feiertage =  parseAllFeiertage(context,in);
	            in.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        
	        return this.feiertage;
	 }
	 
	 
	/*
	 * validate an XML file against an XSD file
	 */
	public static boolean validateXMLSchema(String xsdPath, String xmlPath){
        // Returns true only when validation finishes without an exception; a missing file, an
        // unreadable schema and an invalid document all give false.
        boolean ret = false;
        
        try {
            SchemaFactory factory =
                SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = factory.newSchema(new File(xsdPath));
            Validator validator = schema.newValidator();
            validator.validate(new StreamSource(new File(xmlPath)));
            ret = true;
        } catch (Exception e) {
        }

        return ret;
	}
	
	public ArrayList<Feiertag> parseAllFeiertage(Context con,InputStream in) {
		
	
		      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		      // do not resolve external entities
		      try {
		          // If the parser rejects either feature, the exception is ignored and parsing
		          // continues with the parser's defaults.
		          factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		          factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		      } catch (ParserConfigurationException e) {
		          // feature not supported by this parser
		      }
	
 		      
			ArrayList<Feiertag> feiertage = new ArrayList<Feiertag>();
			
	        try {
		        	// parse xml
		            DocumentBuilder builder = factory.newDocumentBuilder();
		               
		            InputSource is = new InputSource(in);
		            Document dom = builder.parse(is);
		
		            Element root = dom.getDocumentElement();
		            
		            // Matches fe elements at any depth below the root, not only direct children.
		            NodeList items = root.getElementsByTagName(FeiertagParser.FEIERTAG);
		            
		            for (int i=0;i<items.getLength();i++){
		            	
		            	String bl = "";
		            	String von = "";
		            	String bis = "";
		            	int type = 0;
		            	
		            	Feiertag f = new Feiertag();
		            	Node item = items.item(i);
		            	NamedNodeMap attributes = item.getAttributes();
		            	NodeList properties = item.getChildNodes();
		            	String name = item.getTextContent();
		            	
		            	Node l = attributes.getNamedItem(FeiertagParser.BL);
		            	if (l != null) bl = l.getNodeValue();
		            	
		            	l = attributes.getNamedItem(FeiertagParser.VON);
		            	if (l != null) von = l.getNodeValue();
		            	
		            	l = attributes.getNamedItem(FeiertagParser.BIS);
		            	if (l != null) bis = l.getNodeValue();
		            	
		            	l = attributes.getNamedItem(FeiertagParser.TYPE);
		            	// The 1 to 9 digit check keeps parseInt within range: the largest match,
		            	// 999999999, is below Integer.MAX_VALUE, 2147483647. A missing or
		            	// non-numeric t, such as "12a", leaves type at 0.
		            	if (l != null && l.getNodeValue().matches("\\d{1,9}")) type = Integer.parseInt(l.getNodeValue());
		            	
		            	
		            	f.setName(name);
		            	f.setVonData(HelperLib.stringToDate(von, "yyyy-MM-dd"));
		            	f.setBisData(HelperLib.stringToDate(bis, "yyyy-MM-dd"));
		            	f.setBundesland(bl);
		            	f.setType(type);
		            	
		            	// keep only holidays covering today (an entry with a bad date is skipped, one with a bad type counts as none)
		            	Date today = new Date();
		            	// An entry is kept when the current instant is neither before the v date
		            	// nor after the b date, so both boundary instants count as inside.
		            	if (f.getVonData() != null && f.getBisData() != null && !today.before(f.getVonData()) && !today.after(f.getBisData())) {
		            		feiertage.add(f);
							f.printLog();
		            	}
		            	
		            }
	        } catch (Exception e) {
	        	// Any parse failure discards the entries gathered so far and returns null, which
	        	// callers have to handle separately from an empty list.
	        	feiertage = null;
	        }
	               
	        return feiertage;
	}

}
