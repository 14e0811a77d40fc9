// Stand-in for the places search of maps.googleapis.com (https, port 443):
// /maps/api/place/search/json?location=lat,lng&radius=metres&types=a|b answers {results: [{name,
// geometry: {location: {lat, lng}}, types, icon}]}, the places of stubs/data/map.json ("places") within the
// radius that have one of the types; the icons (/maps/api/place/icons/<type>.png) are drawn.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PlacesApi implements HttpHandler
{
	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/maps/api/place/icons/"))
		{
			StandInServer.send(exchange, 200, "image/png", MapLayers.icon(path));
			return;
		}
		if (!path.equals("/maps/api/place/search/json"))
		{
			StandInServer.send(exchange, 404, "text/plain", "not found");
			return;
		}
		try
		{
			// Any key parameter is ignored here, though the real places search requires one.
			Map<String, String> q = StandInServer.query(exchange);
			String[] location = q.get("location").split(",");
			double lat = Double.parseDouble(location[0]), lng = Double.parseDouble(location[1]);
			List<String> types = Arrays.asList(q.get("types").split("\\|"));
			JSONArray results = new JSONArray();
			for (JSONObject p : MapLayers.list(AppServer.readJson("map.json").getJSONArray("places")))
			{
				JSONArray placeTypes = p.getJSONArray("types");
				boolean typeAsked = false;
				for (int i = 0; i < placeTypes.length(); i++)
					typeAsked |= types.contains(placeTypes.getString(i));
				if (typeAsked && distance(lat, lng, p.getDouble("lat"), p.getDouble("lng")) <= Double.parseDouble(q.get("radius")))
					results.put(new JSONObject().put("name", p.getString("name")).put("types", placeTypes)
							.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng"))))
							.put("icon", "https://maps.googleapis.com/maps/api/place/icons/" + placeTypes.getString(0) + ".png"));
			}
			// Unlike the real service, this answer carries no status field.
			StandInServer.send(exchange, 200, "application/json",
					new JSONObject().put("results", results).toString());
		} catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	/** Metres between two points on a sphere of the earth's mean radius. */
	static double distance(double lat1, double lng1, double lat2, double lng2)
	{
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
