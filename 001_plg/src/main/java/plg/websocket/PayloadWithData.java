package plg.websocket;

import org.jetbrains.annotations.Nullable;

/**
 * Implement on all candidates of interest (send and receivable) parent Paylod classes to marshall/unmarshall their (send/receivable) data.
 */
@SuppressWarnings("UnusedReturnValue")
public interface PayloadWithData<T> {
    /**
     * RunCmdStub casts this result to its T or V without a type check, and a null result is passed
     * on as is.
     */
    @Nullable
    T getData();
}
