/*
 * Empty SMSDialogOnSentListener whose onSent does nothing, so subclasses can override it.
 */
package de.mitano.defiapp.dialogs;

/**
 * Adapterklasse für Sendevorgang
 */
public class SMSDialogOnSentAdapter implements SMSDialogOnSentListener {
    @Override
    public void onSent() {

    }
}
