/*
 * Thread that accepts TCP connections on a given port and hands each accepted socket, together
 * with the asset manager, to a new WorkerThread. The accept loop ends only when socket creation or
 * accept throws an IOException, which is logged before the listener is closed.
 */
package app.server;

import android.content.res.AssetManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import app.track.WorkerThread;

import app.log.Log2;

public final class WebServer extends Thread {
    public Socket clientSocket;
    /** The listening socket; closing it (WebServerService.onDestroy) ends the loop. */
    public ServerSocket socket;
    public final AssetManager assets;
    public final int port;

    public WebServer(int port, AssetManager assets) {
        this.assets = assets;
        this.port = port;
    }

    @Override
    public void run() {
        ServerSocket listener = null;
        try {
            listener = socket = new ServerSocket(port);
            while (true) {
                // clientSocket is overwritten by each accept, so it only refers to the latest
                // connection.
                clientSocket = listener.accept();
                new WorkerThread(clientSocket, assets).start();
            }
        } catch (IOException e) {
            Log2.i("WebServer", e.getMessage());
        } finally {
            // listener is null only if the ServerSocket constructor threw, for example when the
            // port is already in use.
            if (listener != null) {
                try {
                    listener.close();
                } catch (IOException e) {
                    Log2.i("WebServer", e.getMessage());
                }
            }
        }
    }

}
