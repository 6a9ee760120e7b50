// Stand-in for the IntelliJ platform class com.intellij.javadoc.JavadocGenerationManager.
package com.intellij.javadoc;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the project's Javadoc configuration; the host stores it with the project's state.
 */
@State(name = "JavadocGenerationManager")
public class JavadocGenerationManager implements PersistentStateComponent<JavadocConfiguration> {
    @NotNull
    private JavadocConfiguration configuration = new JavadocConfiguration();

    public static JavadocGenerationManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, JavadocGenerationManager.class);
    }

    @NotNull
    public JavadocConfiguration getConfiguration() {
        return configuration;
    }

    @NotNull
    @Override
    public JavadocConfiguration getState() {
        return configuration;
    }

    @Override
    public void loadState(@NotNull JavadocConfiguration state) {
        configuration = state;
    }
}
