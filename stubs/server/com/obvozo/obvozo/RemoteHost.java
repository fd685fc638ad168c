package com.obvozo.obvozo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's remote hosts (the podcast host and the SHOUTcast radio server), which can't
 * be had here. Serves the files of stubs/www at http://127.0.0.1:8089/, a never-ending audio stream
 * at /stream, and the stream's SHOUTcast status line at /7.html, computed from its own state.
 */
public final class RemoteHost {
	public static final int PORT = 8089;
	/** Settings of the radio server, reported by /7.html. */
	public static volatile int maxListeners = 32;
	public static volatile int bitrate = 128;
	public static volatile String songTitle = "Silence";

	private static HttpServer server;
	private static int listeners;
	private static int peakListeners;
	private static final Set<String> listenerAddresses = new HashSet<>();

	private RemoteHost() {
	}

	/** Starts the host once per process; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "remote-host");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", RemoteHost::serveFile);
		server.createContext("/stream", RemoteHost::serveStream);
		server.createContext("/7.html", RemoteHost::serveStatus);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void serveFile(HttpExchange exchange) throws IOException {
		File file = new File("stubs/www", exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String name = file.getName();
		exchange.getResponseHeaders().set("Content-Type",
				name.endsWith(".wav") ? "audio/wav" : name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream");
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Sends silent audio for as long as the client reads, counting it as a listener meanwhile. */
	private static void serveStream(HttpExchange exchange) throws IOException {
		synchronized (RemoteHost.class) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			byte[] chunk = new byte[1024];
			while (true) {
				out.write(chunk);
				out.flush();
				Thread.sleep(20);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away.
		} finally {
			synchronized (RemoteHost.class) {
				listeners--;
			}
			exchange.close();
		}
	}

	/** The SHOUTcast 7.html line: current, status, peak, max, unique listeners, bitrate, song title. */
	private static void serveStatus(HttpExchange exchange) throws IOException {
		String line;
		synchronized (RemoteHost.class) {
			line = listeners + ",1," + peakListeners + "," + maxListeners + "," + listenerAddresses.size() + ","
					+ bitrate + "," + songTitle;
		}
		byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
