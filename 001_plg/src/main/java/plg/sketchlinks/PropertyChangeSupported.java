/*
 * Lets an object register, unregister and list PropertyChangeListeners; listeners passed in may
 * not be null, and the returned list is never null.
 */
package plg.sketchlinks;

import java.beans.PropertyChangeListener;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface PropertyChangeSupported {
    void addPropertyChangeListener(@NotNull PropertyChangeListener listener);

    void removePropertyChangeListener(@NotNull PropertyChangeListener listener);

    @NotNull
    List<PropertyChangeListener> getPropertyChangeListeners();
}
