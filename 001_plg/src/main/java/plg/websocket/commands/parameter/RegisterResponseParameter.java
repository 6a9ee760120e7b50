/*
 * Registration reply payload holding a display name, protocol version and identifier.
 */
package plg.websocket.commands.parameter;

import plg.websocket.Payload;

public class RegisterResponseParameter implements Payload {
    public String displayName;
    public float protocolVersion;
    public String identifier;

}
