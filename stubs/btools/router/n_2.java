// Stand-in for BRouter's RoutingEngine (obfuscated btools.router.n_2). The engine is not rebuilt:
// it reads no routing data and joins the waypoints by straight legs with a point every 100 m. An
// inner point that falls inside a no-go circle is moved out to the circle's edge.
package btools.router;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class n_2 {
    private static final double STEP_METRES = 100.0;
    private static final double METRES_PER_DEGREE = 6371000.0 * Math.PI / 180.0;

    public final File segmentDir;
    public final List<d_2> waypoints;
    public final m_2 routingContext;
    /** quiet: no progress output */
    public boolean C;
    /** the found track */
    public k_2 m;
    /** the raw track, before output */
    public k_2 n;
    /** the error message, null when a track was found */
    public String o;

    public n_2(File segmentDir, ArrayList<d_2> waypoints, m_2 routingContext) {
        this.segmentDir = segmentDir;
        this.waypoints = waypoints;
        this.routingContext = routingContext;
    }

    /** Computes the track; maxRunningTime in ms, 0 for no limit. On failure only o is set. */
    public void d(long maxRunningTime) {
        long start = System.currentTimeMillis();
        try {
            if (waypoints == null || waypoints.size() < 2) {
                o = "we need two lat/lon points at least!";
                return;
            }
            for (d_2 wp : waypoints) {
                if (wp.j < 0 || wp.j > 360000000 || wp.i < 0 || wp.i > 180000000) {
                    o = "invalid coordinate for " + wp.p;
                    return;
                }
            }
            k_2 track = new k_2();
            track.name = "brouter_" + (routingContext != null && routingContext.a != null ? routingContext.a : "route");
            track.nodes.add(copy(waypoints.get(0)));
            for (int k = 1; k < waypoints.size(); k++) {
                d_2 from = waypoints.get(k - 1);
                d_2 to = waypoints.get(k);
                int steps = (int) Math.max(1, Math.ceil(distance(from, to) / STEP_METRES));
                for (int s = 1; s < steps; s++) {
                    if (maxRunningTime > 0 && System.currentTimeMillis() - start > maxRunningTime) {
                        o = "operation killed by timeout";
                        return;
                    }
                    d_2 p = new d_2();
                    p.j = from.j + (int) Math.round((to.j - from.j) * (double) s / steps);
                    p.i = from.i + (int) Math.round((to.i - from.i) * (double) s / steps);
                    keepOutOfNogos(p);
                    track.nodes.add(p);
                }
                track.nodes.add(copy(to));
            }
            for (int k = 1; k < track.nodes.size(); k++) {
                track.distance += distance(track.nodes.get(k - 1), track.nodes.get(k));
            }
            n = track;
            m = track;
        } catch (Exception e) {
            o = e.toString();
        }
    }

    /** Moves p radially out to the edge of every no-go circle it lies in (north when at the centre). */
    private void keepOutOfNogos(d_2 p) {
        if (routingContext == null || routingContext.w == null) {
            return;
        }
        for (d_2 nogo : routingContext.w) {
            if (!nogo.s || !(nogo.q > 0)) {
                continue;
            }
            double metresPerDegreeLon = METRES_PER_DEGREE * Math.cos(Math.toRadians(nogo.i / 1e6 - 90.0));
            double dx = (p.j - nogo.j) / 1e6 * metresPerDegreeLon;
            double dy = (p.i - nogo.i) / 1e6 * METRES_PER_DEGREE;
            double d = Math.hypot(dx, dy);
            if (d >= nogo.q) {
                continue;
            }
            if (d == 0) {
                dx = 0;
                dy = 1;
                d = 1;
            }
            double scale = nogo.q / d;
            p.j = nogo.j + (int) Math.round(dx * scale / metresPerDegreeLon * 1e6);
            p.i = nogo.i + (int) Math.round(dy * scale / METRES_PER_DEGREE * 1e6);
        }
    }

    private static d_2 copy(d_2 wp) {
        d_2 p = new d_2();
        p.i = wp.i;
        p.j = wp.j;
        p.p = wp.p;
        return p;
    }

    /** Great-circle distance in metres. */
    static double distance(d_2 a, d_2 b) {
        double lat1 = Math.toRadians(a.i / 1e6 - 90.0);
        double lat2 = Math.toRadians(b.i / 1e6 - 90.0);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians((b.j - a.j) / 1e6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
