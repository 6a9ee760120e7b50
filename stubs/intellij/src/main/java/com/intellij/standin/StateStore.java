// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the state of @State components as JSON files in one folder. Gson reads and writes the
 * fields, so state without bean accessors is kept too (the core's XmlSerializer cannot run with
 * the served jdom, HOST.md A.2 row 17).
 */
final class StateStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    @NotNull
    private final File folder;
    private final List<PersistentStateComponent<Object>> components = new ArrayList<>();

    StateStore(@NotNull File folder) {
        this.folder = folder;
    }

    /**
     * Remembers a @State component and calls its loadState with the saved state, if there is one.
     */
    @SuppressWarnings("unchecked")
    void load(@NotNull Object component) throws ReflectiveOperationException {
        PersistentStateComponent<Object> stateComponent = (PersistentStateComponent<Object>) component;
        components.add(stateComponent);
        File file = fileOf(stateComponent);
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                stateComponent.loadState(GSON.fromJson(reader, component.getClass().getMethod("getState").getReturnType()));
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Writes the current getState() of every remembered component.
     */
    void saveAll() {
        for (PersistentStateComponent<Object> component : components) {
            Object state = component.getState();
            if (state != null) {
                File file = fileOf(component);
                try {
                    Files.createDirectories(folder.toPath());
                    Files.write(file.toPath(), GSON.toJson(state).getBytes(StandardCharsets.UTF_8));
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    /**
     * The storage's file name with its macro folder dropped and .json for .xml
     * ("$APP_CONFIG$/sketchlink2.xml" is sketchlink2.json), else the state's name.
     */
    @NotNull
    private File fileOf(@NotNull Object component) {
        State state = component.getClass().getAnnotation(State.class);
        Storage[] storages = state.storages();
        String name = storages.length > 0 && !storages[0].file().isEmpty()
                ? storages[0].file().replaceAll("^\\$[A-Z_]+\\$/", "").replaceAll("\\.xml$", "")
                : state.name();
        return new File(folder, name + ".json");
    }
}
