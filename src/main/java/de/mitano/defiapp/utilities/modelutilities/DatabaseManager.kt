/*
 * Private constructor with only companion functions: called on the class, never instantiated.
 */
package de.mitano.defiapp.utilities.modelutilities

import de.mitano.defiapp.model.defibrillator.Defibrillator

class DatabaseManager private constructor() {
	companion object {
		fun clearAll() {
		
		}
		
		fun addData(defibrillatoren: List<Defibrillator>?) = run {
		
		}
	}
}
