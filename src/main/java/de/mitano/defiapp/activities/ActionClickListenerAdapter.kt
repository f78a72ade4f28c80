/*
 * Wraps a Kotlin lambda as a Snackbar ActionClickListener, forwarding each clicked snackbar to
 * that lambda.
 */
package de.mitano.defiapp.activities

import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.listeners.ActionClickListener

internal class ActionClickListenerAdapter(private val function: (Snackbar) -> Unit) : ActionClickListener {

    override fun onActionClicked(snackbar: Snackbar) {
        function.invoke(snackbar)

    }
}
