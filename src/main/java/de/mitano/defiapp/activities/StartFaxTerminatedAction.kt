/*
 * Action0 that posts LoadingEvent(false), tagged as startFax terminated, clearing the loading
 * state when that stream ends.
 */
package de.mitano.defiapp.activities

import de.mitano.defiapp.otto.EventBus
import de.mitano.defiapp.otto.events.LoadingEvent
import rx.functions.Action0

internal object StartFaxTerminatedAction : Action0 {
    override fun call() {
        EventBus.ANYTOUI.post(LoadingEvent(false, MainActivity.TAG + ".startFax() terminated"))
    }
}
