package de.mitano.defiapp.controller;

import android.content.Context;

import de.mitano.defiapp.model.defibrillator.Defibrillator;
import de.mitano.defiapp.model.feiertage.Feiertag;

import java.util.ArrayList;

public class FeiertagController {

	private static final String TAG = "FeiertagController";
	private static FeiertagController uniqueInstance;
	private Context context;
	private ArrayList<Feiertag> feiertage;
	
	/*
	 * implements a Singleton Pattern
	 */
	public static FeiertagController getInstance(Context c) {
		if (FeiertagController.uniqueInstance == null) {
			FeiertagController.uniqueInstance = new FeiertagController(c);
		} else {
			FeiertagController.uniqueInstance.setContext(c);
		}
		return uniqueInstance;
	}

	private FeiertagController(Context context) {
		this.context = context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	/*
	 * Bulk load feiertage from API
	 */
	public void loadFeiertageFromApi() {

		FeiertagLoader fl = new FeiertagLoader(this.context);
		fl.loadFeiertage(false);
		fl.setSyncActiveView(new FeiertagLoader.SyncAdapter() {
			
		    @Override
		    public void syncFollowUpEnd(Object data) {
		    	parseFeiertage();
		    }
		    
			@Override
			public void fail(Object data) {
				parseFeiertage();
			}

		});

	}
	
	/*
	 * Parse the local feiertag XML file, if it exists
	 */
	public void parseFeiertage() {
		String localXML = this.context.getFilesDir() + "/app_docs/feiertag.xml";
		boolean exists = FileManager.fileExistance(localXML);
		
    	if (exists) {
    		FeiertagParser fp = new FeiertagParser();
			this.feiertage = fp.parseFeiertage(this.context);
			if (this.feiertage != null) {
				for(int i = 0; i < this.feiertage.size(); i++) {
					Feiertag f = this.feiertage.get(i);
					f.printLog();
				}
			} 
		}
	}
	
	
	/*
	 * isTodayFeiertagForDefi
	 * search for important public holidays of today for specific defibrillator
	 * 
	 * @param defi 	defi to search
	 * @return boolean 	important public holidays for this bundesland can be found for this day for this defi 
	 */
	public boolean isTodayFeiertagForDefi(Defibrillator defi) {
		
		// lazy loading
		if (this.feiertage == null) {
			this.feiertage = new ArrayList<Feiertag>();
			this.parseFeiertage();
			if (this.feiertage == null) {
				this.feiertage = new ArrayList<Feiertag>();
			}
		}
		
		// check all given public holidays if they affect defi in questions
		for(int i = 0; i < this.feiertage.size(); i++) {

			Feiertag f = this.feiertage.get(i);
			
			// normal public holidays
			if (f.getType() == 1) {
				if (defi.getOeffnungszeitList().size() > 0 && defi.getBundesland().equals(f.getBundesland())) {
					return true;
				}

			// school holidays
			} else if (f.getType() == 2) {
				if (defi.getName().toLowerCase().contains("schule") && defi.getBundesland().equals(f.getBundesland()) && defi.getOeffnungszeitList().size() > 0) {
					return true;
				}

			}
		}
		
		return false;
	}

	
	
}
