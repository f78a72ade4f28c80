package de.mitano.defiapp.otto

import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

import de.mitano.defiapp.otto.bus.AnyToUIThreadEventBus

/**
 * Each constant wraps its own Bus, so subscribers only receive events posted on the constant they
 * registered with.
 */
enum class EventBus(private val eventBus: Bus) {
    /**
     * Event Bus der immer im UI Thread retourniert
     */
    UI(Bus(ThreadEnforcer.MAIN)),
    /**
     * Event Bus der in Thread publishen kann und wobei der Subscriber zum publishenden Thread passen muss
     */
    ANY(Bus(ThreadEnforcer.ANY)),
    /**
     * Event Bus der in Thread publishen kann und wobei der Subscriber im UI Thread ausgeführt wird (Marshalling)
     */
    ANYTOUI(AnyToUIThreadEventBus());

    /**
     * On UI, Otto's MAIN enforcer throws when post is called off the main thread.
     */
    fun post(o: Any) {
        eventBus.post(o)
    }

    fun register(o: Any) {
        eventBus.register(o)
    }

    fun unregister(o: Any) {
        eventBus.unregister(o)
    }

    override fun toString(): String {
        return eventBus.toString()
    }

}
