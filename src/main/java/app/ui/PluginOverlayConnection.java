/*
 * Holds the binding to one overlay plugin service and mirrors the plugin's state into app-wide
 * settings. On connect, the binder becomes a proxy and the reported priority becomes mode, which
 * picks the preferences, listeners or settings parsing to apply. The connection then adopts the
 * name the service reports, registers its callback and notifies the handler. restartService,
 * setParameter and sendSensorValue reuse the proxy and do nothing once a disconnect clears it.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.util.Objects;

import app.log.Log2;
import app.map.SoltaNex;
import app.normevo.AppUtils;
import app.overlay.ipc.IOverlayOp;
import app.overlay.ipc.OverlayOpProxy;
import app.track.SmsReceiver;
import app.track.WindDataManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class PluginOverlayConnection implements ServiceConnection {

    public final  AFTrack app;
    public final Handler handler;
    /**
     * Starts as the package name given to the constructor and is replaced on connect by the name
     * the service reports; ActionWebViewClient matches plugin commands against this value.
     */
    public String pluginName;
    /**
     * Priority reported by the plugin, refreshed on connect and restart; 0 until the first
     * connect.
     */
    public int mode = 0;
    /**
     * One callback holder per connection, registered with the plugin after connect and again on
     * restart while visible.
     */
    final public ServiceConnectionHolder callback =  new ServiceConnectionHolder(this, 1);
    public IOverlayOp overlayOp;

    public PluginOverlayConnection(AFTrack app, String pluginName, TrackHandler handler) {
        this.app = app;
        this.handler = handler;
        this.pluginName = pluginName;
        // Two package names register this connection as a static listener on WindDataManager; any
        // other name, including the third one checked, registers nothing.
        if(this.pluginName.equals("de.dortetia.aftrack.overlay.plugin.grib")) {
            WindDataManager.stepListener = this;
        }
        else if(this.pluginName.equals("de.dortetia.aftrack.plugin.sailtimer")) {
            WindDataManager.frameListener = this;
        }
        else if(this.pluginName.equals("de.dortetia.aftrack.plugin.openuv")) {

        }
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Use the local interface if it is already a proxy, otherwise wrap the binder in a proxy
        if (service == null) {
            overlayOp = null;
        } else {
            // A binder in this process may already hand back a proxy for this descriptor, which is
            // reused instead of wrapped again.
            IInterface local = service.queryLocalInterface("de.dortetia.aftrack.plugin.overlay.IOverlayOp");
            if (local instanceof OverlayOpProxy) {
                overlayOp = (IOverlayOp) local;
            } else {
                overlayOp = new OverlayOpProxy(service);
            }
        }
        try {
            try {
                // A SecurityException from the first remote call unbinds this connection and ends
                // setup before any state changes.
                mode = ((OverlayOpProxy) overlayOp).getPriority();
            }
            catch (SecurityException e) {
                e.printStackTrace();
                app.unbindOverlay(this);
                return;
            }
            boolean isVisible = ((OverlayOpProxy) overlayOp).isVisible();
            // Modes 3 and 2 store the plugin's visibility as the cloud or grib overlay preference,
            // then apply its settings string.
            if(mode == 3) {
                MapPrefs.setWindCloudOverlayVisible(AFTrack.getContext(), isVisible);
                parseSettings(((OverlayOpProxy) overlayOp).getName());
            }
            else if(mode == 2) {
                MapPrefs.setWindGribOverlayVisible(AFTrack.getContext(), isVisible);
                parseSettings(((OverlayOpProxy) overlayOp).getName());
            }
            else if(mode == 6) {
                // On Q and later, a visible plugin whose SMS helper app is installed loads its
                // parameters and triggers a change broadcast one second later through an
                // RTC_WAKEUP alarm; below Q a visible plugin only loads parameters.
                if(isVisible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if(AppUtils.isAppInstalled(AFTrack.getContext(), "de.dortetia.aftrack.plugin.smsd")) {
                            SmsReceiver.loadParams(((OverlayOpProxy) overlayOp).getName());
                            Intent receiver = new Intent();
                            receiver.setAction("de.dortetia.aftrack.plugin.smsd.change");
                            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(AFTrack.getContext(), 0, receiver, PendingIntent.FLAG_IMMUTABLE);
                            AlarmManager alarmManager = (AlarmManager) AFTrack.getContext().getSystemService(Context.ALARM_SERVICE);
                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent2);
                        }
                } else if(isVisible) {
                    SmsReceiver.loadParams(((OverlayOpProxy) overlayOp).getName());
                }
            }
            else if(mode == 4) {
                // Visibility sets the settings-open flag and the SoltaNex listener together; when
                // visible, the anchor is seeded with the tracker's current latitude, longitude and
                // accuracy before the settings are parsed.
                if(!isVisible) {
                    AFTrack.isSettingsOpen = false;
                    SoltaNex.listener = null;
                }
                else {
                    AFTrack.isSettingsOpen = true;
                    SoltaNex.listener = this;
                    SoltaNex.updateAnchor(
                            AFTrack.getGpsTracker().latitude,
                            AFTrack.getGpsTracker().longitude,
                            AFTrack.getGpsTracker().accuracyMeters);

                    parseSettings(((OverlayOpProxy) overlayOp).getName());
                }
            }
            else if(mode == 5) {
                parseSettings(((OverlayOpProxy) overlayOp).getName());
            }

            // Transaction code 6 is sent by hand and its reply read as a string, which becomes
            // pluginName; both parcels are recycled even if the call throws.
            OverlayOpProxy proxy = (OverlayOpProxy) overlayOp;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String connectedName;
            try {
                data.writeInterfaceToken("de.dortetia.aftrack.plugin.overlay.IOverlayOp");
                proxy.mRemote.transact(6, data, reply, 0);
                reply.readException();
                connectedName = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            pluginName = connectedName;
            ((OverlayOpProxy) this.overlayOp).registerCallback(callback);
            // The handler gets message code 10 with the mode in arg1, and in arg2 either 0 when
            // visible or -1 when hidden.
            if(handler != null) {
                Message m = Message.obtain(handler, 10);
                m.arg1 = mode;
                m.arg2 = isVisible ? 0 : -1;
                m.sendToTarget();
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Objects.toString(name);
        // Clearing the proxy makes restartService, setParameter and sendSensorValue return early
        // until the service connects again.
        this.overlayOp = null;
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        Objects.toString(name);
    }

    /**
     * Static, so it changes shared WindDataManager state; null input is ignored, and bad JSON or a
     * missing class key is printed and skipped by the JSONException handler.
     */
    public static void parseSettings(String data) {
        if(data == null) return;
        try {
            JSONObject sub = new JSONObject(data);
            String classname = sub.getString("class");
            // Grib settings clear the cached wind data and time labels after copying the flags, so
            // each new settings string discards data loaded before.
            if(classname.equals("de.dortetia.aftrack.overlay.grib")) {
                WindDataManager.ready = sub.optBoolean("usegribplugin", false);
                WindDataManager.updating = sub.optBoolean("userealtime", false);
                WindDataManager.gribLoaded = sub.optBoolean("usecolors", false);
                sub.optBoolean("useutc", true);
                sub.optBoolean("usewind", false);
                WindDataManager.windVisible = sub.optBoolean("usecurrent", false);
                WindDataManager.cloudVisible = sub.optBoolean("usewave", false);
                WindDataManager.cloudDirty = sub.optBoolean("useswell", false);
                WindDataManager.windDataMap.clear();
                WindDataManager.timeLabels.clear();
            }
            if (classname.equals("de.dortetia.aftrack.overlay.windcloud")) {
                WindDataManager.cloudUseColor = sub.optBoolean("usecolors", false);
                WindDataManager.setCloudUseAsAis(sub.optBoolean("useasais", false));
                WindDataManager.cloudEnabled = sub.optBoolean("savedata", false);
                // A missing eventid leaves cloudMode at -1.
                WindDataManager.cloudMode = sub.optInt("eventid", -1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the remote sensor, reapplies its settings for every mode and refreshes priority and
     * visibility; unlike onServiceConnected, the callback is registered only when visible and
     * exceptions are logged rather than thrown.
     */
    public final void restartService() {
        if (overlayOp == null) return;
        try {
            ((OverlayOpProxy) overlayOp).restartSensor();
            parseSettings(((OverlayOpProxy) overlayOp).getName());

            mode = ((OverlayOpProxy) overlayOp).getPriority();
            boolean isVisible = ((OverlayOpProxy) overlayOp).isVisible();

            if (mode == 3) {
                MapPrefs.setWindCloudOverlayVisible(AFTrack.getContext(), isVisible);
            }
            else if (mode == 2) {
                 MapPrefs.setWindGribOverlayVisible(AFTrack.getContext(), isVisible);
            }
            else if (mode == 6) {
                SmsReceiver.loadParams(((OverlayOpProxy) overlayOp).getName());
            }

            if(isVisible) ((OverlayOpProxy) overlayOp).registerCallback(callback);
        } catch (RemoteException e) {
            Log2.info("PluginOverlayServiceCon", "Overlay restartService RemoteException");
            e.printStackTrace();
        } catch (Exception e) {
            Log2.info("PluginOverlayServiceCon", "Overlay restartService ");
            e.printStackTrace();
        }
    }

    /**
     * Sends params as transaction code 5 and only checks the reply for a remote exception;
     * failures are logged with the parameter string.
     */
    public final void setParameter(String params) {
        if (overlayOp == null) return;
        try {
            OverlayOpProxy proxy = (OverlayOpProxy) overlayOp;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("de.dortetia.aftrack.plugin.overlay.IOverlayOp");
                data.writeString(params);
                proxy.mRemote.transact(5, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Exception e) {
            Log2.info("PluginOverlayServiceCon", "Overlay setParameter "+params);
            e.printStackTrace();
        }
    }

    /**
     * Forwards a timestamped value to the plugin; a missing proxy or a null value is ignored and
     * errors are printed.
     */
    public final void sendSensorValue(long at, String sensorname) {
        if (overlayOp == null || sensorname == null) return;
        try {
            ((OverlayOpProxy) overlayOp).postMessage(at, sensorname);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
