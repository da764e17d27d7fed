// Stand-in for the app's own push server, which can't be had here. It keeps the push tokens that
// AppServerUtility registers (POST /gcm/register adds one with its app mode, POST
// /gcm/unregister removes it), as form fields regId and appMode. Start it with
//   java stubs/com/evreza/gcm/AppServer.java [port]
// and point the app at it with the system property likoda.appserver=http://localhost:<port>.
package com.evreza.gcm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AppServer
{
	private final HttpServer m_Server;
	private final Map<String, String> m_Tokens = new HashMap<String, String>();

	public AppServer(int port) throws IOException
	{
		m_Server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		m_Server.createContext("/gcm/register", exchange -> Answer(exchange, true));
		m_Server.createContext("/gcm/unregister", exchange -> Answer(exchange, false));
		m_Server.start();
	}

	public int GetPort()
	{
		return m_Server.getAddress().getPort();
	}

	/** The registered tokens, each with its app mode. */
	public synchronized Map<String, String> GetTokens()
	{
		return new HashMap<String, String>(m_Tokens);
	}

	public void Stop()
	{
		m_Server.stop(0);
	}

	private void Answer(HttpExchange exchange, boolean boRegister) throws IOException
	{
		Map<String, String> form = ReadForm(exchange.getRequestBody());
		String token = form.get("regId");
		int code = 400;
		if ("POST".equals(exchange.getRequestMethod()) && token != null && !token.isEmpty())
		{
			synchronized (this)
			{
				if (boRegister)
					m_Tokens.put(token, form.get("appMode"));
				else
					m_Tokens.remove(token);
			}
			code = 200;
		}
		exchange.sendResponseHeaders(code, -1);
		exchange.close();
	}

	private static Map<String, String> ReadForm(InputStream in) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			body.write(buffer, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&"))
		{
			int i = pair.indexOf('=');
			if (i > 0)
				form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return form;
	}

	public static void main(String[] args) throws IOException
	{
		AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("App push server stand-in on http://localhost:" + server.GetPort());
	}
}
