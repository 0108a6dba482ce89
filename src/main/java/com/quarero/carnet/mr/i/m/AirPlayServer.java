/*
 * Opens a TCP server socket on a port the system picks and accepts at most one connection on a
 * background thread. getPort reads the chosen port back. The accepted socket and the server socket
 * are shared fields that stopServer closes, so startServer must run first.
 */
package com.quarero.carnet.mr.i.m;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class AirPlayServer {
    public static String TAG = "wcs";
    private ServerSocket serverSocket = null;
    private Socket socket = null;

    private AcceptThread acceptThread = null;

    class AcceptThread extends Thread {
        @Override
        public void run() {
            // Each thread accepts at most one connection; the socket is logged and not read, and
            // stopServer closes it.
            if (!serverSocket.isClosed()) {
                try {
                    Log.d(TAG, "accept begin");
                    socket = serverSocket.accept();
                    Log.d(TAG, "accept end " + socket);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public void startServer() {
        try {
            // Port 0 asks the system for any free port, which getPort then reports.
            serverSocket = new ServerSocket(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        acceptThread = new AcceptThread();
        acceptThread.start();
    }

    public void stopServer() {
        try {
            // Closing the server socket makes an accept that is still blocked throw, which ends
            // AcceptThread.
            serverSocket.close();
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getPort(){
        if (serverSocket != null){
            return serverSocket.getLocalPort();
        }
        // Returns 0 before startServer, or when the socket could not be opened.
        return 0;
    }
}
