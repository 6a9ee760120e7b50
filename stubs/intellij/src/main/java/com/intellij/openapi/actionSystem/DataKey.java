// Stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.DataKey.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A typed data id. create returns the same key for the same name.
 */
public final class DataKey<T> {
    private static final Map<String, DataKey<?>> ourKeys = new ConcurrentHashMap<>();
    private final String myName;

    private DataKey(@NotNull String name) {
        myName = name;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public static <T> DataKey<T> create(@NotNull @NonNls String name) {
        return (DataKey<T>) ourKeys.computeIfAbsent(name, DataKey::new);
    }

    @NotNull
    public String getName() {
        return myName;
    }

    public boolean is(@Nullable String dataId) {
        return myName.equals(dataId);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public T getData(@NotNull DataContext dataContext) {
        return (T) dataContext.getData(myName);
    }
}
