package IxteNix;

/**
 * A failure of the connection to the server.
 */
public class CommException extends Exception {

    public CommException(String message) {
        super(message);
    }
}
