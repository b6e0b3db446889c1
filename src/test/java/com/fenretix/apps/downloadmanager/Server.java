package com.fenretix.apps.downloadmanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves the tests on loopback as real servers do: Content-Length, Last-Modified and 206 for a
 * Range whose If-Range, if any, still matches. Any path gets the body; under /slow/ a whole reply
 * stops halfway until its gate opens; /missing gets 404, /chunked a reply without Content-Length,
 * /later/ 404 until failing is false, /short/ half the body, and /plain/ no Last-Modified.
 */
class Server implements AutoCloseable {

	/**
	 * These are volatile because handlers run on pool threads while the tests change these fields.
	 */
	volatile byte[] body = new byte[200000];
	volatile CountDownLatch gate = new CountDownLatch(1);
	volatile boolean failing = true;
	volatile String range, ifRange, modified = "Sat, 12 Dec 2026 10:00:00 GMT";
	private final HttpServer http;

	Server() throws IOException {
		new Random(7).nextBytes(body);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	void open() {
		gate.countDown();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// Read once per request, so a reply in flight keeps its body and gate when a test swaps
		// them.
		byte[] body = this.body;
		CountDownLatch gate = this.gate;
		// Kept from the latest request for the tests to inspect.
		range = exchange.getRequestHeaders().getFirst("Range");
		ifRange = exchange.getRequestHeaders().getFirst("If-Range");
		if (!path.contains("/plain/"))
			exchange.getResponseHeaders().add("Last-Modified", modified);
		if (path.equals("/missing") || (path.startsWith("/later/") && failing)) {
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(404, -1);
		} else if (path.startsWith("/chunked")) {
			// A length of 0 makes the reply chunked, with no Content-Length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(body);
		} else if (path.startsWith("/short/")) {
			// Announces the whole length but sends half, so the client sees the stream end early.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body, 0, body.length / 2);
		} else if (range != null && (ifRange == null || ifRange.equals(modified))) {
			// Takes the digits of an open-ended range: "bytes=120000-" gives 120000, answered as
			// "bytes 120000-199999/200000" with 80000 bytes.
			int from = Integer.parseInt(range.replaceAll("\\D", ""));
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			exchange.sendResponseHeaders(206, body.length - from);
			exchange.getResponseBody().write(body, from, body.length - from);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body, 0, body.length / 2);
			out.flush();
			try {
				// Waits at most 20 s, so a gate that is never opened cannot hang the run.
				if (path.startsWith("/slow/"))
					gate.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			out.write(body, body.length / 2, body.length - body.length / 2);
		}
		exchange.close();
	}

	@Override
	public void close() {
		// Opens the gate first so held replies finish before the server stops.
		open();
		http.stop(0);
	}
}
