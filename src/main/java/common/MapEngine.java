package common;

/**
 * A file to import: the path of its temporary copy and its file extension.
 */
public final class MapEngine {
    public String path;
    public String extension;
}
