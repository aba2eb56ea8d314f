/*
 * Keeps a MapPluginConnection in a PluginCommandHandlerStub subclass that adds no overrides.
 */
package app.ui;

import mapplugin2.PluginCommandHandlerStub;

public final class TrackRecordHolder extends PluginCommandHandlerStub {

    public final MapPluginConnection connection;

    public TrackRecordHolder(MapPluginConnection connection) {
        super();
        this.connection = connection;
    }
}
