package plg.sketchlinks;

import org.jetbrains.annotations.Nullable;

/**
 * An anchor that may sit inside another one: a marker in its sketch, a code anchor inside the
 * element of another code anchor.
 */
public interface LinkAnchorParentOwner {

    @Nullable
    LinkAnchor getParent();
}
