package de.mitano.defiapp.otto.events

import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.enums.SnackbarType

/**
 * Indicates that a SnackBar-notification should be shown.
 *
 * @param message           The message to be shown in the SnackBar
 * @param duration          The display-duration of the SnackBar
 * @param type              The SnackBar type (single or multi line)
 * @param enableSwipeToDismiss specifies, if the snackbar can be dismissed by swiping.
 */
data class SnackBarEvent(
        val message: String = "",
        val duration: Snackbar.SnackbarDuration = Snackbar.SnackbarDuration.LENGTH_SHORT,
        val type: SnackbarType = SnackbarType.SINGLE_LINE,
        val enableSwipeToDismiss: Boolean = true
)
