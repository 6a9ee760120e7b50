/*
 * Registration request whose fields start with a default client type, display name and protocol
 * version 1.0; toString writes them as JSON, so any field left unchanged goes out with its
 * default.
 */
package plg.websocket.commands.parameter;

import com.google.gson.GsonBuilder;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import plg.websocket.Payload;

public class RegisterRequestParameter implements Payload {
    @NotNull
    @NonNls
    public String clientType = "ide";
    @NotNull
    public String preferredDisplayName = "IntellilJ Plugin";
    public float protocolVersion = 1.0f;

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }
}
