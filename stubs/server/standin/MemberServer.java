// Stand-in for the members' part of the app's server (test-server.example): the login, sync_data,
// crash_report and ocr (by Debian's tesseract) actions of android.php (shapes in AppServer's header)
// and the pages attachment/<path> and thumbnail.php. Accounts and share groups come from stubs/data/accounts.json;
// what members send is kept under StandInServer.STORE: data/member_<id>.json (rows by server id),
// attachment/<sha1>.<ext> (uploaded files) and crash/<millis>_<n>.json with its .db.gz (crash reports).
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class MemberServer
{
	private static final String[] TABLES = {"collection", "sample", "field_value"};
	/** The table that each reference column of a row points into. */
	private static final String[][] REFS = {{"collection_id", "collection"}, {"sample_id", "sample"}, {"parent_field_value_id", "field_value"}};
	private static final File ATTACHMENTS = new File(StandInServer.STORE, "attachment");

	/** Logged-in sessions by session id: {member_id, profile_id}. */
	private static final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	private static int crashes;

	/**
	 * The session of an authorized request (its PHPSESSID), or null.
	 */
	public static synchronized JSONObject session(JSONObject request)
	{
		return sessions.get(request.optString("PHPSESSID"));
	}

	public static synchronized JSONObject login(JSONObject request) throws Exception
	{
		JSONArray accounts = AppServer.readJson("accounts.json").getJSONArray("account");
		for (int i = 0; i < accounts.length(); i++)
		{
			JSONObject account = accounts.getJSONObject(i);
			if (account.getString("loginname").equals(request.optString("loginname")) && account.getString("pwd").equals(request.optString("pwd")))
			{
				String sessionid = UUID.randomUUID().toString().replace("-", "");
				sessions.put(sessionid, new JSONObject().put("member_id", account.getLong("member_id")).put("profile_id", request.get("profile_id")));
				JSONObject data = memberData(account.getLong("member_id"));
				return new JSONObject().put("sessionid", sessionid).put("profile", new JSONObject().put("member_id", account.getLong("member_id"))
						.put("sync_started", data.optString("sync_started")).put("sync_finished", data.optString("sync_finished")));
			}
		}
		return AppServer.error(4, "Wrong login name or password");
	}

	/**
	 * Stores the sent rows under their server ids (given on first sight of a profile's local id),
	 * with their references and the files of their file_<id> parts turned into server ids and paths.
	 */
	public static synchronized JSONObject syncData(JSONObject request, Map<String, AppServer.Part> parts) throws Exception
	{
		JSONObject session = session(request);
		if (session == null)
			return AppServer.error(3, "Please log in");
		long memberId = session.getLong("member_id");
		JSONObject data = memberData(memberId);
		data.put("sync_started", now());
		JSONObject ids = data.getJSONObject("ids");
		String prefix = session.get("profile_id") + "/";
		for (String table : TABLES)
			for (int i = 0; request.optJSONArray(table) != null && i < request.getJSONArray(table).length(); i++)
			{
				String key = prefix + table + "/" + request.getJSONArray(table).getJSONObject(i).getLong("id");
				if (!ids.has(key))
				{
					ids.put(key, data.getLong("next_id"));
					data.put("next_id", data.getLong("next_id") + 1);
				}
			}
		JSONObject answer = new JSONObject();
		for (String table : TABLES)
		{
			JSONArray rows = request.optJSONArray(table), out = new JSONArray();
			JSONObject stored = data.has(table) ? data.getJSONObject(table) : new JSONObject();
			for (int i = 0; rows != null && i < rows.length(); i++)
			{
				JSONObject row = rows.getJSONObject(i);
				long serverId = ids.getLong(prefix + table + "/" + row.getLong("id"));
				JSONObject result = new JSONObject().put("id", row.getLong("id")).put("server_id", serverId);
				row.put("server_id", serverId);
				for (String[] ref : REFS)
					if (!row.isNull(ref[0]))
						row.put(ref[0], ids.getLong(prefix + ref[1] + "/" + row.getLong(ref[0])));
				AppServer.Part file = parts.get("file_" + row.getLong("id"));
				if (table.equals("field_value") && file != null)
				{
					String name = hex(MessageDigest.getInstance("SHA-1").digest(file.data)) + file.fileName.substring(file.fileName.lastIndexOf('.'));
					ATTACHMENTS.mkdirs();
					Files.write(new File(ATTACHMENTS, name).toPath(), file.data);
					row.put("text_value", name);
					result.put("text_value", name);
				}
				row.remove("id");
				stored.put(String.valueOf(serverId), row);
				out.put(result);
			}
			data.put(table, stored);
			answer.put(table, out);
		}
		JSONObject accounts = AppServer.readJson("accounts.json");
		JSONArray groups = new JSONArray();
		for (int i = 0; i < accounts.getJSONArray("account").length(); i++)
		{
			JSONObject account = accounts.getJSONArray("account").getJSONObject(i);
			for (int j = 0; account.getLong("member_id") == memberId && j < account.getJSONArray("share_groups").length(); j++)
				for (int k = 0; k < accounts.getJSONArray("share_group").length(); k++)
					if (accounts.getJSONArray("share_group").getJSONObject(k).getLong("id") == account.getJSONArray("share_groups").getLong(j))
						groups.put(accounts.getJSONArray("share_group").getJSONObject(k));
		}
		answer.put("share_group", groups);
		data.put("sync_finished", now());
		Files.write(memberFile(memberId).toPath(), data.toString(1).getBytes(StandardCharsets.UTF_8));
		return answer;
	}

	public static synchronized JSONObject crashReport(JSONObject request, Map<String, AppServer.Part> parts) throws Exception
	{
		File dir = new File(StandInServer.STORE, "crash");
		dir.mkdirs();
		String name = System.currentTimeMillis() + "_" + ++crashes;
		if (parts.containsKey("database"))
			Files.write(new File(dir, name + ".db.gz").toPath(), parts.get("database").data);
		Files.write(new File(dir, name + ".json").toPath(), request.toString(1).getBytes(StandardCharsets.UTF_8));
		return new JSONObject();
	}

	/**
	 * The text that tesseract reads in the posted part "file", or else in the stored upload of the
	 * value field_value_id (a client's value id, as sync_data got it); success false when no one
	 * upload has that id.
	 */
	public static JSONObject ocr(JSONObject request, Map<String, AppServer.Part> parts) throws Exception
	{
		File image = parts.containsKey("file") ? File.createTempFile("ocr", ".jpg") : upload(request.optString("field_value_id"));
		if (image == null)
			return new JSONObject().put("success", false);
		try
		{
			if (parts.containsKey("file"))
				Files.write(image.toPath(), parts.get("file").data);
			ProcessBuilder tesseract = new ProcessBuilder("tesseract", image.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD);
			tesseract.environment().put("OMP_THREAD_LIMIT", "1");
			Process process = tesseract.start();
			String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			if (process.waitFor() != 0)
				return AppServer.error(100, "tesseract could not read the image");
			return new JSONObject().put("success", true).put("ocr", text);
		} finally
		{
			if (parts.containsKey("file"))
				image.delete();
		}
	}

	private static synchronized File upload(String valueId) throws Exception
	{
		Set<File> found = new HashSet<File>();
		File[] members = new File(StandInServer.STORE, "data").listFiles();
		for (int i = 0; members != null && i < members.length; i++)
		{
			JSONObject data = new JSONObject(new String(Files.readAllBytes(members[i].toPath()), StandardCharsets.UTF_8));
			JSONObject ids = data.getJSONObject("ids"), values = data.optJSONObject("field_value");
			for (Iterator<String> keys = ids.keys(); keys.hasNext();)
			{
				String key = keys.next();
				JSONObject row = values == null ? null : values.optJSONObject(ids.getString(key));
				if (key.endsWith("/field_value/" + valueId) && row != null && attachment(row.optString("text_value")) != null)
					found.add(attachment(row.optString("text_value")));
			}
		}
		return found.size() == 1 ? found.iterator().next() : null;
	}

	/**
	 * GET attachment/<path>: an uploaded file. GET thumbnail.php?width&height&image: the image
	 * scaled to fit the box keeping its aspect; "<name>_play.jpg" is the thumbnail of the video
	 * <name>.<ext>, a drawn 4:3 frame with a play sign, as the stand-in decodes no video.
	 */
	public static void serveFile(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/attachment/"))
		{
			File file = attachment(path.substring("/attachment/".length()));
			if (file == null)
				StandInServer.send(exchange, 404, "text/plain", "not found");
			else
				StandInServer.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			return;
		}
		Map<String, String> query = StandInServer.query(exchange);
		String image = String.valueOf(query.get("image"));
		File file = attachment(image);
		BufferedImage source = file == null ? null : ImageIO.read(file);
		if (file == null && image.endsWith("_play.jpg") && video(image.substring(0, image.length() - "_play.jpg".length())))
		{
			source = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = source.createGraphics();
			g.setColor(Color.DARK_GRAY);
			g.fillRect(0, 0, 320, 240);
			g.setColor(Color.WHITE);
			g.fillPolygon(new int[]{130, 130, 200}, new int[]{80, 160, 120}, 3);
			g.dispose();
		}
		if (source == null)
		{
			StandInServer.send(exchange, 404, "text/plain", "not found");
			return;
		}
		int targetWidth = Integer.parseInt(query.get("width")), targetHeight = Integer.parseInt(query.get("height"));
		int width = targetWidth, height = targetHeight;
		if ((float) source.getWidth() / source.getHeight() > (float) targetWidth / targetHeight)
			height = targetWidth * source.getHeight() / source.getWidth();
		else
			width = targetHeight * source.getWidth() / source.getHeight();
		BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		StandInServer.send(exchange, 200, "image/jpeg", out.toByteArray());
	}

	private static File attachment(String path)
	{
		File file = new File(ATTACHMENTS, path);
		return path.contains("..") || !file.isFile() ? null : file;
	}

	private static boolean video(String name)
	{
		String[] files = ATTACHMENTS.list();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].startsWith(name + "."))
				return true;
		return false;
	}

	private static File memberFile(long memberId)
	{
		File dir = new File(StandInServer.STORE, "data");
		dir.mkdirs();
		return new File(dir, "member_" + memberId + ".json");
	}

	private static JSONObject memberData(long memberId) throws Exception
	{
		File file = memberFile(memberId);
		if (file.exists())
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		return new JSONObject().put("next_id", 1).put("ids", new JSONObject()).put("sync_started", "").put("sync_finished", "");
	}

	static String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
