package app.gps;

public interface ConnectionCallback {
    void start();
    void onError(String message);
    void onClosed();
}
