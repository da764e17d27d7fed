// Stand-in for the maker's country-lookup service, which GetCountryCode asks at the app's start
// and which can't be had here. It has no address database: a caller on this machine (loopback
// or local network) is placed in this machine's own country (its default locale, e.g. set with
// -Duser.country=TW); any other caller, or a machine with no country, gets 404 (no country).
// Run: java stubs/countryserver/CountryCodeServer.java PORT
// and start the app with -Dlikoda.countryserver=http://localhost:PORT
package countryserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CountryCodeServer
{
	public static HttpServer Start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/mobile/countrycode", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				InetAddress caller = exchange.getRemoteAddress().getAddress();
				boolean bLocal = caller.isLoopbackAddress() || caller.isSiteLocalAddress();
				byte[] body = (bLocal ? Locale.getDefault().getCountry() : "").getBytes("UTF-8");
				exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = Start(args.length > 0 ? Integer.parseInt(args[0]) : 8093);
		System.out.println("Country lookup on http://localhost:" + server.getAddress().getPort() + "/mobile/countrycode");
	}
}
