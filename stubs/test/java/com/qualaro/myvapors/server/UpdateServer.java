/*
 * Stand-in for the vendor's update server (www.vendor.example), which can't be had here.
 * An HTTP server on loopback serving the versions page ("v" + the version its caller gives,
 * what AboutActivity reads after skipping the first character) at /myvapors/versions.html
 * and the APK bytes it is given at /download/app/myVapors.apk. While it runs, the JVM's
 * standard proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=its port) send every
 * plain-HTTP address to it, so the app keeps its own addresses; close() clears them.
 */
package com.qualaro.myvapors.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer implements AutoCloseable {
	private final HttpServer server;

	public UpdateServer(String version, byte[] apk) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		serve("/myvapors/versions.html", "text/html", ("v" + version).getBytes(StandardCharsets.US_ASCII));
		serve("/download/app/myVapors.apk", "application/vnd.android.package-archive", apk);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private void serve(String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals(path);
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	@Override
	public void close() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
