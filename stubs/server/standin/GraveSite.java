// Stand-in for the grave site www.findagrave.com that GraveActivity reads: its memorial page
// (/cgi-bin/fg.cgi?page=gr&GRid=<id>: name, birth, death, burial) and photo page (page=pv: the
// first photo's thumbnail and its large image), for the graves of stubs/data/graves.json, in the
// HTML form that the activity's patterns read; an unknown id answers 404. The photos
// (/photos/<id>_thumb.png and /photos/<id>.png) are drawn in each grave's photo colour.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class GraveSite implements HttpHandler
{
	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = StandInServer.query(exchange);
		String id = path.equals("/cgi-bin/fg.cgi") ? query.get("GRid") : path.replaceFirst("^/photos/(\\w+?)(_thumb)?\\.png$", "$1");
		JSONObject grave = find(id);
		if (grave == null)
		{
			StandInServer.send(exchange, 404, "text/html", "<html><body>No grave " + id + "</body></html>");
			return;
		}
		String site = "http://" + exchange.getRequestHeaders().getFirst("Host");
		if ("gr".equals(query.get("page")))
			StandInServer.send(exchange, 200, "text/html", "<html><body><table>\n"
					+ "<tr><td colspan=2><font size=2 class=\"plus2\"><B>" + html(grave, "name") + "</B></font></td></tr>\n"
					+ "<tr><td valign=top>Birth:&nbsp;</td><td valign=top  align=left>" + html(grave, "birth") + "</td></tr>\n"
					+ "<tr><td valign=top>Death:&nbsp;</td><td valign=top align=left>" + html(grave, "death") + "</td></tr>\n"
					+ "<tr><td colspan=2>Burial:<br>" + html(grave, "cemetery") + "<br>" + html(grave, "place")
					+ "<br>Created by: stand-in</td></tr>\n</table></body></html>");
		else if ("pv".equals(query.get("page")))
			StandInServer.send(exchange, 200, "text/html", "<html><body><table><tr>\n"
					+ "<td class='thumbSel' ><img src=\"" + site + "/photos/" + id + "_thumb.png\" width=60></td>\n"
					+ "</tr></table><table><tr>\n"
					+ "<td align=center class='gr'><img src=\"" + site + "/photos/" + id + ".png\" width=240></td>\n"
					+ "</tr></table></body></html>");
		else if (path.startsWith("/photos/"))
			StandInServer.send(exchange, 200, "image/png", portrait(grave.optString("photo"), path.endsWith("_thumb.png") ? 60 : 240));
		else
			StandInServer.send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
	}

	private static JSONObject find(String id) throws IOException
	{
		try
		{
			JSONArray graves = AppServer.readJson("graves.json").getJSONArray("graves");
			for (int i = 0; i < graves.length(); i++)
				if (graves.getJSONObject(i).getString("id").equals(id))
					return graves.getJSONObject(i);
			return null;
		} catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	private static String html(JSONObject grave, String key)
	{
		return grave.optString(key).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A portrait photo, width by 4/3 width, filled with the colour (hex RGB). */
	private static byte[] portrait(String colour, int width) throws IOException
	{
		return StandInServer.image(colour, width, width * 4 / 3, "png");
	}
}
