/*
 * Snackbar callback that does nothing, for when an action needs no effect.
 */
package de.mitano.defiapp.activities

import com.nispok.snackbar.Snackbar

internal object NoOpSnackbarCallback : (Snackbar) -> Unit {
    override fun invoke(snackbar: Snackbar) {
        //no op
    }
}
