package plg.websocket;

/**
 * Simply for marking (interfacing) classes which are used for unmarshalling.
 * Any classes having a direct child candidate-class to a deserialize candidate must be an {@link Payload} instead.
 * Deserialize candidates are classes which directly outgoes from {@code Object}.
 */
public interface Payload {}
