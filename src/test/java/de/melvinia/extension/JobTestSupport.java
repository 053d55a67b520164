package de.melvinia.extension;

import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.standin.RequestsGadgetStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.runtime.ProcessInstance;

/** One engine and one requests-gadget stand-in, shared by all job tests, and small model helpers. */
abstract class JobTestSupport {
	static final ByteArrayOutputStream STAND_IN_LOG = new ByteArrayOutputStream();
	static final int PORT;
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive when its last connection
	 * closes, so the engine's tables last for the whole run.
	 */
	static final ProcessEngine ENGINE = ProcessEngineConfiguration.createStandaloneInMemProcessEngineConfiguration()
			.setJdbcUrl("jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1").buildProcessEngine();
	private static final Pattern ID = Pattern.compile("id='([^']+)'");
	/**
	 * Counts deployments so that each run() gets its own process key.
	 */
	private static int models;

	static {
		try {
			// Port 0 lets the system choose a free port; the port start() returns is what url()
			// and variables() use.
			PORT = new RequestsGadgetStandIn(0, "gadget", "secret", new PrintStream(STAND_IN_LOG, true, StandardCharsets.UTF_8)).start();
		} catch (IOException e) {
			// A static initializer may not throw a checked exception, so it is wrapped.
			throw new UncheckedIOException(e);
		}
	}

	/** The stand-in's url as the OLD* jobs read it. */
	static String url() {
		return "http://localhost:" + PORT + "/requests/api/";
	}

	/** The system_requestsgadget* variables pointing at the stand-in, plus the given name, value pairs. */
	static Map<String, Object> variables(Object... pairs) {
		// Copied out of the immutable Map.of so that the pairs below can be added and can override
		// these defaults, as tests do with the port and password.
		Map<String, Object> variables = new HashMap<>(Map.of("system_requestsgadgetprotocol", "http",
				"system_requestsgadgethost", "localhost", "system_requestsgadgetport", Integer.toString(PORT),
				"system_requestsgadgetpath", "requests", "system_requestsgadgetusername", "gadget",
				"system_requestsgadgetpassword", "secret"));
		// Pairs run name, value; an odd count throws ArrayIndexOutOfBoundsException and a name
		// that is not a String throws ClassCastException.
		for (int i = 0; i < pairs.length; i += 2) {
			variables.put((String) pairs[i], pairs[i + 1]);
		}
		return variables;
	}

	/** Deploys a process of the given flow elements, joined in their order, and starts it. */
	static ProcessInstance run(Map<String, Object> variables, String... elements) {
		// A fresh key per call, e.g. p1 then p2, so starting by key always picks this definition
		// and never another test's.
		String key = "p" + (++models);
		StringBuilder xml = new StringBuilder("<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL'"
				+ " xmlns:camunda='http://camunda.org/schema/1.0/bpmn' targetNamespace='test'><process id='" + key
				+ "' name='Process " + key + "' isExecutable='true' camunda:historyTimeToLive='1'>");
		for (int i = 0; i < elements.length; i++) {
			xml.append(elements[i]);
			// Each element is joined to the one before it, except a boundary event, which attaches
			// through attachedToRef; the element after it is joined from the boundary event, e.g.
			// failed to repair.
			if (i > 0 && !elements[i].startsWith("<boundaryEvent")) {
				xml.append("<sequenceFlow id='f").append(i).append("' sourceRef='").append(id(elements[i - 1]))
						.append("' targetRef='").append(id(elements[i])).append("'/>");
			}
		}
		// The resource name must end in .bpmn for the engine to parse it as a process model.
		ENGINE.getRepositoryService().createDeployment().addString(key + ".bpmn", xml + "</process></definitions>").deploy();
		// The engine runs the instance synchronously up to its first wait state, so the jobs have
		// sent their requests before this returns.
		return ENGINE.getRuntimeService().startProcessInstanceByKey(key, variables);
	}

	private static String id(String element) {
		Matcher matcher = ID.matcher(element);
		// The result of find() is not checked: an element without id='...' makes group() throw
		// IllegalStateException.
		matcher.find();
		return matcher.group(1);
	}

	/** A flow element: tag, id, further attributes, and its camunda extension elements. */
	static String element(String tag, String id, String attributes, String... extensions) {
		// Attributes are spliced in as written, so their values must not contain the single quote
		// that delimits them.
		return "<" + tag + " id='" + id + "' " + attributes + "><extensionElements>" + String.join("", extensions)
				+ "</extensionElements></" + tag + ">";
	}

	static String serviceTask(String id, String job, String... fields) {
		return element("serviceTask", id, "camunda:class='de.melvinia.extension." + job + "'", fields);
	}

	static String executionListener(String event, String job, String... fields) {
		return "<camunda:executionListener event='" + event + "' class='de.melvinia.extension." + job + "'>"
				+ String.join("", fields) + "</camunda:executionListener>";
	}

	static String taskListener(String event, String job, String... fields) {
		return "<camunda:taskListener event='" + event + "' class='de.melvinia.extension." + job + "'>"
				+ String.join("", fields) + "</camunda:taskListener>";
	}

	/** A field with a string value; an empty one is given as an expression, as the engine wants. */
	static String field(String name, String value) {
		// The value goes unescaped into a single-quoted attribute, so it must not contain ' or <.
		return "<camunda:field name='" + name + (value.isEmpty() ? "' expression=\"${''}\"/>" : "' stringValue='" + value + "'/>");
	}

	/** Fields given as name, value pairs. */
	static String[] fields(String... pairs) {
		// A trailing name without a value is dropped.
		String[] fields = new String[pairs.length / 2];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = field(pairs[2 * i], pairs[2 * i + 1]);
		}
		return fields;
	}

	/** The stand-in's node for this resource and id, asked for through GET; null when it has none. */
	static Map<String, String> node(String resource, String id) {
		GadgetAPIResponse response = new GadgetAPI(url(), "gadget", "secret").sendRequest(new GadgetAPIRequest("GET", resource, id, null));
		// Any answer that is not a success gives null, which tests use to check that a node was
		// removed.
		if (!response.wasSuccess()) {
			return null;
		}
		Map<String, String> node = new LinkedHashMap<>();
		// Each element's name maps to its text in document order; for a repeated name the last
		// text wins.
		response.getDataAsXML().getElementStream().forEach(element -> node.put(element.getName(), element.getText()));
		return node;
	}

	/** The lines that the stand-in printed, for the requests that name this id. */
	static List<String> received(String id) {
		// The id must have a space on each side, so o1 does not match o10, and an id at the very
		// end of a line is not found.
		return Arrays.stream(STAND_IN_LOG.toString(StandardCharsets.UTF_8).split("\n"))
				.filter(line -> line.contains(" " + id + " ")).collect(Collectors.toList());
	}

	/** The last line that the stand-in printed for a request that names this id. */
	static String lastReceived(String id) {
		List<String> lines = received(id);
		// Throws IndexOutOfBoundsException when no line names the id.
		return lines.get(lines.size() - 1);
	}

	/** The messages that a job logs while the action runs. */
	static List<String> logged(Class<?> job, Runnable action) {
		List<String> messages = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				Object[] parameters = record.getParameters();
				// Fills {0}-style placeholders so that tests compare the final text.
				messages.add(parameters == null ? record.getMessage() : MessageFormat.format(record.getMessage(), parameters));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// Only messages logged under the job's class name are caught.
		Logger logger = Logger.getLogger(job.getName());
		logger.addHandler(handler);
		try {
			action.run();
		} finally {
			// Removed even when the action throws, so the handler never collects a later test's
			// messages.
			logger.removeHandler(handler);
		}
		return messages;
	}
}
