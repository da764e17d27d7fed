// Stand-in for the store-version server that PhotoSizeSourceActivity asks for the app's version in
// the store (GET /tools/android-store-version/?package=com.evreza.likoda, answered with
// {"version":"x.y.z"}), which can't be had here. It answers the version given on its command
// line, or else the android:versionName of the app's manifest.
// Run: java stubs/versionserver/VersionServer.java PORT [VERSION]
// and start the app with -Dlikoda.versionserver=http://localhost:PORT
package versionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionServer
{
	public static final String PACKAGE = "com.evreza.likoda";

	public static HttpServer Start(int iPort, final String strVersion) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", iPort), 0);
		server.createContext("/tools/android-store-version/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String strQuery = exchange.getRequestURI().getQuery();
				boolean isKnown = strQuery != null && strQuery.contains("package=" + PACKAGE);
				byte[] body = (isKnown ? "{\"version\":\"" + strVersion + "\"}" : "{}")
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(isKnown ? 200 : 404, body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		return server;
	}

	public static String ManifestVersion() throws IOException
	{
		String strManifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")),
				StandardCharsets.UTF_8);
		Matcher matcher = Pattern.compile("android:versionName=\"([^\"]+)\"").matcher(strManifest);
		return matcher.find() ? matcher.group(1) : "";
	}

	public static void main(String[] args) throws IOException
	{
		int iPort = Integer.parseInt(args[0]);
		String strVersion = args.length > 1 ? args[1] : ManifestVersion();
		Start(iPort, strVersion);
		System.out.println("Version server on http://localhost:" + iPort + " answers " + strVersion);
	}
}
