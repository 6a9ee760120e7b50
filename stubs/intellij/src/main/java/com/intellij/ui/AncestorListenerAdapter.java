// Stand-in for the IntelliJ platform class com.intellij.ui.AncestorListenerAdapter.
package com.intellij.ui;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * An AncestorListener with empty bodies.
 */
public abstract class AncestorListenerAdapter implements AncestorListener {
    @Override
    public void ancestorAdded(AncestorEvent event) {
    }

    @Override
    public void ancestorRemoved(AncestorEvent event) {
    }

    @Override
    public void ancestorMoved(AncestorEvent event) {
    }
}
