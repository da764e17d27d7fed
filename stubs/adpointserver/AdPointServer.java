// Stand-in for the ad service's point server, which ADVideoView tells when an ad video has been
// watched (POST /mobile/ad/videopoint with id, country, point and user). It credits nothing: it
// answers "point=<points>" to a request that names a video and a number of points, and 400 to any
// other.
// Run: java stubs/adpointserver/AdPointServer.java PORT
// and start the app with -Dlikoda.adserver=http://localhost:PORT
package adpointserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AdPointServer
{
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
		System.out.println("Ad-point server on http://localhost:" + server.getAddress().getPort());
	}

	// Starts the server on localhost; port 0 takes a free one.
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/mobile/ad/videopoint", AdPointServer::answer);
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : read(exchange.getRequestBody()).split("&"))
		{
			int i = pair.indexOf('=');
			if (i > 0)
				form.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		String id = form.get("id");
		String point = form.get("point");
		boolean ok = id != null && !id.isEmpty() && point != null && point.matches("\\d+");
		byte[] body = (ok ? "point=" + point : "bad request").getBytes("UTF-8");
		exchange.sendResponseHeaders(ok ? 200 : 400, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int read; (read = in.read(buffer)) > 0;)
			data.write(buffer, 0, read);
		return data.toString("UTF-8");
	}
}
