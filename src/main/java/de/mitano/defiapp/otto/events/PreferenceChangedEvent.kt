/*
 * Carries a changed preference's key and its new value, both nullable.
 */
package de.mitano.defiapp.otto.events

data class PreferenceChangedEvent(val prefKey: String?, val newValue: Any?)
