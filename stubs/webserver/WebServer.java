// Stand-in for the outside HTTP server that the http, utilities and filetransfer APIs talk to:
// the JDK's com.sun.net.httpserver on 127.0.0.1 only.
//   /echo          answers 200 with "METHOD|Content-Type|X-Test header|request body"
//   /file?size=N   answers N bytes (byte i is i % 251), with Content-Length, 4096 bytes at a time;
//                  &delay=MS waits that long before each 4096 bytes
//   /zip           answers a zip archive holding hello.txt ("hello zip")
//   /slow?ms=MS    waits that long, then answers 200 "slow"
package webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class WebServer {
	private WebServer() {
	}

	// starts the server on 127.0.0.1 (port 0: any free port); returns its base URL
	public static String start(int port) {
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/echo", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			send(ex, 200, (ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Content-Type") + "|"
					+ ex.getRequestHeaders().getFirst("X-Test") + "|" + body).getBytes(StandardCharsets.ISO_8859_1));
		});
		server.createContext("/file", ex -> {
			int size = param(ex, "size", 0);
			long delay = param(ex, "delay", 0);
			ex.sendResponseHeaders(200, size);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < size; i += 4096) {
					Thread.sleep(delay);
					byte[] chunk = new byte[Math.min(4096, size - i)];
					for (int j = 0; j < chunk.length; j++) {
						chunk[j] = (byte) ((i + j) % 251);
					}
					out.write(chunk);
					out.flush();
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		server.createContext("/zip", ex -> {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry("hello.txt"));
				out.write("hello zip".getBytes(StandardCharsets.UTF_8));
			}
			send(ex, 200, zip.toByteArray());
		});
		server.createContext("/slow", ex -> {
			try {
				Thread.sleep(param(ex, "ms", 0));
			} catch (InterruptedException e) {
				return;
			}
			send(ex, 200, "slow".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static int param(HttpExchange ex, String name, int otherwise) {
		String query = ex.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return Integer.parseInt(pair.substring(name.length() + 1));
			}
		}
		return otherwise;
	}

	static void send(HttpExchange ex, int status, byte[] body) {
		try (OutputStream out = ex.getResponseBody()) {
			ex.sendResponseHeaders(status, body.length);
			out.write(body);
		} catch (Exception e) {
			// the client went away
		}
	}
}
