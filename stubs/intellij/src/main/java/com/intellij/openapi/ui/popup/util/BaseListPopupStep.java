// Stand-in for the IntelliJ platform class com.intellij.openapi.ui.popup.util.BaseListPopupStep.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A list step over given values and icons. Its text is toString of the value, and choosing
 * finishes the popup.
 */
public class BaseListPopupStep<T> implements ListPopupStep<T> {
    private String myTitle;
    private List<T> myValues = new ArrayList<>();
    private List<Icon> myIcons = new ArrayList<>();

    public BaseListPopupStep(@Nullable String title, T[] values) {
        this(title, Arrays.asList(values), new ArrayList<>());
    }

    public BaseListPopupStep(@Nullable String title, @NotNull List<? extends T> values) {
        this(title, values, new ArrayList<>());
    }

    public BaseListPopupStep(@Nullable String title, T[] values, Icon[] icons) {
        this(title, Arrays.asList(values), Arrays.asList(icons));
    }

    public BaseListPopupStep(@Nullable String title, @NotNull List<? extends T> values, Icon sameIcon) {
        this(title, values, Collections.nCopies(values.size(), sameIcon));
    }

    public BaseListPopupStep(@Nullable String title, @NotNull List<? extends T> values, List<Icon> icons) {
        myTitle = title;
        myValues = new ArrayList<>(values);
        myIcons = icons;
    }

    public BaseListPopupStep() {
    }

    @Nullable
    @Override
    public String getTitle() {
        return myTitle;
    }

    @NotNull
    @Override
    public List<T> getValues() {
        return myValues;
    }

    @Nullable
    @Override
    public Icon getIconFor(T value) {
        int index = myValues.indexOf(value);
        return index >= 0 && index < myIcons.size() ? myIcons.get(index) : null;
    }

    @NotNull
    @Override
    public String getTextFor(T value) {
        // String.valueOf gives the text null for a null value, where the platform's
        // value.toString() throws.
        return String.valueOf(value);
    }

    /**
     * The platform class also has hooks such as isSelectable, hasSubstep and canceled, which this
     * stub lacks.
     */
    @Nullable
    @Override
    public PopupStep onChosen(T selectedValue, boolean finalChoice) {
        return FINAL_CHOICE;
    }
}
