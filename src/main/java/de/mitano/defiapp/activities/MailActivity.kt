/*
 * Builds a chooser that lets the user pick an app to write mail with a preset recipient and
 * subject.
 */
package de.mitano.defiapp.activities

import android.content.Intent
import android.net.Uri

class MailActivity private constructor() {

    companion object {

        fun getMailIntentChooser(choosertitle: String, address: String, mailtitle: String): Intent {
            // A mailto URI with ACTION_VIEW limits the choices to apps that handle that scheme.
            return Intent.createChooser(Intent(Intent.ACTION_VIEW).setData(Uri.parse("mailto:$address"))
                    .putExtra(Intent.EXTRA_SUBJECT, mailtitle), choosertitle)
        }
    }
}
