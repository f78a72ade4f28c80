/*
 * Otto bus that always delivers posted events on the main thread by re-posting calls from other
 * threads through a main-looper Handler.
 */
package de.mitano.defiapp.otto.bus

import android.os.Handler
import android.os.Looper

import com.squareup.otto.Bus

class AnyToUIThreadEventBus : Bus() {
    private val mainThreadHandler = Handler(Looper.getMainLooper())
    override fun post(event: Any) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event)
        } else {
            // Re-enters post on the main thread, where the first branch then delivers.
            mainThreadHandler.post({ this.post(event) })
        }
    }
}
