// Stand-in for the shop's order server, which can't be had here: the upload page that signs the
// member in and opens an album (GET /mshop/pay/upload/.../data/<sign-in data>, a page whose script
// alerts SERVER_RESPONSE_Attr:13 with the album's tokens), the photo calls that OnlinePrintUploader
// makes (uploadalbumphoto, appuploadphoto, uploadphotostart, albumdelete) and the order calls of
// OnlinePrintUploadShoppingCart (selectroute, reupload). It keeps albums, pictures and orders in
// memory. The sign-in data is the app's id and password with the member's account, as
// UserInfo.MakeAutoLoginString makes it; the member's account itself is not checked (the sign-in
// service is not rebuilt).
// Run: java stubs/orderserver/OrderServer.java PORT [APP_ID APP_PASSWORD]
// (the app's id and password default to empty, as the Hello stand-in answers them), and start the
// app with -Dlikoda.orderserver=http://localhost:PORT
package orderserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OrderServer
{
	private static class Album
	{
		String member, token, userToken;
		List<String> photoIds = new ArrayList<String>();
	}

	private final String appId, appPwd;
	private final Map<String, Album> albums = new HashMap<String, Album>();
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private final Set<String> uploadIndexes = new HashSet<String>();
	// orderTimeId -> member, and orderTimeId -> detail once the photos are ordered
	private final Map<String, String> orders = new HashMap<String, String>();
	private final Map<String, String> details = new HashMap<String, String>();
	private int lastId = 1000;

	private OrderServer(String appId, String appPwd)
	{
		this.appId = appId;
		this.appPwd = appPwd;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8094,
				args.length > 2 ? args[1] : "", args.length > 2 ? args[2] : "");
		System.out.println("Order server on http://localhost:" + server.getAddress().getPort());
	}

	// Starts the server on localhost; port 0 takes a free one.
	public static HttpServer start(int port, String appId, String appPwd) throws IOException
	{
		final OrderServer shop = new OrderServer(appId, appPwd);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String answer = shop.answer(exchange);
			int status = 200;
			if (answer == null)
			{
				status = 404;
				answer = "not found";
			}
			else if (answer.startsWith("<rep stat=\"fail\""))
				status = 400;
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", answer.startsWith("<html>") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	private String answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getRawPath();
		byte[] body = read(exchange.getRequestBody());
		if (path.startsWith("/mshop/pay/upload/"))
			return uploadPage(path);
		if (path.equals("/mshop/api/uploadalbumphoto") || path.equals("/shop/shoppingapi/appuploadphoto"))
			return keepPicture(parts(exchange.getRequestHeaders().getFirst("Content-Type"), body), path.startsWith("/shop/"));
		if (path.equals("/shop/shoppingapi/uploadphotostart"))
		{
			String index = String.valueOf(++lastId);
			uploadIndexes.add(index);
			return "<rep stat=\"success\"><upload uploadindex=\"" + index + "\"/></rep>";
		}
		Map<String, String> form = form(body);
		if (path.equals("/mshop/api/albumdelete"))
		{
			Album album = album(form);
			if (album == null)
				return "<rep stat=\"fail\"><err msg=\"no such album\"/></rep>";
			albums.remove(form.get("album_pid"));
			pictures.keySet().removeAll(album.photoIds);
			return "<rep stat=\"ok\"></rep>";
		}
		if (path.equals("/mlikoda/onlineshop/selectroute"))
			return selectRoute(form);
		if (path.equals("/mlikoda/onlineshop/reupload"))
			return "SERVER_RESPONSE_Attr:" + (reupload(form) ? 26 : 27);
		return null;
	}

	// The member named by the sign-in data, or null when the data is not the app's.
	private String member(String data)
	{
		if (data == null)
			return null;
		Map<String, String> query;
		try
		{
			// URL-safe in a page's path, plain in a form; the padding may be left out
			query = form(Base64.getDecoder().decode(data.replace('-', '+').replace('_', '/')));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		String user = query.get("user");
		boolean ok = appId.equals(query.get("id")) && appPwd.equals(query.get("pwd")) && user != null && !user.isEmpty();
		return ok ? user : null;
	}

	// Opens an album for the signed-in member; with no member the page hands an empty album.
	private String uploadPage(String path)
	{
		int at = path.lastIndexOf("/data/");
		String member = at < 0 ? null : member(path.substring(at + 6));
		String content = "token=&user_token=&app_order_id=&album_pid=";
		if (member != null)
		{
			Album album = new Album();
			album.member = member;
			album.token = UUID.randomUUID().toString().replace("-", "");
			album.userToken = UUID.randomUUID().toString().replace("-", "");
			String pid = String.valueOf(++lastId);
			albums.put(pid, album);
			content = "token=" + album.token + "&user_token=" + album.userToken + "&app_order_id=" + (++lastId) + "&album_pid=" + pid;
		}
		return "<html><body><script>alert(\"SERVER_RESPONSE_Attr:13_Content:" + content + "\");</script></body></html>";
	}

	// The album that the form names, when its tokens are the album's.
	private Album album(Map<String, String> form)
	{
		Album album = albums.get(form.get("album_pid"));
		boolean ok = album != null && album.token.equals(form.get("token")) && album.userToken.equals(form.get("user_token"));
		return ok ? album : null;
	}

	// A JPEG goes into the album that the tokens open, or, for home delivery, into no album; a
	// photo made for print needs an upload index that uploadphotostart gave and nobody used.
	private String keepPicture(Map<String, String> parts, boolean home)
	{
		Album album = home ? null : album(parts);
		String data = parts.get("data");
		String index = parts.get("uploadindex");
		if (!home && album == null)
			return "<rep stat=\"fail\"><err msg=\"no such album\"/></rep>";
		if ((home || index != null) && !uploadIndexes.remove(index))
			return "<rep stat=\"fail\"><err msg=\"no such upload index\"/></rep>";
		if (data == null || !data.startsWith("\u00FF\u00D8"))
			return "<rep stat=\"fail\"><err msg=\"not a JPEG picture\"/></rep>";
		String id = String.valueOf(++lastId);
		pictures.put(id, data.getBytes(StandardCharsets.ISO_8859_1));
		if (album != null)
			album.photoIds.add(id);
		return "<rep stat=\"ok\"><photo photo_id=\"" + id + "\"/></rep>";
	}

	// data1 signs in; data3 holds data2 items "data3-k:type:..,matte:..,size:..,count:..,albumId:..,
	// thumbnailId:..", each thumbnail in an album of the member. data5 names the order.
	private String selectRoute(Map<String, String> form)
	{
		String member = member(form.get("data1"));
		if (member == null)
			return "SERVER_RESPONSE_Attr:20";
		List<Map<String, String>> items = items(form.get("data3"), "data3-");
		boolean ok = items != null && form.get("data5") != null && String.valueOf(items.size()).equals(form.get("data2"));
		for (int i = 0; ok && i < items.size(); i++)
		{
			Album album = albums.get(items.get(i).get("albumId"));
			ok = album != null && album.member.equals(member) && album.photoIds.contains(items.get(i).get("thumbnailId"))
					&& items.get(i).getOrDefault("count", "").matches("[1-9]\\d*");
		}
		if (!ok)
			return "The order is wrong.";
		orders.put(form.get("data5"), member);
		return "SERVER_RESPONSE_Attr:21";
	}

	// data1 names an order that selectroute took; detail holds data2 items, each a header
	// "dataK-0:n" and its n photos "dataK-j:type:..,size:..,albumPid:..,photoId:..,buynum:..",
	// each photo in an album of the order's member.
	private boolean reupload(Map<String, String> form)
	{
		String member = orders.get(form.get("data1"));
		if (member == null || form.get("detail") == null)
			return false;
		Map<String, Integer> headers = new HashMap<String, Integer>();
		Map<String, Integer> counted = new HashMap<String, Integer>();
		for (String entry : form.get("detail").split("&"))
		{
			if (entry.isEmpty())
				continue;
			int dash = entry.indexOf('-'), colon = entry.indexOf(':');
			if (!entry.startsWith("data") || dash < 0 || colon < dash)
				return false;
			String item = entry.substring(4, dash);
			if (entry.substring(dash + 1, colon).equals("0"))
			{
				if (!entry.substring(colon + 1).matches("\\d{1,9}"))
					return false;
				headers.put(item, Integer.valueOf(entry.substring(colon + 1)));
				continue;
			}
			Map<String, String> photo = fields(entry.substring(colon + 1));
			Album album = albums.get(photo.get("albumPid"));
			if (album == null || !album.member.equals(member) || !album.photoIds.contains(photo.get("photoId"))
					|| !photo.getOrDefault("buynum", "").matches("[1-9]\\d*"))
				return false;
			counted.merge(item, 1, Integer::sum);
		}
		if (headers.isEmpty() || !headers.equals(counted) || !String.valueOf(headers.size()).equals(form.get("data2")))
			return false;
		details.put(form.get("data1"), form.get("detail"));
		return true;
	}

	// "prefix1:a:1,b:2&prefix2:..." as field maps, in order; null when the numbering is wrong.
	private static List<Map<String, String>> items(String text, String prefix)
	{
		if (text == null)
			return null;
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (String entry : text.split("&"))
		{
			if (entry.isEmpty())
				continue;
			int colon = entry.indexOf(':');
			if (colon < 0 || !entry.substring(0, colon).equals(prefix + (items.size() + 1)))
				return null;
			items.add(fields(entry.substring(colon + 1)));
		}
		return items;
	}

	private static Map<String, String> fields(String text)
	{
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : text.split(","))
		{
			int colon = field.indexOf(':');
			if (colon > 0)
				fields.put(field.substring(0, colon), field.substring(colon + 1));
		}
		return fields;
	}

	private static Map<String, String> form(byte[] body)
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&"))
		{
			int i = pair.indexOf('=');
			if (i > 0)
				form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	// multipart/form-data by name; text parts as UTF-8, the file part as its bytes in ISO-8859-1.
	private static Map<String, String> parts(String contentType, byte[] body)
	{
		Map<String, String> parts = new HashMap<String, String>();
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0)
			return parts;
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(contentType.substring(at + 9))))
		{
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head)
				continue;
			String key = part.substring(name + 6, part.indexOf('"', name + 6));
			String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			parts.put(key, part.substring(0, head).contains("filename=") ? value
					: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return parts;
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) > 0;)
			data.write(buffer, 0, read);
		return data.toByteArray();
	}
}
