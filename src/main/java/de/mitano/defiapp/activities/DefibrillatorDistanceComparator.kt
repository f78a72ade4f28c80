/*
 * Compares defibrillators by distance from one fixed location, as an RxJava Func2 comparator.
 */
package de.mitano.defiapp.activities

import android.location.Location
import de.mitano.defiapp.model.defibrillator.Defibrillator
import rx.functions.Func2

internal class DefibrillatorDistanceComparator(private val currentLoc: Location) : Func2<Defibrillator, Defibrillator, Int> {
    override fun call(defiA: Defibrillator, defiB: Defibrillator): Int {
        // The nearer one sorts first: 120 m versus 300 m gives a negative result.
        return kotlin.comparisons.compareValues(currentLoc.distanceTo(defiA.location), currentLoc.distanceTo(defiB.location))
    }
}
