/*
 * Static helpers that register broadcast receivers for the GPS and gpsd services through the
 * registerReceiver overload that takes a flags value, passing 2. A third helper copies a file
 * through java.nio.
 */
package app.gps;

import android.content.IntentFilter;

import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.gps.GpsdService;

import app.handlers.ServiceEventReceiver;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class ReceiverUtil {
    public static void registerReceiver(GPSService service, BoatMarker receiver,
                                        IntentFilter intentFilter) {
        service.registerReceiver(receiver, intentFilter,2);
    }

    public static void registerGpsdReceiver(GpsdService service,
                                            ServiceEventReceiver receiver, IntentFilter intentFilter) {
        service.registerReceiver(receiver, intentFilter,2);
    }

    public static void copyFile(Path source, Path target, CopyOption[] options) throws IOException {
        // Files.copy fails if the target exists unless the options include REPLACE_EXISTING.
        Files.copy(source, target, options);
    }
}
