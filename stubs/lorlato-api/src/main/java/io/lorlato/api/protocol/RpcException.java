// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api.protocol;

/**
 * A JSON-RPC error. A request future fails with it when the peer answers with an error, and a request
 * handler throws it to answer with that code instead of a generic internal error.
 */
public class RpcException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;

    public RpcException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The JSON-RPC error code, e.g. -32601 for an unknown method. */
    public int errorCode() {
        return code;
    }
}
