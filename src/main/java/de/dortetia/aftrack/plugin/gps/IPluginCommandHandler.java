/*
 * Callback interface that receives a command code, a subcommand code and a string payload.
 */
package de.dortetia.aftrack.plugin.gps;

import android.os.IInterface;

public interface IPluginCommandHandler extends IInterface {
    void handleCommand(int command, int subcommand, String data);
}
