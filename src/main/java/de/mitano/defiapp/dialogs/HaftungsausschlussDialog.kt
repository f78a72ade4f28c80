/*
 * Returns a MaterialDialog builder that is not yet shown, with accept and no_accept buttons, or
 * null without a context. It also exposes a preference key constant for other code.
 */
package de.mitano.defiapp.dialogs

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog

import de.mitano.defiapp.R
import de.mitano.defiapp.controller.HelperLib

/** Klasse für dialog mit dem Haftungsausschluss
 * Klasse füllt string ein
 * **/
class HaftungsausschlussDialog private constructor() {
    companion object {
        val PREFERENCE_KEY_DISCLAIMER_ACCEPTED = "defiapp.disclaimer.accepted"

        fun getHaftungsauschussDialog(ctx: Context?): MaterialDialog.Builder? {
            return if (ctx == null) {
                null
            } else MaterialDialog.Builder(ctx)
                    .content(HelperLib.stringValue(R.string.haftungsausschluss_text))
                    .title(R.string.haftungsausschluss)
                    .positiveText(R.string.accept)
                    .negativeText(R.string.no_accept)
        }
    }
}
