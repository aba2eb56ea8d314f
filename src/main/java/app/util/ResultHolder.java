package app.util;

/**
 * Carries one result out of a call: FileUtils.copyToTempFile puts the path of the copy in value.
 */
public final class ResultHolder {
    public Object value;
}
