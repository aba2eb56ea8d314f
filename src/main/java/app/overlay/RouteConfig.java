/*
 * Holds routing options and converts them between argument arrays and a "routecfg:key=value&..."
 * string. parseArgs fills bundle from key=value arguments. Items from an extraParams argument
 * onward are gathered into one "&"-joined string until a remoteProfile item appears. toString
 * writes the bundle back with remoteProfile placed last.
 */
package app.overlay;

import android.os.Bundle;

import app.log.Log2;

import java.util.ArrayList;

public final class RouteConfig {
    public Bundle bundle;
    public String destination;
    public ArrayList routeParams;
    public int routeFlags;
    public int routeIndex = 0;
    public String origin;
    public int routeGroup;
    public String waypoints;
    public String profile;
    public String format;
    public String routeName;
    public int routeMode;
    public String customProfile;
    /** Extra "key=value&..." parameters put in front of the ones the router builds. */
    public String extraParams;

    public boolean useRemote;
    public boolean useCache;

    /**
     * Each call resets format to "json" and starts a fresh bundle, so nothing from an earlier
     * parse survives.
     */
    public final void parseArgs(String[] args) {
        format = "json";
        bundle = new Bundle();

        StringBuffer extraParams = new StringBuffer();
        boolean isExtra = false;

        for (int i = 0; i < args.length; i++) {
            String item = args[i];
            if (item.startsWith("routecfg:")) {
                int idx = item.indexOf(":");
                item = item.substring(idx + 1);
            }
            // An "extraParams=a=1" item is cut to "a=1", and it and later items go into the extra
            // string instead of the bundle.
            if (item.startsWith("extraParams")) {
                int idx = item.indexOf("=");
                item = item.substring(idx + 1);
                isExtra = true;
            }
            if (item.startsWith("remoteProfile")) {
                isExtra = false;
            }

            // Items that do not split into exactly two parts, such as "a=b=c" or "flag", are
            // dropped.
            String[] p = item.split("=");
            if (p.length == 2) {
                // route_mode is also parsed into routeMode. A non-number is logged, and the raw
                // value is still stored.
                if (item.startsWith("route_mode")) {
                    try {
                        routeMode = Integer.parseInt(p[1]);
                    } catch (NumberFormatException e) {
                        Log2.i("BRouter", e.getMessage());
                    }
                }
                if (isExtra) {
                    if (extraParams.length() > 0) {
                        extraParams.append("&");
                    }
                    extraParams.append(p[0]);
                    extraParams.append("=");
                    extraParams.append(p[1]);
                } else {
                    bundle.putString(p[0], p[1]);
                }
            }
        }
        if (extraParams.length() > 0) {
            bundle.putString("extraParams", extraParams.toString());
        }
    }

    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("routecfg:");
        if (bundle != null) {
            String remoteProfile = null;
            int i = 0;
            // Keys follow keySet's order. remoteProfile is held back and appended last, so a
            // bundle holding only it yields "routecfg:&remoteProfile=...". A null bundle yields
            // just the prefix.
            for (String key : bundle.keySet()) {
                if (key.equals("remoteProfile")) {
                    remoteProfile = bundle.get(key).toString();
                    continue;
                }
                if (i > 0) {
                    buf.append("&");
                }
                buf.append(key);
                buf.append("=");
                buf.append(bundle.get(key).toString());
                i++;
            }
            if (remoteProfile != null) {
                buf.append("&");
                buf.append("remoteProfile");
                buf.append("=");
                buf.append(remoteProfile);
            }
        }
        return buf.toString();
    }

}
