// Stand-in for the app's own server (test-server.example): android.php answers the JSON requests
// of the app from the files in stubs/data and what clients sent it.
//
// Requests: multipart POSTs with a "request" part holding JSON with its "action" (other parts are
// files or plain fields). Answers: JSON with "errorcode" (0 = success) and "errormessage".
//   get_struct {app_id} -> the structure of stubs/data/struct.json:
//       {struct_version, app_field_group[], app_field[], enum_value[], measurement_unit[], labels{}}
//   login {app_id, profile_id, loginname, pwd, servicepw, langcode} -> {sessionid, profile{member_id,
//       sync_started, sync_finished}}; errorcode 4 for an unknown name or a wrong password.
//   sync_data {PHPSESSID, collection[], sample[], field_value[]}: rows as objects keyed by the
//       columns of the client's tables, with the client's local ids in id and in the references
//       (collection_id, sample_id, parent_field_value_id); a file part "file_<value id>" for each
//       attachment value -> {collection[], sample[], field_value[]: {id, server_id} each, with
//       text_value (the file's server path) for values whose file came, share_group[]: the
//       member's groups {id, name, logo, is_public}}; errorcode 3 without a session.
//   crash_report (no action: {crash_report: true, version, model, name, message, revision,
//       stacktrace} and the gzipped database as part "database") -> {}
//   ocr {field_value_id} (or plain parts action "ocr" and file: an image) -> {success, ocr: the text
//       that tesseract reads in the value's stored upload or in the file}; success false without one
// Pages: attachment/<server path> and thumbnail.php?width=&height=&image= (MemberServer), and the
//   images of the articles' image overlays, drawn (MapLayers).
//   the map layers' actions and the pin icons of /images/: see MapLayers
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class AppServer implements HttpHandler
{
	/** One action of android.php: the request's JSON and its other parts by name. */
	public interface Action
	{
		JSONObject run(JSONObject request, Map<String, Part> parts) throws Exception;
	}

	/** One part of a multipart request: its file name (null for plain fields) and bytes. */
	public static class Part
	{
		public final String fileName;
		public final byte[] data;

		Part(String fileName, byte[] data)
		{
			this.fileName = fileName;
			this.data = data;
		}

		public String string()
		{
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private final Map<String, Action> actions = new HashMap<String, Action>();

	public AppServer()
	{
		actions.put("get_struct", (request, parts) -> readJson("struct.json"));
		actions.put("login", (request, parts) -> MemberServer.login(request));
		actions.put("sync_data", MemberServer::syncData);
		actions.put("crash_report", MemberServer::crashReport);
		actions.put("ocr", MemberServer::ocr);
		MapLayers.register(actions);
	}

	public static JSONObject readJson(String name) throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(new File(StandInServer.DATA, name).toPath()), StandardCharsets.UTF_8));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/attachment/") && MapLayers.isOverlayImage(path))
		{
			StandInServer.send(exchange, 200, "image/png", StandInServer.image("4682b4", 256, 256, "png"));
			return;
		}
		if (path.startsWith("/attachment/") || path.equals("/thumbnail.php"))
		{
			MemberServer.serveFile(exchange);
			return;
		}
		if (path.startsWith("/images/"))
		{
			StandInServer.send(exchange, 200, "image/png", MapLayers.icon(path));
			return;
		}
		if (!path.equals("/android.php"))
		{
			StandInServer.send(exchange, 404, "text/plain", "not found");
			return;
		}
		JSONObject answer;
		try
		{
			Map<String, Part> parts = parse(exchange);
			JSONObject request = parts.containsKey("request") ? new JSONObject(parts.get("request").string()) : new JSONObject();
			if (!request.has("action") && parts.containsKey("action"))
				request.put("action", parts.get("action").string());
			if (!request.has("action") && request.optBoolean("crash_report"))
				request.put("action", "crash_report");
			Action action = actions.get(request.optString("action"));
			if (action == null)
				answer = error(1, "unknown action " + request.optString("action"));
			else
			{
				answer = action.run(request, parts);
				if (!answer.has("errorcode"))
					answer.put("errorcode", 0);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			answer = error(100, e.toString());
		}
		StandInServer.send(exchange, 200, "application/json", answer.toString());
	}

	public static JSONObject error(int errorcode, String errormessage)
	{
		try
		{
			return new JSONObject().put("errorcode", errorcode).put("errormessage", errormessage);
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Map<String, Part> parse(final HttpExchange exchange) throws Exception
	{
		Map<String, Part> ret = new HashMap<String, Part>();
		final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType == null || !contentType.startsWith("multipart/"))
			return ret;
		FileItemIterator items = new FileUpload().getItemIterator(new RequestContext()
		{
			public String getCharacterEncoding()
			{
				return "UTF-8";
			}

			public String getContentType()
			{
				return contentType;
			}

			public int getContentLength()
			{
				return -1;
			}

			public InputStream getInputStream()
			{
				return exchange.getRequestBody();
			}
		});
		while (items.hasNext())
		{
			FileItemStream item = items.next();
			InputStream in = item.openStream();
			ret.put(item.getFieldName(), new Part(item.getName(), in.readAllBytes()));
			in.close();
		}
		return ret;
	}
}
