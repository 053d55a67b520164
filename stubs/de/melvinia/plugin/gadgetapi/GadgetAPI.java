/*
 * Replacement of the requests-gadget client library (not served by any registry): posts each
 * request as one XML document to the gadget's API url with HTTP Basic credentials, and reads the
 * <data> document that it answers. A server that cannot be reached, or an answer that cannot be
 * read, gives a failed response instead of an exception.
 */
package de.melvinia.plugin.gadgetapi;

import de.melvinia.plugin.xml.XML;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.DocumentException;

public class GadgetAPI {
	private static final Logger LOGGER = Logger.getLogger(GadgetAPI.class.getName());
	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private final String url;
	private final String username;
	private final String password;

	public GadgetAPI(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	public GadgetAPIResponse sendRequest(GadgetAPIRequest request) {
		try {
			HttpRequest.Builder http = HttpRequest.newBuilder(URI.create(url))
					.header("Content-Type", "application/xml; charset=UTF-8")
					.POST(HttpRequest.BodyPublishers.ofString(request.toXML(), StandardCharsets.UTF_8));
			if (request.timeout != null) {
				http.timeout(Duration.ofSeconds(Long.parseLong(request.timeout)));
			}
			if (username != null) {
				String credentials = username + ":" + password;
				http.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			HttpResponse<String> answer = CLIENT.send(http.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			XML data = null;
			try {
				data = XML.parse(answer.body());
			} catch (DocumentException e) {
				LOGGER.log(Level.WARNING, "GadgetAPI...unreadable answer from " + url + ": " + e.getMessage());
			}
			return new GadgetAPIResponse(answer.statusCode(), data);
		} catch (IOException | RuntimeException e) {
			LOGGER.log(Level.WARNING, "GadgetAPI...no answer from " + url + ": " + e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return new GadgetAPIResponse(0, null);
	}

	/** Asks the gadget for its own settings. */
	public GadgetAPIResponse getEnvironment() {
		return sendRequest(new GadgetAPIRequest("GET", "environment", null, null));
	}
}
