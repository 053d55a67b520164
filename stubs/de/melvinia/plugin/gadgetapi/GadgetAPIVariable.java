/*
 * Replacement of the requests-gadget client library (not served by any registry): one named,
 * typed value that a request carries.
 */
package de.melvinia.plugin.gadgetapi;

public class GadgetAPIVariable {
	final String name;
	final String value;
	final String type;

	public GadgetAPIVariable(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}
}
