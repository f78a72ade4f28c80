/*
 * No-argument factory function that returns a new DefiFullImageViewPresenter on each call.
 */
package de.mitano.defiapp.activities

import de.mitano.defiapp.presenter.DefiFullImageViewPresenter

internal object FullImageViewPresenterFactory : () -> DefiFullImageViewPresenter {
    override fun invoke() = DefiFullImageViewPresenter()
}
