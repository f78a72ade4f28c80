/*
 * Keeps a defibrillator only if its notrufNummer or its notrufSMS is neither null nor empty.
 */
package de.mitano.defiapp.activities

import de.mitano.defiapp.model.defibrillator.Defibrillator

internal object NotfaxFilter : (Defibrillator) -> Boolean {
    override fun invoke(defi: Defibrillator): Boolean {
        return defi.notrufNummer != null && "" != defi.notrufNummer || defi.notrufSMS != null && "" != defi.notrufSMS
    }
}
