// Stand-in for the WikiLocation service (api.wikilocation.org): /articles?lat=&lng=&radius=&limit=&locale=
// answers {articles: [{title, lat, lng, url}]}, the Wikipedia articles of stubs/data/map.json
// ("wikilocation") in that locale within radius metres of the point, nearest first, at most limit.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Filters the file's wikilocation entries to those whose locale matches exactly and whose distance
 * is within radius, sorts them by that distance and cuts the list at limit; any other failure is
 * rethrown wrapped in an IOException.
 */
public class WikiLocation implements HttpHandler
{
	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			Map<String, String> q = StandInServer.query(exchange);
			if (!exchange.getRequestURI().getPath().equals("/articles"))
			{
				StandInServer.send(exchange, 404, "text/plain", "not found");
				return;
			}
			double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
			List<JSONObject> found = MapLayers.list(AppServer.readJson("map.json").getJSONArray("wikilocation"));
			found.removeIf(a -> !a.optString("locale").equals(q.get("locale"))
					|| PlacesApi.distance(lat, lng, a.optDouble("lat"), a.optDouble("lng")) > Double.parseDouble(q.get("radius")));
			found.sort((a, b) -> Double.compare(PlacesApi.distance(lat, lng, a.optDouble("lat"), a.optDouble("lng")),
					PlacesApi.distance(lat, lng, b.optDouble("lat"), b.optDouble("lng"))));
			JSONArray articles = new JSONArray();
			for (JSONObject a : found.subList(0, Math.min(found.size(), Integer.parseInt(q.get("limit")))))
				articles.put(new JSONObject().put("title", a.getString("title")).put("lat", a.getDouble("lat")).put("lng", a.getDouble("lng"))
						.put("url", a.getString("url")));
			StandInServer.send(exchange, 200, "application/json", new JSONObject().put("articles", articles).toString());
		} catch (IOException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new IOException(e);
		}
	}
}
