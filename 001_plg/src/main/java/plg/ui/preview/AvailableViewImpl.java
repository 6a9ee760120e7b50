package plg.ui.preview;

import org.jetbrains.annotations.NotNull;

import plg.sketchlinks.LinkAnchor;

/**
 * A view as listed in the reply to "getAvailableClients"; the field names are the JSON keys.
 */
public class AvailableViewImpl implements AvailableViews {
    private String displayName;
    private String type;
    private String identifier;
    private String ipAddress;

    public AvailableViewImpl(@NotNull String displayName, @NotNull String type, @NotNull String identifier) {
        this.displayName = displayName;
        this.type = type;
        this.identifier = identifier;
        this.ipAddress = "";
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return identifier;
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return displayName;
    }

    @NotNull
    @Override
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(@NotNull String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public boolean isWebview() {
        return "webview".equals(type);
    }

    /**
     * Views do not tell which artifacts they can show, so every anchor is accepted.
     */
    @Override
    public boolean canShow(@NotNull LinkAnchor anchor) {
        return true;
    }

    /**
     * The text shown in the choice dialog, e.g. "Sketch view (192.168.0.5)".
     */
    @Override
    public String toString() {
        return ipAddress.isEmpty() ? displayName : displayName + " (" + ipAddress + ")";
    }
}
