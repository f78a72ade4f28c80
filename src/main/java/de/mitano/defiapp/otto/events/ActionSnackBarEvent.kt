/*
 * Wraps a SnackBarEvent with an action label, colour and a handler that receives the Snackbar.
 */
package de.mitano.defiapp.otto.events

import android.graphics.Color

import com.nispok.snackbar.Snackbar

data class ActionSnackBarEvent(
        val normalEvent: SnackBarEvent,
        val actionMessage: String = "",
        val actionColor: Int = Color.RED,
        val actionEvent: ((Snackbar) -> Unit) = { }
)
