package app.track;

public final class TrackMeta {
    public String gliderType;
    public String pilot;
    /**
     * Only state has a default. The other fields start null.
     */
    public String state = "new";
}
