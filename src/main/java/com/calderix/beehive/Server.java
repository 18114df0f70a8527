/*
 * Listens with a blocking accept loop on its own thread. Each accepted socket goes into a shared
 * set, and a ServerHandler is started for it with a reference back to this server. remove takes a
 * socket out of that set and closes it. Status text, the listening address and the reason for
 * stopping, goes to the UI Handler as a Bundle under the key "msg".
 */
package com.calderix.beehive;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/**
 * The local web server: accepts clients on host:port and hands each to a ServerHandler.
 */
public class Server extends Thread {
	private ServerSocket socket;
	private Handler handler;
	private Context ctx;
	/**
	 * Guarded by synchronizing on the set itself, because run adds to it on the accept thread
	 * while remove may be called from another thread.
	 */
	private Set<Socket> clients = new HashSet<Socket>();

	public Server(String host, int port, Handler handler, Context ctx) throws IOException {
		// A backlog of 0 makes ServerSocket use its default queue length, and binding to the
		// resolved host limits which interface accepts clients.
		this.socket = new ServerSocket(port, 0, InetAddress.getByName(host));
		this.handler = handler;
		this.ctx = ctx;
	}

	public void run() {
		report("Listening on " + socket.getLocalSocketAddress());

		while (true) {
			try {
				Socket client = socket.accept();

				synchronized (clients) {
					clients.add(client);
				}
				new ServerHandler(client, this, ctx).start();
			} catch (IOException e) {
				report("Server stopped: " + e);
				return;
			}
		}
	}

	public void remove(Socket client) {
		synchronized (clients) {
			clients.remove(client);
		}

		try {
			client.close();
		} catch (IOException ignored) {
			// Already closed.
		}
	}

	private void report(String text) {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("msg", text);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
