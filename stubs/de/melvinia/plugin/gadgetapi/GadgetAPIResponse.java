/*
 * Replacement of the requests-gadget client library (not served by any registry): the answer to
 * one request. Only an HTTP 200 with a readable <data> document counts as a success; any other
 * answer, or none, leaves an empty <data/> element.
 */
package de.melvinia.plugin.gadgetapi;

import de.melvinia.plugin.xml.XML;

public class GadgetAPIResponse {
	private final int statuscode;
	private final XML data;

	GadgetAPIResponse(int statuscode, XML data) {
		this.statuscode = statuscode;
		this.data = data;
	}

	public boolean wasSuccess() {
		return statuscode == 200 && data != null;
	}

	/** The HTTP status as text, or "0" when the server could not be reached. */
	public String getStatuscode() {
		return Integer.toString(statuscode);
	}

	public XML getDataAsXML() {
		return wasSuccess() ? data : XML.empty();
	}
}
