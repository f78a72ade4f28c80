/*
 * Reports a service result of a given type, with an optional id and message.
 */
package de.mitano.defiapp.otto.events

data class ServiceEvent(
        val type: SERVICEEVENTTYPE,
        val serviceID: Int = -1,
        val message: String = ""
) {
    enum class SERVICEEVENTTYPE { DEFI_LOADED_TORELOAD, DEFI_LOADED_SUCCESS, DEFI_LOADING_NOT_NEEDED, DEFI_LOADING_NOT_POSSIBLE, DEFI_LOADED_ERROR }
}
