package plg;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project-level settings, saved with the project. They start from the defaults and can be loaded
 * from or saved as the application-wide defaults of slApplicationState.
 */
@State(name = "slCurrentProjectSettings", storages = {@Storage(id = "default", file = "sketchlink.xml")})
public class slCurrentProjectSettings extends SketchlinkState implements PersistentStateComponent<SketchlinkState> {

    // Run-time flag only; a saved value would show "connected" after a restart.
    private transient boolean connected;

    @NotNull
    public static slCurrentProjectSettings getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, slCurrentProjectSettings.class);
    }

    // Returns the live object, like slApplicationState.
    @Nullable
    @Override
    public SketchlinkState getState() {
        return this;
    }

    @Override
    public void loadState(SketchlinkState state) {
        XmlSerializerUtil.copyBean(state, this);
    }

    @Transient
    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Copies the application defaults, colours included, into this project's settings.
     *
     * @return false when there is no application state to copy from
     */
    public boolean loadApplicationDefaults() {
        slApplicationState applicationState = slApplicationState.getInstance();
        SketchlinkState defaults = applicationState != null ? applicationState.getState() : null;
        if (defaults == null) {
            return false;
        }
        copyFrom(defaults);
        return true;
    }

    /**
     * Writes into the live application state, colours included.
     */
    public void saveAsApplicationDefault() {
        slApplicationState.getInstance().getState().copyFrom(this);
    }
}
