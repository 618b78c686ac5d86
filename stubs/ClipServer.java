/*
 * Stand-in for the clip server that PororoMain downloads from, which can't be reached here. It
 * serves the files under a folder by their path under it (<folder>/a/f_1.mp4 answers /a/f_1.mp4)
 * with their real length, and a 404 for a missing file. The app reaches it
 * through the JVM's http.proxyHost/http.proxyPort set to 127.0.0.1 and its port.
 * Start: java stubs/ClipServer.java <folder> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ClipServer {
	public static HttpServer start(Path folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream body = exchange.getResponseBody()) {
					Files.copy(file, body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Path.of(args[0]), Integer.parseInt(args[1]));
	}
}
