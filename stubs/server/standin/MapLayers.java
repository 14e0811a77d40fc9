// Stand-in for the map layers of the app's own server (test-server.example/android.php): article
// categories, articles and their content, the members' published articles and their images, shared
// map items and Wallabee items, from stubs/data (articles.json, map.json) and the articles saved at
// run time (StandInServer.STORE/articles/*.json, each in the form of an entry of articles.json),
// filtered by the asked area (centre and spans in microdegrees) and the asked types or layers; and
// the pin icons under /images/ and the images of the articles' image overlays, drawn.
//   get_article_categories -> {categories: [{id, name, subcategories: [{id, name}]}]}
//   get_article_items {latitude_e6, longitude_e6, latitude_span_e6, longitude_span_e6, types[], subtypes[]}
//       -> {items: [{id, title, latitude_e6, longitude_e6, icon_url}]} (category in types or subcategory in subtypes)
//   get_article_content {id} -> {title, source_id, content: "{sections: [...]}", overlays: [{overlay_type 1: name,
//       path_encoded | 2: lat_min, lat_max, lng_min, lng_max, image_href | 3: name, lat_min, lng_min}]}
//   upload_article_file {PHPSESSID} and the file part "file" -> {relpath}: kept as attachment/articles/<sha1>.<ext>
//   save_article {PHPSESSID, article: {title, category_id, subcategory_id, location (GpsField's JSON text),
//       sections}} -> {id}: kept as articles/<id>.json, an entry of articles.json by the member
//   get_shared_map_items {area, layers[]} -> {items: [{id, latitude_e6, longitude_e6, icon_url, info?}]}
//   get_shared_map_info {id} -> {info: {timestamp_str, name, images[]}}
//   get_wallabee_items {area, types[]} -> {items: [{id, latitude_e6, longitude_e6, info, type, category}]}
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class MapLayers
{
	private static final String BASE = "http://test-server.example/";

	static void register(Map<String, AppServer.Action> actions)
	{
		actions.put("get_article_categories", (request, parts) -> new JSONObject().put("categories", AppServer.readJson("articles.json").getJSONArray("categories")));
		actions.put("get_article_items", (request, parts) -> {
			JSONArray items = new JSONArray();
			for (JSONObject a : articles())
				if (inArea(request, a.getDouble("latitude"), a.getDouble("longitude"))
						&& (has(request.optJSONArray("types"), a.optString("category_id")) || has(request.optJSONArray("subtypes"), a.optString("subcategory_id"))))
					items.put(item(a.get("id"), a.getDouble("latitude"), a.getDouble("longitude")).put("title", a.getString("title"))
							.put("icon_url", BASE + "images/articles/" + a.optString("category_id") + ".png"));
			return new JSONObject().put("items", items);
		});
		actions.put("get_article_content", (request, parts) -> {
			for (JSONObject a : articles())
				if (a.get("id").toString().equals(request.get("id").toString()))
				{
					JSONArray overlays = new JSONArray();
					for (JSONObject o : list(a.optJSONArray("overlays")))
					{
						JSONObject overlay = new JSONObject(o.toString());
						if (overlay.has("path"))
							overlay.put("path_encoded", encode(overlay.getJSONArray("path"))).remove("path");
						overlays.put(overlay);
					}
					return new JSONObject().put("title", a.getString("title")).put("source_id", a.optInt("source_id"))
							.put("content", new JSONObject().put("sections", a.getJSONArray("sections")).toString()).put("overlays", overlays);
				}
			return AppServer.error(1, "no article " + request.opt("id"));
		});
		actions.put("upload_article_file", (request, parts) -> {
			AppServer.Part file = parts.get("file");
			if (MemberServer.session(request) == null || file == null)
				return AppServer.error(3, "Please log in and send a file");
			String relpath = "articles/" + MemberServer.hex(MessageDigest.getInstance("SHA-1").digest(file.data)) + file.fileName.substring(file.fileName.lastIndexOf('.'));
			File stored = new File(StandInServer.STORE, "attachment/" + relpath);
			stored.getParentFile().mkdirs();
			Files.write(stored.toPath(), file.data);
			return new JSONObject().put("relpath", relpath);
		});
		actions.put("save_article", MapLayers::saveArticle);
		actions.put("get_shared_map_items", (request, parts) -> {
			JSONArray items = new JSONArray();
			for (JSONObject s : list(AppServer.readJson("map.json").getJSONArray("shared")))
			{
				if (inArea(request, s.getDouble("lat"), s.getDouble("lng")) && has(request.optJSONArray("layers"), s.getString("layer")))
					items.put(item(s.get("id"), s.getDouble("lat"), s.getDouble("lng")).put("icon_url", BASE + "images/shared/" + s.getString("layer") + ".png")
							.putOpt("info", s.opt("info")));
			}
			return new JSONObject().put("items", items);
		});
		actions.put("get_shared_map_info", (request, parts) -> {
			for (JSONObject s : list(AppServer.readJson("map.json").getJSONArray("shared")))
				if (s.getString("id").equals(request.optString("id")))
					return new JSONObject().put("info", new JSONObject().put("timestamp_str", s.getString("timestamp"))
							.put("name", s.opt("name")).put("images", s.optJSONArray("images")));
			return AppServer.error(1, "no item " + request.optString("id"));
		});
		actions.put("get_wallabee_items", (request, parts) -> {
			JSONArray items = new JSONArray();
			for (JSONObject w : list(AppServer.readJson("map.json").getJSONArray("wallabee")))
			{
				if (inArea(request, w.getDouble("lat"), w.getDouble("lng")) && has(request.optJSONArray("types"), w.getString("type")))
					items.put(item(w.get("id"), w.getDouble("lat"), w.getDouble("lng")).put("info", w.getString("info"))
							.put("type", w.getString("type")).put("category", w.getString("category")));
			}
			return new JSONObject().put("items", items);
		});
	}

	/** Keeps the member's article under the next free id, with its location's latitude and longitude. */
	private static synchronized JSONObject saveArticle(JSONObject request, Map<String, AppServer.Part> parts) throws Exception
	{
		JSONObject session = MemberServer.session(request);
		if (session == null)
			return AppServer.error(3, "Please log in");
		JSONObject article = request.getJSONObject("article"), location = new JSONObject(article.getString("location"));
		long id = 0;
		for (JSONObject a : articles())
			id = Math.max(id, a.getLong("id") + 1);
		JSONObject entry = new JSONObject().put("id", id).put("title", article.getString("title")).putOpt("category_id", article.opt("category_id"))
				.putOpt("subcategory_id", article.opt("subcategory_id")).put("latitude", location.getDouble("latitude"))
				.put("longitude", location.getDouble("longitude")).put("source_id", 0).put("member_id", session.get("member_id"))
				.put("sections", article.getJSONArray("sections")).put("overlays", new JSONArray());
		File dir = new File(StandInServer.STORE, "articles");
		dir.mkdirs();
		Files.write(new File(dir, id + ".json").toPath(), entry.toString(1).getBytes(StandardCharsets.UTF_8));
		return new JSONObject().put("id", id);
	}

	/** Whether the page is attachment/<image_href> of an image overlay of an article. */
	static boolean isOverlayImage(String path) throws IOException
	{
		try
		{
			for (JSONObject a : articles())
				for (JSONObject o : list(a.optJSONArray("overlays")))
					if (o.has("image_href") && path.equals("/attachment/" + o.getString("image_href")))
						return true;
			return false;
		} catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	/** The articles of stubs/data and those saved at run time. */
	public static List<JSONObject> articles() throws Exception
	{
		List<JSONObject> ret = list(AppServer.readJson("articles.json").getJSONArray("articles"));
		File[] saved = new File(StandInServer.STORE, "articles").listFiles();
		for (File f : saved == null ? new File[0] : saved)
			ret.add(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
		return ret;
	}

	static List<JSONObject> list(JSONArray array) throws Exception
	{
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++)
			ret.add(array.getJSONObject(i));
		return ret;
	}

	private static JSONObject item(Object id, double lat, double lng) throws Exception
	{
		return new JSONObject().put("id", id.toString()).put("latitude_e6", Math.round(lat * 1E6)).put("longitude_e6", Math.round(lng * 1E6));
	}

	private static boolean inArea(JSONObject request, double lat, double lng)
	{
		return Math.abs(lat * 1E6 - request.optLong("latitude_e6")) <= request.optLong("latitude_span_e6") / 2
				&& Math.abs(lng * 1E6 - request.optLong("longitude_e6")) <= request.optLong("longitude_span_e6") / 2;
	}

	static boolean has(JSONArray values, String value)
	{
		for (int i = 0; values != null && i < values.length(); i++)
			if (values.optString(i).equals(value))
				return true;
		return false;
	}

	/** The encoded-polyline form of [[lat, lng], ...]: differences in 1E-5 degrees, zigzag-signed, in 5-bit chunks. */
	private static String encode(JSONArray path) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		long last[] = { 0, 0 };
		for (int i = 0; i < path.length(); i++)
			for (int n = 0; n < 2; n++)
			{
				long v = Math.round(path.getJSONArray(i).getDouble(n) * 1E5);
				long d = v - last[n];
				last[n] = v;
				d = d < 0 ? ~(d << 1) : d << 1;
				for (; d >= 0x20; d >>= 5)
					sb.append((char) ((0x20 | (d & 0x1f)) + 63));
				sb.append((char) (d + 63));
			}
		return sb.toString();
	}

	/** A pin icon: a disc in a colour of its name, on a transparent background. */
	static byte[] icon(String path) throws IOException
	{
		BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(path.hashCode() & 0xffffff));
		g.fillOval(0, 0, 24, 24);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
