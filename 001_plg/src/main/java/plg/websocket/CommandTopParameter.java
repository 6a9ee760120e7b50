package plg.websocket;

import com.google.gson.GsonBuilder;

import java.util.UUID;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * Used for sending Messages and other Parameters
 */
public class CommandTopParameter {
    /**
     * ID of this command
     */
    public @Nullable UUID id = null;
    /**
     * The given message
     */
    public @Nullable String message = null;
    /**
     * The type of the message
     */
    public @Nullable @NonNls String type = null;
    /**
     * Additional parameters (like a payload)
     */
    public @Nullable Payload data = null;

    /**
     * Create a empty {@link CommandTopParameter} containing only a {@link UUID}
     * @see #id
     */
    public CommandTopParameter() {
        // Every instance starts with an id, so only message, type and data have to be set for
        // isValid.
        id = UUID.randomUUID();
    }

    /**
     * Create a empty {@link CommandTopParameter} containing the given {@link UUID}
     * @param id the {@link UUID} to be set as {@link #id} or null, in which case a {@link UUID} is randomly created
     * @see #id
     */
    public CommandTopParameter(@Nullable UUID id) {
        // A null argument falls back to a random id, so no constructor leaves id null.
        if (id != null) {
            this.id = id;
        } else {
            this.id = UUID.randomUUID();
        }
    }

    /**
     * Checks if this {@link CommandTopParameter} is valid
     * @return true, if this is valid, ie. {@link #message}, {@link #type}, {@link #data} and {@link #id} all exist
     */
    public boolean isValid() {
        // A freshly constructed instance is invalid until message, type and data are all assigned.
        return (id != null) && (message != null) && (type != null) && (data != null);
    }

    @Override public String toString() {
        // serializeNulls makes unset fields appear as JSON null instead of being omitted; a new
        // Gson is built on every call.
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }
}
