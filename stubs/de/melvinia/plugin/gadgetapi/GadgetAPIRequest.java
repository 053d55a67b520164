/*
 * Replacement of the requests-gadget client library (not served by any registry): one request,
 * written as a single XML document such as
 * <request method="UPDATE" resource="mail" id="Task_1" view="send" timeout="100">
 *   <parameter name="receipient">object</parameter>
 *   <variable name="taskid" type="string">Task_1</variable>
 * </request>
 * where every attribute or text that is null is left out.
 */
package de.melvinia.plugin.gadgetapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GadgetAPIRequest {
	private final String method;
	private final String resource;
	private final String id;
	private final String view;
	String timeout;
	private final Map<String, String> parameters = new LinkedHashMap<>();
	private final List<GadgetAPIVariable> variables = new ArrayList<>();

	public GadgetAPIRequest(String method, String resource, String id, String view) {
		this.method = method;
		this.resource = resource;
		this.id = id;
		this.view = view;
	}

	/** The number of seconds that the call may take. */
	public void setTimeout(String seconds) {
		this.timeout = seconds;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public void addVariable(GadgetAPIVariable variable) {
		variables.add(variable);
	}

	String toXML() {
		Element request = DocumentHelper.createElement("request")
				.addAttribute("method", method)
				.addAttribute("resource", resource)
				.addAttribute("id", id)
				.addAttribute("view", view)
				.addAttribute("timeout", timeout);
		parameters.forEach((name, value) -> addText(request.addElement("parameter").addAttribute("name", name), value));
		for (GadgetAPIVariable variable : variables) {
			addText(request.addElement("variable").addAttribute("name", variable.name).addAttribute("type", variable.type), variable.value);
		}
		return request.asXML();
	}

	private static void addText(Element element, String text) {
		if (text != null) {
			element.addText(text);
		}
	}
}
