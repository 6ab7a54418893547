/*
 * Gives each test its own JDK HttpServer on the loopback address, started before the test and
 * stopped after it. Handlers from answer and serveFile first drain and record the request, so
 * tests can read requestHeaders and requestBodies by arrival index. They then reply through send,
 * which can throttle by sleeping before each 16 KB chunk. serveFile also honours Range with 206
 * replies, and static helpers build gzip bodies and repeatable bytes and wait by polling.
 */
package com.belvilor.android.framework;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.junit.rules.ExternalResource;

/** A server on 127.0.0.1 for a test, stopped after it; it keeps the headers and body of each request. */
public class TestServer extends ExternalResource {
	public final List<Headers> requestHeaders = new CopyOnWriteArrayList<Headers>();
	public final List<String> requestBodies = new CopyOnWriteArrayList<String>();
	private final int port;
	private HttpServer server;

	/** Port 0 takes any free port. */
	public TestServer(int port) {
		this.port = port;
	}

	@Override
	protected void before() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// A cached pool serves parallel requests, such as several download threads, at once;
		// without an executor HttpServer handles them one by one on its own thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		// Reads the bound port, so with port 0 it gives the port picked at start; it is valid only
		// after before().
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	protected void after() {
		server.stop(0);
	}

	/** Answers path with code and body, and the header names and values given in pairs. */
	public void answer(String path, int code, byte[] body, String... headers) {
		server.createContext(path, exchange -> {
			keep(exchange);
			// headers must hold name and value pairs.
			for (int i = 0; i < headers.length; i += 2) {
				exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
			}
			send(exchange, code, body, 0);
		});
	}

	/** Serves body at path, honouring a Range header; waits delayMillis before each 16 KB. */
	public void serveFile(String path, byte[] body, long delayMillis) {
		server.createContext(path, exchange -> {
			keep(exchange);
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range == null) {
				send(exchange, 200, body, delayMillis);
				return;
			}
			String[] bounds = range.substring("bytes=".length()).split("-");
			int start = Integer.parseInt(bounds[0]);
			// Example: bytes=100000-307199 on 307200 bytes gives start 100000 and end 307199;
			// bytes=100000- splits into one part, so end becomes the last index.
			int end = bounds.length > 1 ? Integer.parseInt(bounds[1]) : body.length - 1;
			exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
			send(exchange, 206, Arrays.copyOfRange(body, start, end + 1), delayMillis);
		});
	}

	private void keep(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = exchange.getRequestBody().read(buffer)) != -1) {
			body.write(buffer, 0, n);
		}
		requestHeaders.add(exchange.getRequestHeaders());
		requestBodies.add(body.toString("UTF-8"));
	}

	private static void send(HttpExchange exchange, int code, byte[] body, long delayMillis) throws IOException {
		// A length of -1 tells HttpServer there is no body, because 0 would mean chunked.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int off = 0; off < body.length; off += 16 * 1024) {
				// A 100 ms delay over 300 KB means 19 chunks, about 1.9 seconds.
				Thread.sleep(delayMillis);
				out.write(body, off, Math.min(16 * 1024, body.length - off));
				out.flush();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// the client went away
		}
		exchange.close();
	}

	public static byte[] gzip(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes("UTF-8"));
		}
		return bytes.toByteArray();
	}

	/** n bytes that differ from one position to the next. */
	public static byte[] bytes(int n) {
		byte[] bytes = new byte[n];
		// Seeding with n makes equal sizes give equal bytes on every run.
		new java.util.Random(n).nextBytes(bytes);
		return bytes;
	}

	/** Polls until the condition holds, for at most ten seconds. */
	public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// 200 tries of 50 ms make the ten seconds; the last call decides, so a condition met
		// during the final sleep still counts.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		return condition.call();
	}
}
