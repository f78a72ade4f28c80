/*
 * Action0 that posts LoadingEvent(false), tagged as startFax unsubscribed, so a cancelled stream
 * also clears the loading state.
 */
package de.mitano.defiapp.activities

import de.mitano.defiapp.otto.EventBus
import de.mitano.defiapp.otto.events.LoadingEvent
import rx.functions.Action0

internal object StartFaxUnsubscribedAction : Action0 {
    override fun call() {
        EventBus.ANYTOUI.post(LoadingEvent(false, MainActivity.TAG + ".startFax() was unsubscribed"))
    }
}
