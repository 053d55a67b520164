/*
 * Replacement of the requests-gadget client library (not served by any registry): the root
 * element of an answer's XML document.
 */
package de.melvinia.plugin.xml;

import java.util.Iterator;
import java.util.stream.Stream;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XML {
	private final Element root;

	private XML(Element root) {
		this.root = root;
	}

	public static XML parse(String text) throws DocumentException {
		return new XML(DocumentHelper.parseText(text).getRootElement());
	}

	/** An empty <data/> element. */
	public static XML empty() {
		return new XML(DocumentHelper.createElement("data"));
	}

	public Stream<Element> getElementStream() {
		return root.elements().stream();
	}

	public Iterator<Element> getChildren() {
		return root.elementIterator();
	}

	@Override
	public String toString() {
		return root.asXML();
	}
}
