package app.brivomex;

/**
 * Told when a tone or mock source starts and stops.
 */
public interface ToneListener {
    void onStart();

    void onStop();
}
