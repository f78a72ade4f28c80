/*
 * Returns a MaterialDialog builder that is not yet shown, or null without a context. isGehoerlos
 * picks which pair of strings labels the buttons, and hasHelfer decides whether a positive button
 * is added.
 */
package de.mitano.defiapp.dialogs

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog

import de.mitano.defiapp.R

/** Klasse für dialog mit dem Notruf, falls Helfer NICHT anwesend ist
 *  oder Notruf, falls Helfer anwesend ist
 * Klasse füllt string ein
 * **/
class SOSDialog private constructor() {
    companion object {
        fun getSOSDialog(ctx: Context?, hasHelfer: Boolean, isGehoerlos: Boolean): MaterialDialog.Builder? {
            if (ctx == null) {
                return null
            }

            // Both values are assigned exactly once in the branches below, which lets them stay
            // val without initializers.
            val notrufString: String
            val notrufHelferString: String
            if (!isGehoerlos) {
                notrufString = ctx.getString(R.string.sos_notruf)
                notrufHelferString = ctx.getString(R.string.sos_notruf_helfer)
            } else {
                notrufString = ctx.getString(R.string.sos_notfax)
                notrufHelferString = ctx.getString(R.string.sos_notfax_helfer)
            }

            // Example: hasHelfer true with isGehoerlos false gives negative sos_notruf, positive
            // sos_notruf_helfer and neutral sos_defi_karte; with hasHelfer false only negative and
            // neutral remain.
            return if (hasHelfer) {
                MaterialDialog.Builder(ctx)
                        .content(R.string.care_call_will_start_directly)
                        .title(R.string.sos_headline)
                        .negativeText(notrufString)
                        .positiveText(notrufHelferString)
                        .neutralText(R.string.sos_defi_karte)
            } else {
                MaterialDialog.Builder(ctx)
                        .content(R.string.care_call_will_start_directly)
                        .title(R.string.sos_headline)
                        .negativeText(notrufString)
                        .neutralText(R.string.sos_defi_karte)
            }
        }
    }
}
