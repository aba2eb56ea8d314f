package app.track;

public final class TrackMeta {
    public String message;
    public String number;
    /**
     * Only name has a default. The other fields start null.
     */
    public String name = "new";
}
