package app.gps;

public interface ConnectionCallback {
    void start();
    /** Sends a line, for example a gpsd command, to the server. */
    void onError(String message) throws java.io.IOException;
    /** Ends the connection. */
    void onClosed();
}
