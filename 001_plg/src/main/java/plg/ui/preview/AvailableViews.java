package plg.ui.preview;

import org.jetbrains.annotations.NotNull;

import plg.sketchlinks.LinkAnchor;

/**
 * A client that can show artifacts, e.g. a web view registered at the server, or a new local
 * browser tab.
 */
public interface AvailableViews {

    /**
     * The server's identifier of the client; show requests are routed by it.
     */
    @NotNull
    String getIdentifier();

    @NotNull
    String getDisplayName();

    @NotNull
    String getIpAddress();

    boolean isWebview();

    boolean canShow(@NotNull LinkAnchor anchor);
}
