// Stand-in for the IntelliJ platform class com.intellij.ui.components.JBList.
package com.intellij.ui.components;

import java.util.Collection;
import java.util.Vector;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

/**
 * A JList over a collection.
 */
public class JBList<E> extends JList<E> {
    public JBList(@NotNull Collection<? extends E> items) {
        super(new Vector<E>(items));
    }
}
