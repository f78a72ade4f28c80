package de.mitano.defiapp.activities

import android.content.Intent
import android.net.Uri

/**
 * Business Logik
 * Diese Klasse definiert Intents für Aktionen im Internetbrowser
 */
class WebActivity private constructor(){

    companion object {

        /**
         * Erstellt einen Intent, der einen Internetbrowser, mit einer bestimmten Adresse,
         * im Internet öffnet.
         *
         * @param address Internetadresse, die geöffnet werden soll
         * @return Der erstellte Intent
         */
        fun getIntent(address: String) : Intent {
            return Intent(Intent.ACTION_VIEW).setData(Uri.parse(address))
        }

    }

}
