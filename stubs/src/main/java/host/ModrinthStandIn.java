// Stand-in for Modrinth's public API (api.modrinth.com), which no run may reach: a tiny HTTP server on 127.0.0.1 that
// answers GET /v2/project/<slug>/version with the versions a person gives it, newest first, in Modrinth's JSON shape.
// Point the plug-in at it with update-checker.api-url: http://127.0.0.1:<port>
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

public final class ModrinthStandIn {
	private final HttpServer server;

	/** Serves {@code versions} (newest first) on 127.0.0.1:port (0 picks a free port). */
	public ModrinthStandIn(int port, List<String> versions) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v2/project/", ex -> {
			String[] parts = ex.getRequestURI().getPath().split("/");
			// /v2/project/<slug>/version -> ["", "v2", "project", slug, "version"]
			boolean ok = "GET".equals(ex.getRequestMethod()) && parts.length == 5 && "version".equals(parts[4]);
			byte[] body = (ok ? list(parts[3], versions).toString() : "{\"error\":\"not_found\"}").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(ok ? 200 : 404, body.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(body); }
		});
		server.start();
	}

	private static JsonArray list(String slug, List<String> versions) {
		JsonArray arr = new JsonArray();
		Instant now = Instant.now();
		for (int i = 0; i < versions.size(); i++) {
			JsonObject v = new JsonObject();
			v.addProperty("project_id", slug);
			v.addProperty("version_number", versions.get(i));
			v.addProperty("date_published", now.minusSeconds(86400L * i).toString());
			arr.add(v);
		}
		return arr;
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	/** java -cp host.jar host.ModrinthStandIn <port> <version>... (newest first); runs until killed. */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("usage: host.ModrinthStandIn <port> <version>...");
			return;
		}
		ModrinthStandIn m = new ModrinthStandIn(Integer.parseInt(args[0]), List.of(args).subList(1, args.length));
		System.out.println("Modrinth stand-in on http://127.0.0.1:" + m.port() + " serving " + List.of(args).subList(1, args.length));
	}
}
