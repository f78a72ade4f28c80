/*
 * Returns a MaterialDialog builder that is not yet shown, with a title, content and two buttons,
 * or null when no context is given; no button handlers are set here.
 */
package de.mitano.defiapp.dialogs

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog

import de.mitano.defiapp.R

/**  Klasse für dialog, der vor der Navigation das Senden einer SMS anbietet
 * **/
class FaxDialog private constructor() {
    companion object {
        fun getFaxDialog(ctx: Context?): MaterialDialog.Builder? {
            // Callers get null, not an exception, for a missing context.
            return if (ctx == null) {
                null
            } else MaterialDialog.Builder(ctx)
                    .content(R.string.send_sms_before_navi)
                    .title(R.string.send_sms)
                    .negativeText(R.string.directly_to_navigation)
                    .positiveText(R.string.ok)
        }
    }
}
