/*
 * Request payload carrying a path; toString gives Gson JSON that keeps a null path as an explicit
 * null.
 */
package plg.websocket.commands.parameter;

import com.google.gson.GsonBuilder;

import plg.websocket.Payload;

public class ContainedAnchorsRequestParameter implements Payload {
    public String path;

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }
}
