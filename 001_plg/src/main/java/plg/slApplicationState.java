/*
 * Application-level persistent component that stores one SketchlinkState in sketchlink2.xml under
 * the IDE's configuration directory. The IDE calls getState to save the live object and loadState
 * to apply saved values, which are copied property by property into the existing instance. The
 * class also holds shared constants: the folding style codes, the sketchlink tag name used for the
 * folding group, and the plugin's resource bundle.
 */
package plg;

import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.IconLoader;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Transient;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "slApplicationState", storages = {@Storage(id = "default", file = "$APP_CONFIG$/sketchlink2.xml")})
public class slApplicationState implements PersistentStateComponent<SketchlinkState>, ApplicationComponent {
    public static final String COMPONENT_NAME = "slApplicationState";
    public static final String SKETCHLINK_TAGNAME = "sketchlink";

    public static final ResourceBundle RESOURCE_BUNDLE = PropertyResourceBundle.getBundle("plg.SLPlugin");

    // Starts with defaults, so the settings are usable before any saved state has been loaded.
    private SketchlinkState myState = new SketchlinkState();
    @NotNull
    static Icon myDefaultIcon = IconLoader.getIcon("/plg/ui/icons/whiteboard_icon.png");
    @NotNull
    static Icon myOverlayIcon = IconLoader.getIcon("/plg/ui/icons/icon14x17_small0.png");

    public static slApplicationState getInstance() {
        return ServiceManager.getService(slApplicationState.class);
    }

    // Codes kept in a foldingStyle setting. The folding builder shows two spaces for HIDDEN, "
    // @sketchlink" for PREFIX and "@sketchlink " for any other value.
    public static final int FOLDINGSTYLE_HIDDEN = 0;
    public static final int FOLDINGSTYLE_PREFIX = 1;
    public static final int FOLDINGSTYLE_POSTFIX = 2;

    @Nullable
    @Override
    public SketchlinkState getState() {
        return myState;
    }

    @Override
    public void loadState(SketchlinkState state) {
        // Copies into myState rather than replacing it, so callers that already hold the object
        // returned by getState see the loaded values.
        XmlSerializerUtil.copyBean(state, myState);
    }


    public void initComponent() {
    }

    public void disposeComponent() {
    }

    @NotNull
    public String getComponentName() {
        return COMPONENT_NAME;
    }


    @NotNull
    @Transient
    public Icon getOverlayIcon() {
        return myOverlayIcon;
    }
}
