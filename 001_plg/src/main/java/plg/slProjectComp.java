package plg;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Transient;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.SketchlinkManager;
import plg.ui.overlay.CodeHighlighter;
import plg.ui.preview.PreviewManager;
import plg.websocket.slWebsocketManager;

/**
 * Project component that owns the per-project preview, highlighter and guarded-block managers and
 * also serves as the settings page. The form exists only while the settings page is open.
 */
public class slProjectComp implements ProjectComponent, Configurable {

    // set up component name
    public static final String COMPONENT_NAME = "com.sketchlink.idea.slProjectComp";
    // project settings
    private final Project project;
    // the PreviewManager of the current project
    private PreviewManager previewManager;
    // the CodeHighlightManager for the current project
    private CodeHighlighter myCodeHighlighter;
    // the guarded code blocks manager
    private slCodeBlockGuard myGuardedBlocks;

    // the current state of the plugin settings
    private slCurrentProjectSettings currentState;

    // -------------------------------------------------------------------------
    // SETTINGS CONFIGURABLE
    // -------------------------------------------------------------------------
    // the UI form of the settings
    private SLConfigForm form;

    // -------------------------------------------------------------------------
    // METHODS
    // -------------------------------------------------------------------------
    public slProjectComp(Project project) {

        // set up current project
        this.project = project;

        // set up preview manager for the current project
        previewManager = new PreviewManager(project);

        // set up the code highlighter for the current project
        myCodeHighlighter = new CodeHighlighter(project);

        // set up the guarded code blocks manager
        myGuardedBlocks = new slCodeBlockGuard(project);

    }

    // return the project component for the current project
    public static slProjectComp getInstance(@NotNull Project targetProject) {
        // Looked up through the service manager, so every caller for a project gets the same
        // registered instance.
        return ServiceManager.getService(targetProject, slProjectComp.class);
    }

    /**
     * Must run before projectOpened, which reads currentState without a null check.
     */
    @Override
    public void initComponent() {

        // We're getting the current state of the current project
        currentState = slCurrentProjectSettings.getInstance(project);

    }

    @Override
    public void disposeComponent() {
    }

    @Override
    @NotNull
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public void projectOpened() {

        // If the option to connect on startup has been set by the user,
        // we connect to the server automatically
        if (this.currentState.isConnectOnStartup()) {
            // connect the websocket manager of the current project; the settings then show "currently connected"
            setConnectedToServer(true);

        }
    }

    /**
     * Disconnects before clearing the data, so no late server message is applied after the local
     * data is gone.
     */
    @Override
    public void projectClosed() {
        //close the websocket connection
        slWebsocketManager.getInstance(project).disconnect();
        // remove all data on disposure of project
        SketchlinkManager.getInstance(project).clearAllData();

    }

    @Transient
    @NotNull
    public PreviewManager getPreviewManager() {
        return previewManager;
    }

    @Transient
    @NotNull
    public CodeHighlighter getCodeHighlighter() {
        return myCodeHighlighter;
    }

    @Transient
    @NotNull
    public slCodeBlockGuard getGuardedBlocks() {
        return myGuardedBlocks;
    }

    /**
     * server url (with Port): e.g. "http://localhost:8080/"
     *
     * @return serverurl
     */
    @NotNull
    public String getServerURL() {
        // Reads the settings service on every call instead of the cached currentState, so the
        // value always reflects the current settings instance.
        return slCurrentProjectSettings.getInstance(project).getServerURL();
    }

    //--------------------------------------------------------------------------------
    // SETTINGS CONFIGURABLE IMPLEMENTATION
    //--------------------------------------------------------------------------------
    @Nls
    @Override
    public String getDisplayName() {
        return "Sketchlink";
    }

    @Nullable
    @Override
    public String getHelpTopic() {
        // No help topic
        return null;
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        // The form is created once and reused until disposeUIResources drops it; the next open
        // then builds a fresh one.
        if (form == null) {
            form = new SLConfigForm(project);
        }
        return form.getRootComponent();
    }

    @Override
    public boolean isModified() {
        // With no form open, nothing can be modified, so this reports false.
        return form != null && form.isModified(currentState);
    }

    @Override
    public void apply() throws ConfigurationException {
        // apply and reset are no-ops when no form exists, because there is no UI to copy from or
        // to.
        if (form != null) {
            form.getData(currentState);
        }
    }

    @Override
    public void reset() {
        if (form != null) {
            form.setData(currentState);
        }
    }

    @Override
    public void disposeUIResources() {
        form = null;
    }

    /**
     * Returns the result of loading the application defaults. An open form is refreshed so it
     * shows the loaded values rather than stale ones.
     */
    public boolean loadDefaultSettings() {
        boolean worked = currentState.loadApplicationDefaults();
        if (form != null) {
            form.setData(currentState);
        }
        return worked;
    }

    /**
     * Copies unapplied form edits into the state first, so what is saved as default is exactly
     * what the user sees.
     */
    public void saveAsDefaultSettings() {
        if (form != null) {
            form.getData(currentState);
        }

        currentState.saveAsApplicationDefault();
    }

    public boolean isConnectedToServer() {
        return slWebsocketManager.getInstance(project).isConnected();
    }

    /**
     * The stored flag and the form are switched first, then the socket, so a connect that fails at
     * once (an invalid server URL) leaves both at "not connected".
     */
    public void setConnectedToServer(boolean active) {
        slCurrentProjectSettings.getInstance(project).setConnected(active);

        if (form != null) {
            form.setConnected(active);
        }

        if (active) {
            slWebsocketManager.getInstance(project).connect();
        } else {
            slWebsocketManager.getInstance(project).disconnect();
        }
    }
}
