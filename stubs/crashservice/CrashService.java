/*
 * Stand-in for the crash service, a server that can't be had here. It takes the agent's posts on
 * this machine, prints each with its Upload-Json header and answers 200 with a short body.
 * Start it beside the app with: java -cp target/classes crashservice.CrashService [port]
 */
package crashservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class CrashService
{
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Upload-Json: " + exchange.getRequestHeaders().getFirst("Upload-Json"));
				System.out.println(body);
				byte[] reply = "ok".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		server.start();
		System.out.println("crash service on http://localhost:" + port + "/");
	}
}
