package de.mitano.defiapp.activities

import android.content.Intent
import android.provider.Settings

/**
 * Business Logik
 * Hier werden Intents definiert, welche Einstellungen des Geräts verändern.
 */
class SettingsActivity private constructor() {

    companion object {

        /**
         * Erstellt einen Intent, der GPS-Einstellungen des Geräts anzeigt.
         *
         * @return Der erstellte Intent
         */
        fun getGPSSettingsIntent() : Intent {
            // Only shows the system location screen; the user must switch GPS there.
            return Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        }

    }

}
