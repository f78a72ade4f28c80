/*
 * Callback with a single onSent method that takes no arguments and returns nothing.
 */
package de.mitano.defiapp.dialogs;

public interface SMSDialogOnSentListener {
    void onSent();
}
