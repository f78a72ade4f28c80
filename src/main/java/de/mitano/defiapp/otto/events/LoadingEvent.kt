package de.mitano.defiapp.otto.events

/**
 * Zeigt oder versteckt die Ladeanzeige.
 * Über den identifier können mehrere gleichzeitig laufende Aufgaben
 * innerhalb einer Activity-Instanz unterschieden werden.
 */
data class LoadingEvent(val showLoading: Boolean, val identifier:String="noIdentifierSpecified")
