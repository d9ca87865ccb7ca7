/*
 * Holds the activity, its layout nodes, the keystore service and a size, and hands each keystore
 * event to the static SettingsSecurityKeyActivity.onKeystoreEvent together with them. Every
 * reference is set once in the constructor and never reassigned. accept adds only the event, as
 * the last argument, so every event reaches the same views and the same activity.
 */
package com.elbetec.praxis_app.settings.activities;

import com.elbetec.praxis_app.utils.KeystoreService;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Lambda wrapper for SettingsSecurityKeyActivity::onKeystoreEvent, like
 * SettingsChangeMailAccountConsumer. The activity hands in the key text, the image and the info
 * text in that order; accept passes them on in the order onKeystoreEvent takes them.
 */
public final class KeystoreStateConsumer implements Consumer {

    /**
     * The activity that onKeystoreEvent works on; the consumer holds a strong reference to it for
     * as long as the consumer itself is reachable.
     */
    public final SettingsSecurityKeyActivity self;
    /**
     * The six layout nodes below are stored and passed on without change; this class never reads
     * or alters them itself.
     */
    public final LayoutNode newScanButtonLayout;
    public final LayoutNode manualInputKeystoreLayout;
    public final LayoutNode newKeyLayout;
    public final LayoutNode nochmalNachfragenButtonLayout;
    public final LayoutNode saveButtonLayout;
    public final LayoutNode emailButtonLayout;
    public final LabelView keyText;
    public final LayoutNode imageview;
    public final LabelView infoText2;
    /**
     * The keystore service whose event handling onKeystoreEvent carries out with the same instance
     * each time.
     */
    public final KeystoreService keystore;
    /**
     * Passed through unchanged; how it is used is decided entirely by onKeystoreEvent.
     */
    public final int size;

    /**
     * Stores each argument as given, with no null checks, so a null reference reaches
     * onKeystoreEvent as is.
     */
    public KeystoreStateConsumer(SettingsSecurityKeyActivity self,
                                 LayoutNode newScanButtonLayout,
                                 LayoutNode manualInputKeystoreLayout,
                                 LayoutNode newKeyLayout,
                                 LayoutNode nochmalNachfragenButtonLayout,
                                 LayoutNode saveButtonLayout,
                                 LayoutNode emailButtonLayout,
                                 LabelView keyText,
                                 LayoutNode imageview,
                                 LabelView infoText2,
                                 KeystoreService keystore,
                                 int size) {
        this.self = self;
        this.newScanButtonLayout = newScanButtonLayout;
        this.manualInputKeystoreLayout = manualInputKeystoreLayout;
        this.newKeyLayout = newKeyLayout;
        this.nochmalNachfragenButtonLayout = nochmalNachfragenButtonLayout;
        this.saveButtonLayout = saveButtonLayout;
        this.emailButtonLayout = emailButtonLayout;
        this.keyText = keyText;
        this.imageview = imageview;
        this.infoText2 = infoText2;
        this.keystore = keystore;
        this.size = size;
    }

    /**
     * The value must be a KeystoreService.Event.
     */
    @Override
    public final void accept(Object value) {
        // The cast happens when the call's arguments are evaluated, so a value that is not a
        // KeystoreService.Event throws ClassCastException and onKeystoreEvent is not called.
        SettingsSecurityKeyActivity.onKeystoreEvent(self,
                newScanButtonLayout,
                manualInputKeystoreLayout,
                newKeyLayout,
                nochmalNachfragenButtonLayout,
                saveButtonLayout,
                emailButtonLayout,
                infoText2,
                imageview,
                keyText,
                keystore,
                size,
                (KeystoreService.Event) value);
    }
}
