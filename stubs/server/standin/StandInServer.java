// Stand-in for the app's outside servers (its own server test-server.example and the other hosts
// that the code names): one HTTP server on port 80 of this machine, which stubs/hosts maps those
// names to, routing each request by its Host header. Used by the tests and by the Launcher.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer
{
	/** The data files of the stand-ins (stubs/data), and where they keep what clients sent. */
	public static final File DATA = new File(System.getProperty("standin.data", "stubs/data"));
	public static final File STORE = new File("target/standin-store");

	private static final Map<String, HttpHandler> hosts = new HashMap<String, HttpHandler>();
	private static HttpServer server;

	public static synchronized void start() throws IOException
	{
		// Each Robolectric sandbox (e.g. of a test class in native graphics mode) loads this class
		// anew, so the JVM-wide property tells that one of them already serves the port.
		if (server != null || System.getProperty("standin.running") != null)
			return;
		hosts.put("test-server.example", new AppServer());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.createContext("/", new Router());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("standin.running", "true");
	}

	private static class Router implements HttpHandler
	{
		@Override
		public void handle(HttpExchange exchange) throws IOException
		{
			try
			{
				String host = exchange.getRequestHeaders().getFirst("Host");
				HttpHandler handler = host == null ? null : hosts.get(host.replaceFirst(":\\d+$", ""));
				if (handler == null)
					send(exchange, 404, "text/plain", "unknown host " + host);
				else
					handler.handle(exchange);
			} catch (Exception e)
			{
				e.printStackTrace();
				send(exchange, 500, "text/plain", e.toString());
			} finally
			{
				exchange.close();
			}
		}
	}

	public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
	{
		send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
