package de.mitano.defiapp.otto.events

/**
 * Event that indicates that a view on the page has been clicked either short or long.
 *
 * @param id The id of the clicked view.
 * @param type the event type
 */
data class ViewEvent(val id: Int, val type: VIEWEVENTTYPE = VIEWEVENTTYPE.CLICKED) {
    /**
     * CLICKED is the type used when a ViewEvent is built without one.
     */
    enum class VIEWEVENTTYPE {
        CLICKED, LONGCLICKED
    }
}
