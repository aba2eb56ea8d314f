/*
 * Contract for a feed thread: start it, send text, set source, shut down.
 */
package ais;

import java.io.IOException;

/**
 * handle an ais feed.
 *
 */
public interface AisFeed {
    public void send ( String s ) throws IOException;
    public void shutdown ();

    void setSource(String hostPort);
    public void start ();
}
