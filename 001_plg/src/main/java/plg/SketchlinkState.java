/*
 * Holds the plugin's user settings as a bean: connection options, anchor folding and protection
 * flags, a browser ID, and a map of colours kept as "#RRGGBBAA" strings. The no-argument
 * constructor fills in defaults through loadDefaultValues. The copy constructor and copyFrom take
 * values from another instance instead, merging its colours into this object's own map. Colours go
 * in through setColor, which formats a Color, and come out either as that string or as a Color
 * rebuilt by getColor, so both sides must keep the same eight-digit layout.
 */
package plg;

import com.intellij.ide.browsers.BrowserFamily;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.ide.browsers.WebBrowserManager;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.util.xmlb.annotations.Transient;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.ui.SketchlinkColors;

public class SketchlinkState {
  private String serverURL;
  private boolean connectOnStartup;
  private boolean allowRemoteNavigation;
  private String clientName;
  private boolean showFindForNavigationAtTop;
  /**
   * Created once per instance and never replaced. copyFrom and setColorMap only add entries, so a
   * key missing from the source keeps its current value.
   */
  private Map<SketchlinkColors, String> colorMap;
  private boolean serverLoggingEnabled;
  private boolean sketchAnchorAlwaysFolded;
  private boolean sketchAnchorsProtected;
  private boolean sketchAnchorsInMethodsUseFoldingStyle;
  private int previewPopupTime;
  /**
   * Compared against slApplicationState's FOLDINGSTYLE_ constants and defaults to the postfix
   * style.
   */
  private int foldingStyle;
  private String defaultBrowser;

  public SketchlinkState() {
    colorMap = new ConcurrentHashMap<>();
    loadDefaultValues();
  }

  /**
   * Starts from an empty map rather than from defaults, so after copyFrom the colours are exactly
   * the source's entries and no default colour is added.
   */
  public SketchlinkState(@NotNull SketchlinkState state) {
    colorMap = new ConcurrentHashMap<>();
    copyFrom(state);
  }

  /**
   * Copies each field one by one. A field added to the class must be added here too, or the copy
   * keeps its old value, or the Java default when built by the copy constructor. Colours are
   * merged into the map, not replaced.
   */
  public void copyFrom(@NotNull SketchlinkState state) {
    this.serverURL = state.serverURL;
    this.connectOnStartup = state.connectOnStartup;
    this.allowRemoteNavigation = state.allowRemoteNavigation;
    this.showFindForNavigationAtTop = state.showFindForNavigationAtTop;
    this.serverLoggingEnabled = state.serverLoggingEnabled;
    this.sketchAnchorAlwaysFolded = state.sketchAnchorAlwaysFolded;
    this.sketchAnchorsProtected = state.sketchAnchorsProtected;
    this.sketchAnchorsInMethodsUseFoldingStyle = state.sketchAnchorsInMethodsUseFoldingStyle;
    this.previewPopupTime = state.previewPopupTime;
    this.foldingStyle = state.foldingStyle;
    this.colorMap.putAll(state.colorMap);
    this.clientName = state.clientName;
    this.defaultBrowser = state.defaultBrowser;
  }

  /**
   * Resets each scalar setting and overwrites the listed colour keys, leaving any other colour
   * keys as they were. Needs the IDE application to be running, because clientName and
   * defaultBrowser are read from ApplicationInfo and WebBrowserManager.
   */
  public void loadDefaultValues() {
    serverURL = "";
    connectOnStartup = false;
    allowRemoteNavigation = true;
    showFindForNavigationAtTop = true;
    serverLoggingEnabled = false;
    sketchAnchorAlwaysFolded = false;
    sketchAnchorsProtected = false;
    sketchAnchorsInMethodsUseFoldingStyle = false;
    previewPopupTime = 300;
    foldingStyle = slApplicationState.FOLDINGSTYLE_POSTFIX;

    // Each string is "#" followed by red, green, blue and alpha as two hex digits each, the layout
    // that getColor parses and setColor writes.
    colorMap.put(SketchlinkColors.PREVIEW_HIGHLIGHTED_STROKE, "#000000FF");
    colorMap.put(SketchlinkColors.PREVIEW_HIGHLIGHTED_FILL, "#00E61058");


    colorMap.put(SketchlinkColors.PREVIEW_LINKED_STROKE, "#5E5E5EFF");
    colorMap.put(SketchlinkColors.PREVIEW_LINKED_FILL, "#C6FFB35A");              // same as linked target

    colorMap.put(SketchlinkColors.PREVIEW_NORMAL_STROKE, "#5E5E5EFF");
    colorMap.put(SketchlinkColors.PREVIEW_NORMAL_FILL, "#CCCCCC00");

    colorMap.put(SketchlinkColors.OVERLAY_TARGET, "#C6FFB3FF");
    colorMap.put(SketchlinkColors.OVERLAY_TARGET_STROKE, "#CCCCCC00");

    colorMap.put(SketchlinkColors.PREVIEW_CODE_LINKED_BACKGROUND, "#ccccccff");
    colorMap.put(SketchlinkColors.PREVIEW_CODE_LINKED_STROKE, "#ccccccff");
    colorMap.put(SketchlinkColors.PREVIEW_CODE_AVAILABLE_BACKGROUND, "#ccccccff");
    colorMap.put(SketchlinkColors.PREVIEW_CODE_AVAILABLE_STROKE, "#ccccccff");

    clientName = "IntelliJ " + ApplicationInfo.getInstance().getFullVersion();
    // Stores only the ID string of the first Firefox-family browser the IDE knows, not the browser
    // object. getBrowser looks the browser up again by this ID.
    defaultBrowser = WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.FIREFOX).getId().toString();
  }

  @Nullable
  public String getBrowserID() {
    return defaultBrowser;
  }

  public void setBrowserID(@NotNull String currentBrowserID) {
    this.defaultBrowser = currentBrowserID;
  }

  /**
   * Marked transient so the serializer skips this derived value and persists only the ID. It is
   * null when no ID is stored; otherwise it is whatever WebBrowserManager finds for that ID.
   */
  @Transient
  @Nullable
  public WebBrowser getBrowser() {
    String browserID = getBrowserID();
    if (browserID == null) {
      return null;
    }
    return WebBrowserManager.getInstance().findBrowserById(browserID);
  }

  @NotNull
  public String getColorHTMLRGBA(@NotNull SketchlinkColors type) {
    String s = colorMap.get(type);
    assert s != null;
    return s;
  }

  @NotNull
  public Color getColor(@NotNull SketchlinkColors type) {
    String colorStr = colorMap.get(type);
    Color color = new Color(Integer.valueOf(colorStr.substring(1, 3), 16),
        Integer.valueOf(colorStr.substring(3, 5), 16),
        Integer.valueOf(colorStr.substring(5, 7), 16),
        Integer.valueOf(colorStr.substring(7, 9), 16));

    assert color != null;
    return color;
  }

  /**
   * Writes each channel as two uppercase hex digits in red, green, blue, alpha order, so red 255,
   * green 0, blue 16, alpha 128 becomes "#FF001080". getColor reads this back to the same four
   * values. Lower-case defaults parse too, since base-16 parsing accepts either case.
   */
  public void setColor(@NotNull SketchlinkColors type, @NotNull Color newColor) {
    String color = "#" + String.format("%02X", newColor.getRed()) +
        String.format("%02X", newColor.getGreen()) + String.format("%02X", newColor.getBlue()) +
        String.format("%02X", newColor.getAlpha());
    colorMap.put(type, color);
  }

  /**
   * The bean pair lets loadState's copyBean take the saved colours. The setter merges like
   * copyFrom, so the map stays this object's own ConcurrentHashMap.
   */
  @NotNull
  public Map<SketchlinkColors, String> getColorMap() {
    return colorMap;
  }

  public void setColorMap(@NotNull Map<SketchlinkColors, String> colorMap) {
    this.colorMap.putAll(colorMap);
  }

  public String getServerURL() {
    return serverURL;
  }

  public void setServerURL(String serverURL) {
    this.serverURL = serverURL;
  }

  public boolean isConnectOnStartup() {
    return connectOnStartup;
  }

  public void setConnectOnStartup(boolean connectOnStartup) {
    this.connectOnStartup = connectOnStartup;
  }

  public boolean isAllowRemoteNavigation() {
    return allowRemoteNavigation;
  }

  public void setAllowRemoteNavigation(boolean allowRemoteNavigation) {
    this.allowRemoteNavigation = allowRemoteNavigation;
  }

  public String getClientName() {
    return clientName;
  }

  public void setClientName(String clientName) {
    this.clientName = clientName;
  }

  public boolean isShowFindForNavigationAtTop() {
    return showFindForNavigationAtTop;
  }

  public void setShowFindForNavigationAtTop(boolean showFindForNavigationAtTop) {
    this.showFindForNavigationAtTop = showFindForNavigationAtTop;
  }

  public boolean isServerLoggingEnabled() {
    return serverLoggingEnabled;
  }

  public void setServerLoggingEnabled(boolean serverLoggingEnabled) {
    this.serverLoggingEnabled = serverLoggingEnabled;
  }

  public boolean isSketchAnchorAlwaysFolded() {
    return sketchAnchorAlwaysFolded;
  }

  public void setSketchAnchorAlwaysFolded(boolean sketchAnchorAlwaysFolded) {
    this.sketchAnchorAlwaysFolded = sketchAnchorAlwaysFolded;
  }

  public boolean isSketchAnchorsProtected() {
    return sketchAnchorsProtected;
  }

  public void setSketchAnchorsProtected(boolean sketchAnchorsProtected) {
    this.sketchAnchorsProtected = sketchAnchorsProtected;
  }

  public boolean isSketchAnchorsInMethodsUseFoldingStyle() {
    return sketchAnchorsInMethodsUseFoldingStyle;
  }

  public void setSketchAnchorsInMethodsUseFoldingStyle(boolean sketchAnchorsInMethodsUseFoldingStyle) {
    this.sketchAnchorsInMethodsUseFoldingStyle = sketchAnchorsInMethodsUseFoldingStyle;
  }

  public int getPreviewPopupTime() {
    return previewPopupTime;
  }

  public void setPreviewPopupTime(int previewPopupTime) {
    this.previewPopupTime = previewPopupTime;
  }

  public int getFoldingStyle() {
    return foldingStyle;
  }

  public void setFoldingStyle(int foldingStyle) {
    this.foldingStyle = foldingStyle;
  }
}
