/*
 * Runs a TCP server thread that accepts up to ten clients and hands each one to a ClientHandler,
 * and it builds position text in three formats: NMEA lines (RMC plus WIMWD and WIVWR), gpsd-style
 * JSON (TPV, with a SKY report on every fifth call) and an "O=" record. The data comes from the
 * lastLocation and tracker fields, and the builders only read them. buildNextReport and
 * buildNmeaBurst both advance sentenceCounter, so calling both shifts which calls take their
 * every-fifth branch. stopServer sets the stop flag, waits on each registered handler, then closes
 * the listening socket so that run's accept loop ends.
 */
package app.gps2;

import android.net.TrafficStats;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.track.ExtendedLocation;
import app.track.GpsTracker;

import app.gps.NmeaParser;

import app.log.Log2;
import app.log.GeoFormat;

public final class GpsNmeaServer extends Thread
{
    public int port;
    public ServerSocket serverSocket = null;
    /**
     * Source for the RMC, O= and wind sentences; while it is null those builders return an empty
     * string, or ",O=?" for buildOgpsSentence.
     */
    public ExtendedLocation lastLocation = null;
    public GpsTracker tracker = null;
    public static final String[] usedPrns = new String[60];
    /**
     * Starts at 1 and is checked before it is incremented, so the every-fifth branch first fires
     * on the fifth call.
     */
    public int sentenceCounter = 1;
    public boolean sendSatellites = false ;
    public long timeDelta = 0;
    public int hundredths = 0;
    /**
     * Drives the TPV mode: a count of 0 (or less) gives mode 0, 1 to 3 gives mode 2, and more than
     * 3 gives mode 3.
     */
    public int usedCount = 0;
    /**
     * Every access synchronizes on the list itself, so run and stopServer never touch it at the
     * same time.
     */
    public final ArrayList clientThreads = new ArrayList();
    /**
     * Null slots are skipped and the other slots are joined with no separator added, so each
     * stored fragment must carry its own comma.
     */
    public static final String[] satelliteJson = new String[60];
    public boolean stopRequested = false;
    public long lastTime = -1;
    public long timeSeconds = 0;
    public float climbRate = 0;
    public double lastAltitude = 0;
    /**
     * Flipped on each buildOgpsSentence call, so the first record is tagged RMC, the next GGA, and
     * so on.
     */
    public boolean useGgaNext = false;
    
    public GpsNmeaServer(int port, GpsTracker gpsTracker)
    {
        // The constructor does not start the thread, so start() must be called before run accepts
        // clients.
        setName("gpsd");
        this.tracker = gpsTracker;
        this.port = port;
    }
    
    /**
     * The stop flag comes first so that no new handler is registered; then each handler is asked
     * to exit, and closing the socket makes a blocked accept throw SocketException so that run
     * leaves its loop.
     */
    public final void stopServer()
    {          
        this.stopRequested = true;
        
        Object[] handlers;
        synchronized (this.clientThreads)
        {
            // The list is copied under its lock, and the handlers are waited on after the lock is
            // released, so run's registration block is not blocked during those waits.
            handlers = this.clientThreads.toArray();
        }
        for (int i = 0; i < handlers.length; i++)
        {
            ClientHandler thread = (ClientHandler)handlers[i];
            thread.requestExitAndWait();            
        }

        try
        {
            if (this.serverSocket != null)
            {
                this.serverSocket.close();
            }
            // Waits at most 100 ms for run to return; an interrupt just ends the wait.
            join(100);
        }
        catch (InterruptedException localInterruptedException)
        {
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Cleared even when close fails, so a second stopServer call skips the close.
            this.serverSocket = null;            
        }                
    }
    
    /**
     * Returns "" when lastLocation is null; otherwise returns one $GPRMC line with UTC time,
     * position, speed in knots, course and date, ended by "*", the checksum and CRLF.
     */
    public final String buildRmcSentence()
    {
        StringBuilder command = new StringBuilder();
        String str = null;

        if (this.lastLocation == null)
        {
            str = new String();
            return str;
        }

        command.append("$GPRMC");
        command.append(",");

        double lat = this.lastLocation.getLatitude();
        double lon = this.lastLocation.getLongitude();
        float speedKnots = (float) GeoFormat.msToKnots(this.lastLocation.getSpeed());
        float course_d = this.lastLocation.getBearing();
        long time = this.lastLocation.getTime();

        SimpleDateFormat sdfSecs = new SimpleDateFormat("HHmmss.SS");
        Calendar cal = Calendar.getInstance();
        int timeZoneMs = cal.get(Calendar.ZONE_OFFSET);
        int daylightZoneMs = cal.get(Calendar.DST_OFFSET);
        // Subtracting the current zone and DST offsets makes the default-zone formatter print UTC
        // digits; the offsets come from the present moment, not from the fix time.
        time -= timeZoneMs + daylightZoneMs;
        
        cal.setTimeInMillis(time);
        String timeText = sdfSecs.format(cal.getTime());

        // With 789 ms, "HHmmss.SS" gives "123456.789", and the substring keeps "123456.78"; with 5
        // ms it gives "123456.05", which is already nine characters.
        command.append(timeText.substring(0, 9));

        command.append(",");
        // The status field is always A, whatever the fix.
        command.append("A");
        command.append(",");

        // latitude as ddmm.mmmm,N/S, followed by the longitude degrees
        String latPart = String.format("%s%03d", new Object[]
        {
            String.format("%s,%c,", new Object[]
            {
                String.format("%s%04d", new Object[]
                {
                    String.format("%s%02d.", new Object[]
                    { 
                        String.format("%02d", new Object[]{ Integer.valueOf( (int)Math.abs(lat))}), 
                        Integer.valueOf((int)Math.abs((Math.abs(lat) - (int)Math.abs(lat)) * 60D))
                    }), 
                    Integer.valueOf((int)Math.abs((Math.abs((Math.abs(lat) - (int)Math.abs(lat)) * 60D) - (int)Math.abs((Math.abs(lat) - (int)Math.abs(lat)) * 60D)) * 10000D))
                }), Character.valueOf(lat > 0.0D ? 'N' : 'S')
            }), Integer.valueOf((int)Math.abs(lon))
        });        
        
        // Degrees, whole minutes and the minute fraction times 10000 are each truncated, not
        // rounded. For example, lat 48.5 and lon -2.25 give latPart "4830.0000,N,002", and this
        // line completes it as "4830.0000,N,00215.0000,W".
        command.append(String.format("%s,%c", new Object[]{ String.format("%s%04d", new Object[]
        {            
            String.format("%s%02d.", new Object[]
            {
                latPart, 
                Integer.valueOf((int)Math.abs((Math.abs(lon) - (int)Math.abs(lon)) * 60D))
            }), 
            Integer.valueOf((int)Math.abs((Math.abs((Math.abs(lon) - (int)Math.abs(lon)) * 60D) - (int)Math.abs((Math.abs(lon) - (int)Math.abs(lon)) * 60D)) * 10000D))
            
        }), Character.valueOf(lon > 0.0D ? 'E' : 'W')}));
        
        command.append(",");
        // Speed and course are appended with float toString, e.g. "5.0" or "12.345".
        command.append(speedKnots);
        command.append(",");
        command.append(course_d);

        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
        command.append(",");
        // The date comes from the same shifted calendar, so it is the UTC date that matches the
        // time field.
        command.append(sdf.format(cal.getTime()));
        command.append(",0.0,E");
        command.append(",");
        command.append("A");
        command.append("*");

        // The checksum is computed over the whole text so far, "$" through "*".
        String chksum = NmeaParser.nmeaChecksum(command.toString());
        command.append(chksum);
        command.append("\r\n");
        return command.toString();
    }
    
    /**
     * Returns one TPV line; when sentenceCounter is a multiple of 5, a SKY object holding
     * tracker.accuracy as hdop and the stored satellite fragments comes first, on its own line.
     */
    public final String buildNextReport()
    {
        StringBuilder gpsd = new StringBuilder();
        
        sendSatellites = true;
        
        if (sentenceCounter%5==0)
        {
            StringBuilder gsv = new StringBuilder();
            gsv.append("{\"class\":\"SKY\",\"tag\":\"GSV\",\"device\":\"AFTrack GPS Device\"");
            gsv.append(",\"hdop\":");
            gsv.append(GeoFormat.formatPlainDecimal(tracker.accuracy));
            gsv.append(",\"satellites\":[");
            
            for (String s:satelliteJson)
            {
                if (s != null)
                {
                    gsv.append(s);
                }
            }
            
            gsv.append("]}");
            
            gpsd.append(gsv.toString());
            gpsd.append("\n");
            gpsd.append(buildTpvJson());
        }
        else
        {
            gpsd.append(buildTpvJson());
        }
        
        sentenceCounter++;
        return gpsd.toString();
    }
    
    /**
     * Latitude, longitude, altitude, speed and bearing come from tracker, the mode from usedCount
     * and climb from climbRate; lastLocation gives only the time, which is left empty when it is
     * null.
     */
    public final String buildTpvJson()
    {
        StringBuilder tpv = new StringBuilder();
        tpv.append("{\"class\":\"TPV\",\"tag\":\"GLL\",\"device\":\"AFTrack GPS Device\"");
        tpv.append(",\"mode\":");
        String xfixmode = "0";
        // For example, usedCount 3 gives mode 2 and usedCount 4 gives mode 3.
        if (usedCount > 0 && usedCount <= 3)
        {
            xfixmode = "2";
        }
        else
        {
            if (usedCount > 3)
            {
                xfixmode = "3";
            }
        }
        
        tpv.append(xfixmode);
        tpv.append(",\"time\":\"");

        String jsonTime = null;
        if (lastLocation == null)
        {
            jsonTime = new String();            
        }
        else
        {
            long time = this.lastLocation.getTime();
            
            SimpleDateFormat sdfSecs = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.S\'Z\'");
            Calendar cal = Calendar.getInstance();
            int timeZoneMs = cal.get(Calendar.ZONE_OFFSET);
            int daylightZoneMs = cal.get(Calendar.DST_OFFSET);
            // Uses the same zone shift as the RMC builder, so the "Z"-suffixed time holds UTC
            // digits.
            time -= timeZoneMs + daylightZoneMs;
            
            cal.setTimeInMillis(time);
            jsonTime = sdfSecs.format(cal.getTime());            
        }
        
        tpv.append(jsonTime);
        
        tpv.append("\",\"ept\":0,\"lat\":");
        tpv.append(tracker.latitude);
        tpv.append(",\"lon\":");
        tpv.append(tracker.longitude);
        
        tpv.append(",\"alt\":");
        tpv.append(GeoFormat.formatPlainDecimal(tracker.getGpsAltitude()));
        
        tpv.append(",\"speed\":");
        // tracker.speed is taken as knots and converted to metres per second for the TPV speed
        // field.
        tpv.append(GeoFormat.formatPlainDecimal(GeoFormat.knotsToMs(tracker.speed)));

        tpv.append(",\"track\":");
        tpv.append(GeoFormat.formatPlainDecimal(tracker.getBearing2()));
        
        tpv.append(",\"climb\":");
        tpv.append(climbRate);
        
        tpv.append("}");
        
        return tpv.toString();        
    }
    
    
    @Override
    public final void run()
    {
        // Listens on port and wakes from accept every 10 s to recheck stopRequested. A timeout
        // loops again, while a SocketException, such as the one stopServer causes, or any other
        // IOException ends the loop.
        try
        {
            // Tags this thread's socket traffic for Android network statistics; the finally block
            // clears the tag again.
            TrafficStats.setThreadStatsTag(61453);
            try
            {
                this.serverSocket = new ServerSocket(this.port);
                this.serverSocket.setSoTimeout(10000);
                
                Socket client;
                while (!this.stopRequested)
                {                    
                    try {
                        client = this.serverSocket.accept();
                        client.setKeepAlive(true);
                    }
                    catch (SocketTimeoutException localSocketTimeoutException)
                    {
                        continue;
                    }
                    catch (SocketException e)
                    {
                        Log2.i("gpsd", "Polling: " + e.getMessage());
                        break;
                    }
                    catch (IOException localIOException1) {
                        localIOException1.printStackTrace();
                        break;
                    }
                    // stopServer sets the flag before it takes this lock, so a client accepted
                    // during shutdown is either in the snapshot or closed here, never missed. A
                    // size above 9 means ten handlers are already running.
                    synchronized (this.clientThreads)
                    {
                        // at most 10 client threads are served
                        if (this.stopRequested || this.clientThreads.size() > 9) {
                            try {
                                client.close();
                            }
                            catch (IOException localIOException2) {
                            }
                            continue;
                        }
                        
                        ClientHandler chandler = new ClientHandler(client, this);
                        // The handler is registered before it starts, so a snapshot taken after
                        // this point includes it.
                        clientThreads.add(chandler);
                        chandler.start();
                    }
                }
            }
            catch (Exception e) {
                // A failure to bind the port ends up here, and the thread exits without retrying.
                Log2.i("gpsd", "Error on Server Socket Connect!:");
                e.printStackTrace();
            }
        }
        finally
        {
            TrafficStats.clearThreadStatsTag();  
        }           
    }
    
    /**
     * Builds a space-separated O= record: a GGA/RMC tag, then timeSeconds.hundredths, a fixed
     * 0.005, lat, lon, altitude, bearing, speed in km/h, fixed values, and "?" for each unknown
     * field.
     */
    public final String buildOgpsSentence() {
                        
        String ret = null;
        
        if (lastLocation == null)
        {
            ret = ",O=?";
            return ret;
        }
        
        double lat = this.lastLocation.getLatitude();
        double lon = this.lastLocation.getLongitude();
        // Speed in m/s times 3.6, so 10 m/s becomes 36.0.
        float speedKmh = this.lastLocation.getSpeed() * 3.6F;
        ret = ",O=";
        
        if (useGgaNext)
        {
            ret += "GGA ";
        }
        else
        {
            ret += "RMC ";
        }
        useGgaNext = !useGgaNext;

        ret += timeSeconds + ".";
        // Both values are appended as plain numbers, so timeSeconds 100 and hundredths 25 give
        // "100.25".
        ret += hundredths + " 0.005";
        ret += " " + lat;
        ret += " " + lon;
        ret += " " + this.lastLocation.getAltitude();
        ret += " ?";
        ret += " ?";
        ret += " " + this.lastLocation.getBearing();
        ret += " " + speedKmh;
        ret += " 0.000";
        ret += " ?";
        ret += " ?";
        ret += " ?";
        ret += " 3";
        
        return ret;
    }
       

    /**
     * Every call emits an RMC line. When the counter is not a multiple of 5, the two wind
     * sentences follow it, and either may be empty.
     */
    public final String buildNmeaBurst()
    {
        String ret = null;
        StringBuilder na = new StringBuilder();
        
        if (sentenceCounter%5==0)
        {
            //GPRMC
            na.append(buildRmcSentence());
        }
        else
        {
            //GPRMC
            na.append(buildRmcSentence());            

            //WIMWD
            na.append(buildWimwdSentence());
            
            //WIVWR
            na.append(buildWivwrSentence());
        }
        
        sentenceCounter++;
        ret = na.toString();
        return ret;
    }
    
    /**
     * Returns "" when there is no location, when targetSpeed is negative, or when the location
     * speed is below GpsTracker.speedThreshold; otherwise returns a checksummed $WIVWR line.
     */
    private String buildWivwrSentence() {
        
        String ret = null;
        StringBuilder vwr = null;
        
        if (lastLocation == null) {
            ret = new String();
            return ret;
        }

        if (lastLocation.targetSpeed < 0)
        {
            ret = new String();
        }
        else {
           
            if (lastLocation.getSpeed() < GpsTracker.speedThreshold)
            {
                ret = new String();
                return ret;
            }            

            vwr = new StringBuilder();
            vwr.append(String.format(Locale.US, "$WIVWR,"));
            // The sign of targetBearing picks the side: -45 gives "45.0,L," while 30 or 0 gives an
            // R.
            vwr.append(String.format(Locale.US, "%3.1f,%s,"
                    , new Object[] { Math.abs(lastLocation.targetBearing), 
                        (lastLocation.targetBearing < 0 ? "L" : "R") }));
            // wind angel
            // wind speed
            vwr.append(String.format(Locale.US, "%3.1f,N,"
                    , new Object[] {GeoFormat.msToKnots(lastLocation.targetSpeed)}));
            vwr.append(String.format(Locale.US, "%3.1f,M,"
                    , new Object[] {lastLocation.targetSpeed}));
            // For example, targetSpeed 5 gives "5.0,M," and then "18.0,K*"; Locale.US keeps the
            // decimal point a dot, as the comma-separated fields need.
            vwr.append(String.format(Locale.US, "%3.1f,K*"
                    , new Object[] {lastLocation.targetSpeed * 3.6}));

            String chksum = NmeaParser.nmeaChecksum(vwr.toString());

            vwr.append(chksum);
            vwr.append("\r\n");            

            ret = vwr.toString();
        }
        
        return ret;
    }


    /**
     * Returns "" when there is no location or satelliteCount is negative; otherwise dilution fills
     * the true-direction field, the magnetic field is fixed at 0.0, and satelliteCount fills both
     * speed fields, in knots via msToKnots and as given.
     */
    private String buildWimwdSentence() {
        
        String ret = null;
        StringBuilder wimwd = null;
        
        if (lastLocation == null) {
            ret = new String();
            return ret;
        }

        if (lastLocation.satelliteCount < 0)
        {
            ret = new String();
        }
        else {            
            wimwd = new StringBuilder();
            wimwd.append(String.format(Locale.US, "$WIMWD,"));            
            wimwd.append(String.format(Locale.US, "%3.1f,T,", new Object[] { lastLocation.dilution }));
            wimwd.append(String.format(Locale.US, "%3.1f,M,", new Object[] { 0.0D }));
            wimwd.append(String.format(Locale.US, "%3.1f,N,", new Object[] {GeoFormat.msToKnots(lastLocation.satelliteCount)}));
            wimwd.append(String.format(Locale.US, "%3.1f,", new Object[] {lastLocation.satelliteCount}));
            // wind speed M/s
            wimwd.append("M*");
            // The checksum covers the whole text, "$" through "*", before it is appended.
            String chksum = NmeaParser.nmeaChecksum(wimwd.toString());
            wimwd.append(chksum);
            wimwd.append("\r\n");
            
            ret = wimwd.toString();
        }
        return ret;        
    }
    
}
