/*
 * Stand-in for the requests-gadget server, for local runs and tests. It speaks the client's
 * protocol (one <request> XML document per POST, HTTP Basic credentials, a <data> answer) on
 * 127.0.0.1 and keeps one node of variables per resource and id in memory:
 * UPDATE merges the request's variables into the node (the view "remove" deletes it instead),
 * GET returns it, DELETE deletes it; GET of resource "environment" answers its own settings.
 * It prints one line per request. No mail or other message leaves the machine.
 *
 * Start: java -cp target/classes de.melvinia.standin.RequestsGadgetStandIn [port] [username] [password]
 */
package de.melvinia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class RequestsGadgetStandIn {
	private final HttpServer server;
	private final String username;
	private final String authorization;
	private final PrintStream out;
	private final Map<String, Map<String, String>> nodes = new HashMap<>();
	private final Instant started = Instant.now();

	public RequestsGadgetStandIn(int port, String username, String password, PrintStream out) throws IOException {
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.username = username;
		String credentials = username + ":" + password;
		this.authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		this.out = out;
		server.createContext("/", this::handle);
	}

	/** Starts listening and returns the port. */
	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 55080;
		String username = args.length > 1 ? args[1] : "gadget";
		String password = args.length > 2 ? args[2] : "secret";
		RequestsGadgetStandIn standIn = new RequestsGadgetStandIn(port, username, password, System.out);
		System.out.println("requests-gadget stand-in on http://127.0.0.1:" + standIn.start() + "/requests/api/ for user " + username);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = new LinkedHashMap<>();
		Map<String, String> variables = new LinkedHashMap<>();
		Map<String, String> data = Map.of();
		String method = null, resource = null, id = null, view = null;
		int status;
		try (InputStream body = exchange.getRequestBody()) {
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body).getDocumentElement();
			method = attribute(request, "method");
			resource = attribute(request, "resource");
			id = attribute(request, "id");
			view = attribute(request, "view");
			for (Node child = request.getFirstChild(); child != null; child = child.getNextSibling()) {
				if ("parameter".equals(child.getNodeName())) {
					parameters.put(attribute((Element) child, "name"), child.getTextContent());
				} else if ("variable".equals(child.getNodeName())) {
					variables.put(attribute((Element) child, "name"), child.getTextContent());
				}
			}
			String key = resource + "/" + id;
			Map<String, String> node = nodes.get(key);
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
			} else if ("GET".equals(method) && "environment".equals(resource)) {
				status = 200;
				data = environment();
			} else if ("UPDATE".equals(method) && !"remove".equals(view)) {
				status = 200;
				data = nodes.computeIfAbsent(key, k -> new LinkedHashMap<>());
				data.putAll(variables);
			} else if (!"UPDATE".equals(method) && !"GET".equals(method) && !"DELETE".equals(method)) {
				status = 400;
			} else if (node == null) {
				status = 404;
			} else if ("GET".equals(method)) {
				status = 200;
				data = node;
			} else {
				status = 200;
				nodes.remove(key);
			}
		} catch (ParserConfigurationException | SAXException e) {
			status = 400;
		}
		out.println(method + " " + resource + " " + id + " " + view + " parameters=" + parameters + " variables=" + variables + " -> " + status);
		byte[] answer = toXML(data).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(answer);
		}
	}

	private Map<String, String> environment() {
		Map<String, String> environment = new LinkedHashMap<>();
		environment.put("host", server.getAddress().getHostString());
		environment.put("port", Integer.toString(server.getAddress().getPort()));
		environment.put("username", username);
		environment.put("nodes", Integer.toString(nodes.size()));
		environment.put("started", started.toString());
		return environment;
	}

	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static String toXML(Map<String, String> data) {
		StringBuilder xml = new StringBuilder("<data>");
		data.forEach((name, value) -> xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>'));
		return xml.append("</data>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
