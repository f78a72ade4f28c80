/*
 * Asks to show or hide marker info data; show defaults to true.
 */
package de.mitano.defiapp.otto.events

import de.mitano.defiapp.model.MarkerInfoData

data class ShowInfoDataEvent(
        val data: MarkerInfoData?,
        val show: Boolean = true
)
