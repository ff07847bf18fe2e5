/*
 * Serves HTTP on a free localhost port for the tests. Tests read requests and set status or reply
 * before the call they want answered.
 */
package com.renrotec.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An HTTP server on this machine for the tests: it keeps each request as "METHOD Upload-Json body"
 * and answers with the status and body set.
 */
public class LocalServer implements HttpHandler
{
	/**
	 * Synchronized because the server's dispatcher thread adds requests while the test thread
	 * reads them.
	 */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public int status = 200;
	public String reply = "ok";
	private final HttpServer server;

	public LocalServer() throws IOException
	{
		// Port 0 lets the system choose a free port; url() reads back the one it picked.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() { return "http://localhost:" + server.getAddress().getPort() + "/"; }

	public void stop() { server.stop(0); }

	public void handle(HttpExchange exchange) throws IOException
	{
		// A request without the Upload-Json header is kept with "null" in that place.
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Upload-Json") + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		byte[] body = reply.getBytes("UTF-8");
		// The length is known ahead, so the reply is sent with a fixed Content-Length.
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
