/*
 * No-argument factory function that returns a new MarkerInfoViewPresenter on each call.
 */
package de.mitano.defiapp.activities

import de.mitano.defiapp.presenter.MarkerInfoViewPresenter

internal object MarkerInfoViewPresenterFactory : () -> MarkerInfoViewPresenter {
    override fun invoke() = MarkerInfoViewPresenter()
}
