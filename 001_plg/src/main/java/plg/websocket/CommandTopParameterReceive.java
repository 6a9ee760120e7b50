package plg.websocket;

import com.google.gson.GsonBuilder;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Used for receiving Messages and other Parameters. Same as {@link CommandTopParameter} but without a data field.
 */
public class CommandTopParameterReceive {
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
    public @Nullable String type = null;

    /**
     * Create a empty {@link CommandTopParameterReceive} containing only a {@link UUID}
     *
     * @see #id
     */
    public CommandTopParameterReceive() {
        // Every instance starts with a random id that stays unless it is overwritten.
        id = UUID.randomUUID();
    }

    /**
     * Create a empty {@link CommandTopParameterReceive} containing the given {@link UUID}
     *
     * @param id the {@link UUID} to be set as {@link #id} or null, in which case a {@link UUID} is randomly created
     * @see #id
     */
    public CommandTopParameterReceive(@Nullable UUID id) {
        // A null argument falls back to a random id, so no constructor leaves id null.
        if (id != null) {
            this.id = id;
        } else {
            this.id = UUID.randomUUID();
        }
    }

    /**
     * Checks if this {@link CommandTopParameterReceive} is valid
     *
     * @return true, if this is valid, ie. {@link #message}, {@link #type} and {@link #id} all exist
     */
    public boolean isValid() {
        // There is no payload field, so validity depends only on id, message and type.
        return (id != null) && (message != null) && (type != null);
    }

    @Override public String toString() {
        // serializeNulls makes unset fields appear as JSON null instead of being omitted; a new
        // Gson is built on every call.
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }
}
