/*
 * Returns a MaterialDialog builder that is not yet shown, or null without a context. It has three
 * buttons, and its title and neutral text switch on startNavAfter.
 */
package de.mitano.defiapp.dialogs

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog

import de.mitano.defiapp.R

class CallDialog private constructor() {
    companion object {
        fun getCallDialog(ctx: Context?, startNavAfter: Boolean): MaterialDialog.Builder? {
            return if (ctx == null) {
                null
            } else MaterialDialog.Builder(ctx)
                    .content(R.string.care_call_will_start_directly)
                    .title(if (!startNavAfter) R.string.do_call else R.string.start_call_before_navi)
                    .negativeText(R.string.yes_with_active_speaker)
                    .positiveText(R.string.ok)
                    .neutralText(if (!startNavAfter) R.string.cancel else R.string.directly_to_navigation)
        }
    }
}
