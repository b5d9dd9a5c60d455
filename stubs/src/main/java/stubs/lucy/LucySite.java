/*
 * Stand-in for the Lucy web site (api./testapi.monitoring.example) that LucyServiceImpl talks to,
 * which cannot be had here. A small HTTP receiver on 127.0.0.1: accounts are given on the command
 * line, a sign-in hands out a random token, and every other request must carry a token it handed
 * out (header x-user-token). It keeps what is uploaded in memory and shows it at GET /received.
 * Point the agent at it with the Lucy service property url=http://127.0.0.1:<port> (the shipped
 * conf/SERVICE/lucyservice.xml does, for port 18099).
 *
 * Usage: java stubs.lucy.LucySite <port> <user>:<password> ...
 */
package stubs.lucy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LucySite
{
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** What was uploaded, one text per upload: "<user> <method> <path> <headers>\n<body>". */
	private final List<String> received = new ArrayList<>();

	public static void main(String[] args) throws IOException
	{
		LucySite site = new LucySite();
		for (int i = 1; i < args.length; i++)
		{
			String[] account = args[i].split(":", 2);
			site.passwords.put(account[0], account[1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", site::handle);
		server.start();
		System.out.println("LucySite listening on 127.0.0.1:" + args[0]);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String body = readBody(exchange);
		if (path.endsWith("/token"))
		{
			String user = field(body, "User");
			String password = user == null ? null : passwords.get(user);
			if (password == null || !password.equals(field(body, "Password")))
			{
				reply(exchange, 401, "{\"Message\":\"Wrong user or password\"}");
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, user);
			reply(exchange, 200, "{\"Token\":\"" + token + "\"}");
			return;
		}
		if (path.equals("/received"))
		{
			synchronized (received)
			{
				reply(exchange, 200, String.join("\n----\n", received));
			}
			return;
		}
		String token = exchange.getRequestHeaders().getFirst("x-user-token");
		String user = token == null ? null : tokens.get(token);
		if (user == null)
		{
			reply(exchange, 401, "{\"Message\":\"Unknown user token\"}");
			return;
		}
		if (path.endsWith("/user"))
		{
			reply(exchange, 200, "{\"User\":\"" + user + "\"}");
			return;
		}
		synchronized (received)
		{
			received.add(user + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " agent=" + exchange.getRequestHeaders().getFirst("x-agent-id")
					+ " file=" + exchange.getRequestHeaders().getFirst("x-file-name") + "\n" + body);
			reply(exchange, 200, "{\"Received\":" + received.size() + "}");
		}
	}

	private static String readBody(HttpExchange exchange) throws IOException
	{
		byte[] bytes = exchange.getRequestBody().readAllBytes();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")) && bytes.length > 0)
		{
			try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes)))
			{
				bytes = in.readAllBytes();
			}
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** The text value of a top-level "name":"value" pair of a JSON body. */
	private static String field(String json, String name)
	{
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
