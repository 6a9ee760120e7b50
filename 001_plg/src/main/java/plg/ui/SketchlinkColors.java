package plg.ui;

/**
 * A simple enum with all colors used for sketchlinks
 */
public enum SketchlinkColors {
    /**
     * Constants come in pairs per state, stroke with fill or background; the enum names colors but
     * holds no values.
     */
    PREVIEW_HIGHLIGHTED_STROKE,
    PREVIEW_HIGHLIGHTED_FILL,

    PREVIEW_LINKED_STROKE,
    PREVIEW_LINKED_FILL,

    PREVIEW_NORMAL_STROKE,
    PREVIEW_NORMAL_FILL,

    OVERLAY_TARGET,
    OVERLAY_TARGET_STROKE,

    PREVIEW_CODE_LINKED_BACKGROUND,
    PREVIEW_CODE_LINKED_STROKE,

    PREVIEW_CODE_AVAILABLE_BACKGROUND,
    PREVIEW_CODE_AVAILABLE_STROKE
}
