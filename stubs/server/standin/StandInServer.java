// Stand-in for the app's outside servers (its own server test-server.example and the other hosts
// that the code names): one HTTP server on port 80 of this machine, which stubs/hosts maps those
// names to, routing each request by its Host header; and the same on https, port 443, with the keystore that
// the build makes (system property standin.keystore, password changeit). Used by the tests and by the Launcher.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer
{
	/** The data files of the stand-ins (stubs/data), and where they keep what clients sent. */
	public static final File DATA = new File(System.getProperty("standin.data", "stubs/data"));
	public static final File STORE = new File("target/standin-store");

	private static final Map<String, HttpHandler> hosts = new HashMap<String, HttpHandler>();
	private static HttpServer server;
	private static HttpsServer httpsServer;

	public static synchronized void start() throws IOException
	{
		// A test class in another Robolectric sandbox (another graphics mode, say) loads these classes
		// anew: the server that runs is kept in the JVM's properties, and another sandbox's is stopped.
		Object running = System.getProperties().get(StandInServer.class.getName());
		if (server != null && running == server)
			return;
		if (running instanceof HttpServer)
			((HttpServer) running).stop(0);
		Object runningHttps = System.getProperties().get(StandInServer.class.getName() + ".https");
		if (runningHttps instanceof HttpServer)
			((HttpServer) runningHttps).stop(0);
		hosts.put("test-server.example", new AppServer());
		hosts.put("www.findagrave.com", new GraveSite());
		hosts.put("api.wikilocation.org", new WikiLocation());
		hosts.put("maps.googleapis.com", new PlacesApi());
		hosts.put("gdata.youtube.com", new YouTube());
		hosts.put("img.youtube.com", new YouTube());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.createContext("/", new Router());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.getProperties().put(StandInServer.class.getName(), server);
		httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		// Clients get the build keystore's certificate, not the real hosts' ones, so https works
		// only where that certificate is trusted.
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		httpsServer.createContext("/", new Router());
		httpsServer.setExecutor(Executors.newCachedThreadPool());
		httpsServer.start();
		System.getProperties().put(StandInServer.class.getName() + ".https", httpsServer);
	}

	private static SSLContext sslContext() throws IOException
	{
		try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore")))
		{
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(in, "changeit".toCharArray());
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			return ssl;
		} catch (IOException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	private static class Router implements HttpHandler
	{
		@Override
		public void handle(HttpExchange exchange) throws IOException
		{
			try
			{
				String host = exchange.getRequestHeaders().getFirst("Host");
				// Any Host not listed answers 404 here; nothing is forwarded to the real servers.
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

	/** The request's query parameters, decoded. */
	public static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> ret = new HashMap<String, String>();
		String q = exchange.getRequestURI().getRawQuery();
		for (String kv : q == null ? new String[0] : q.split("&"))
			ret.put(kv.replaceFirst("=.*", ""), URLDecoder.decode(kv.replaceFirst("^[^=]*=?", ""), StandardCharsets.UTF_8));
		return ret;
	}

	/** An image of width by height filled with the colour (hex RGB), in the format (png, jpg). */
	public static byte[] image(String colour, int width, int height, String format) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Integer.parseInt(colour, 16)));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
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
