// Stand-in for YouTube's data API (gdata.youtube.com: /feeds/api/users/<user>/uploads?v=2&alt=jsonc,
// a user's uploads as {data: {items[]: {id, title, thumbnail{sqDefault},
// player{default}}}}; an unknown user answers 404) and its thumbnails (img.youtube.com:
// /vi/<id>/default.jpg and mqdefault.jpg, drawn in the video's colour), for the users
// and videos of stubs/data/youtube.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * Rereads youtube.json on each request: an uploads path for a known user builds the item list, and
 * any other path, an unknown user included, is matched against each video's two thumbnail names,
 * falling back to 404; non-IO failures are wrapped in IOException.
 */
public class YouTube implements HttpHandler
{
	private static final String[][] SIZES = {{"default", "120", "90"}, {"mqdefault", "320", "180"}};

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		try
		{
			JSONObject users = AppServer.readJson("youtube.json").getJSONObject("users");
			if (path.matches("/feeds/api/users/[^/]+/uploads"))
			{
				String user = path.split("/")[4];
				JSONArray videos = users.optJSONArray(user);
				if (videos != null)
				{
					JSONArray items = new JSONArray();
					for (int i = 0; i < videos.length(); i++)
					{
						String id = videos.getJSONObject(i).getString("id");
						items.put(new JSONObject().put("id", id).put("title", videos.getJSONObject(i).getString("title"))
								.put("thumbnail", new JSONObject().put("sqDefault", thumbnail(id, "default")))
								.put("player", new JSONObject().put("default", "http://www.youtube.com/watch?v=" + id)));
					}
					StandInServer.send(exchange, 200, "application/json", new JSONObject().put("data", new JSONObject().put("items", items)).toString());
					return;
				}
			}
			for (Iterator<String> it = users.keys(); it.hasNext();)
			{
				JSONArray videos = users.getJSONArray(it.next());
				for (int i = 0; i < videos.length(); i++)
					for (String[] size : SIZES)
						if (path.equals("/vi/" + videos.getJSONObject(i).getString("id") + "/" + size[0] + ".jpg"))
						{
							StandInServer.send(exchange, 200, "image/jpeg", StandInServer.image(videos.getJSONObject(i).getString("colour"),
									Integer.parseInt(size[1]), Integer.parseInt(size[2]), "jpg"));
							return;
						}
			}
		} catch (IOException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new IOException(e);
		}
		StandInServer.send(exchange, 404, "text/plain", "not found");
	}

	private static String thumbnail(String id, String size)
	{
		return "http://img.youtube.com/vi/" + id + "/" + size + ".jpg";
	}

}
