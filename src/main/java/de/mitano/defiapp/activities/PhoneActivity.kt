package de.mitano.defiapp.activities

import android.content.Intent
import android.net.Uri

/**
 * Business Logik
 * Diese Klasse definiert Intents für Aktualitäten mit dem Telefon aus der App.
 */
class PhoneActivity private constructor(){

    companion object {

        /**
         * Erstellt einen Intent mit dem Auftrag, eine bestimmte Nummer anzurufen
         *
         * @param number Telefonnummer, die angerufen werden soll
         * @return Der erstellte Intent
         */
        fun getCallIntent(number: String) : Intent {
            // ACTION_CALL places the call directly instead of opening the dialer, so starting it
            // needs the CALL_PHONE permission.
            return Intent(Intent.ACTION_CALL)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(Uri.parse("tel:" + number))
        }

    }

}
