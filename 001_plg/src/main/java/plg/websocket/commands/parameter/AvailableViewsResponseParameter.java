/*
 * Response payload listing available views; toString writes them as JSON with Gson, and a null
 * list appears as a null key.
 */
package plg.websocket.commands.parameter;

import com.google.gson.GsonBuilder;

import java.util.List;

import plg.ui.preview.AvailableViewImpl;
import plg.websocket.Payload;

public class AvailableViewsResponseParameter implements Payload {
    public List<AvailableViewImpl> clients;

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }

}
