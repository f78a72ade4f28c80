/*
 * Returns a LicensesDialog builder, not a shown dialog, whose notices come from the raw licenses
 * resource, with the library's own license included and an open source title.
 */
package de.mitano.defiapp.dialogs

import android.content.Context

import de.psdev.licensesdialog.LicensesDialog
import de.mitano.defiapp.R

/** Klasse für dialog mit dem Lizenzinfo
 * **/
class LicenseDialog private constructor() {
    companion object {
        val LICENSE_FILE_ID = R.raw.licenses

        fun getLicensesDialog(ctx: Context?): LicensesDialog.Builder? {
            return LicensesDialog.Builder(ctx)
                    .setNotices(LICENSE_FILE_ID)
                    .setIncludeOwnLicense(true)
                    .setTitle(R.string.open_source_title)
        }
    }
}
