/*
 * Tests the callRestAPI and callRequestsCommand jobs against the gadget server. callRestAPI takes
 * connection, method, resource, id and view from restapi_* fields. callRequestsCommand takes them
 * from the system_requestsgadget* variables plus category, command and id fields. Both record the
 * outcome in process variables prefixed with the activity id. Further cases cover an unknown
 * method ending in a BPMN error, empty connection fields falling back to logged defaults, refused
 * requests and an unreachable server.
 */
package de.melvinia.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RestCallJobsTest extends JobTestSupport {
	/**
	 * The input parameter amount becomes a local variable of the task, which callRestAPI sends as
	 * wf-amount.
	 */
	private static final String AMOUNT = "<camunda:inputOutput><camunda:inputParameter name='amount'>12</camunda:inputParameter></camunda:inputOutput>";
	private final RuntimeService runtime = ENGINE.getRuntimeService();

	/**
	 * Builds a callRestAPI task on resource order with view save, aimed at the server. The extra
	 * strings (fields or an inputOutput element) are appended after the standard fields.
	 */
	private static String restCall(String id, String methode, String resourceid, String... extra) {
		String[] fields = fields("restapi_gadgetprotocol", "http", "restapi_gadgethost", "localhost",
				"restapi_gadgetport", Integer.toString(PORT), "restapi_gadgetpath", "requests",
				"restapi_username", "gadget", "restapi_password", "secret", "restapi_methode", methode,
				"restapi_resource", "order", "restapi_resourceid", resourceid, "restapi_resourceview", "save");
		String[] all = new String[fields.length + extra.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(extra, 0, all, fields.length, extra.length);
		return serviceTask(id, "callRestAPI", all);
	}

	@Test
	void callRestAPIPostsTheLocalVariablesAsUpdate() {
		ProcessInstance instance = run(variables("processinstanceid", "pi-1", "processtargetuniqueid", 42), element("startEvent", "s", ""),
				restCall("save", "POST", "o1", AMOUNT), element("userTask", "wait", ""));

		Map<String, String> order = node("order", "o1");
		assertEquals("12", order.get("wf-amount"));
		// processinstanceid and processtargetuniqueid travel as wf-actioninitiatoruniqueid and
		// wf-actiontargetuniqueid.
		assertEquals("pi-1", order.get("wf-actioninitiatoruniqueid"));
		assertEquals("42", order.get("wf-actiontargetuniqueid"));
		assertTrue(received("o1").get(0).startsWith("UPDATE order o1 save"));
		assertEquals("success", runtime.getVariable(instance.getId(), "save_restcall_response"));
	}

	@Test
	void callRestAPIGetsDeletesAndReportsAMissingNodeAsError() {
		// The first process posts and then deletes o2 in one run, so the later GET finds no node.
		run(variables(), element("startEvent", "s", ""), restCall("save", "POST", "o2", AMOUNT),
				restCall("remove", "DELETE", "o2"), element("endEvent", "e", ""));
		assertNull(node("order", "o2"));

		ProcessInstance instance = run(variables(), element("startEvent", "s", ""), restCall("read", "GET", "o2"),
				element("userTask", "wait", ""));
		String get = lastReceived("o2");
		assertTrue(get.startsWith("GET order o2 save") && get.endsWith("-> 404"), get);
		assertTrue(received("o2").stream().anyMatch(line -> line.startsWith("DELETE order o2 save") && line.endsWith("-> 200")));
		// The 404 is recorded as error instead of failing the task, so the instance stays active
		// and the variable can be read.
		assertEquals("error", runtime.getVariable(instance.getId(), "read_restcall_response"));
	}

	@Test
	void callRestAPIThrowsABpmnErrorForAnUnknownMethod() {
		// PATCH is refused before any request is sent. run adds no flow into the boundary event,
		// so it links the boundary event to repair, and the error leads there while the server log
		// has nothing for o3.
		ProcessInstance instance = run(variables(), element("startEvent", "s", ""), restCall("call", "PATCH", "o3"),
				element("endEvent", "e", ""),
				"<boundaryEvent id='failed' attachedToRef='call'><errorEventDefinition/></boundaryEvent>",
				element("userTask", "repair", ""));

		assertEquals("repair", ENGINE.getTaskService().createTaskQuery().processInstanceId(instance.getId()).singleResult().getTaskDefinitionKey());
		assertTrue(received("o3").isEmpty());
	}

	@Test
	void callRestAPIFallsBackToTheDefaultsForEmptyConnectionFields() {
		String task = serviceTask("call", "callRestAPI", fields("restapi_gadgetprotocol", "", "restapi_gadgethost", "",
				"restapi_gadgetport", "", "restapi_gadgetpath", "", "restapi_gadgeturl", "http://localhost:" + PORT + "/x/",
				"restapi_username", "gadget", "restapi_password", "secret", "restapi_methode", "POST",
				"restapi_resource", "order", "restapi_resourceid", "o4", "restapi_resourceview", "save"));
		List<String> log = logged(callRestAPI.class, () -> run(variables(), element("startEvent", "s", ""), task, element("endEvent", "e", "")));

		// With empty connection fields the job logs its own defaults, not the empty values, and
		// the request still creates node o4.
		assertTrue(log.contains("callRestAPI...protocol: http, host: localhost, port: 55080, path: requests"), log.toString());
		assertFalse(log.toString().contains("secret"), log.toString());
		assertNotNull(node("order", "o4"));

		// The second run omits the four fields instead of leaving them empty and expects the same
		// logged defaults.
		String omitted = serviceTask("call", "callRestAPI", fields("restapi_gadgeturl", "http://localhost:" + PORT + "/x/",
				"restapi_username", "gadget", "restapi_password", "secret", "restapi_methode", "POST",
				"restapi_resource", "order", "restapi_resourceid", "o6", "restapi_resourceview", "save"));
		log = logged(callRestAPI.class, () -> run(variables(), element("startEvent", "s", ""), omitted, element("endEvent", "e", "")));
		assertTrue(log.contains("callRestAPI...protocol: http, host: localhost, port: 55080, path: requests"), log.toString());
		assertNotNull(node("order", "o6"));
	}

	@Test
	void callRequestsCommandStoresTheAnswer() {
		List<ProcessInstance> instances = new ArrayList<>();
		// The job logs its local variables with the password masked, and sends the process
		// variables except the empty one.
		List<String> log = logged(callRequestsCommand.class, () -> instances.add(run(
				variables("processinstanceid", "pi-5", "amount", "7", "empty", "", "count", 3),
				element("startEvent", "s", ""),
				serviceTask("order", "callRequestsCommand", fields("category", "order", "command", "approve", "id", "o5")),
				element("userTask", "wait", ""))));
		ProcessInstance instance = instances.get(0);

		Map<String, String> order = node("order", "o5");
		assertEquals("7", order.get("amount"));
		assertEquals("3", order.get("count"));
		assertTrue(log.contains("callRequestsCommand...localVariable system_requestsgadgetpassword: ********"), log.toString());
		assertEquals("pi-5", order.get("processinstanceid"));
		assertNull(order.get("empty"));
		assertTrue(received("o5").get(0).startsWith("UPDATE order o5 approve"));
		// The answer is stored as JSON text under order_responsedata, with the sent amount
		// readable as 7 under data.
		JSONObject answer = new JSONObject((String) runtime.getVariable(instance.getId(), "order_responsedata"));
		assertEquals(7, answer.getJSONObject("data").getInt("amount"));
		assertEquals("success", runtime.getVariable(instance.getId(), "order_response"));
	}

	@Test
	void refusedRequestsStoreErrorStatusAndAnswer() {
		ProcessInstance missing = run(variables(), element("startEvent", "s", ""),
				serviceTask("order", "callRequestsCommand", fields("category", "order", "command", "remove", "id", "none")),
				element("userTask", "wait", ""));
		// A 404 for a missing node is stored as error, with the code as text and an answer whose
		// data is an empty string.
		assertEquals("error", runtime.getVariable(missing.getId(), "order_response"));
		assertEquals("404", runtime.getVariable(missing.getId(), "order_responsecode"));
		assertEquals("{\"data\":\"\"}", runtime.getVariable(missing.getId(), "order_responsedata"));

		// A wrong password makes the server answer 401. The mail job stores that the same way, and
		// no mail node is created.
		ProcessInstance refused = run(variables("system_requestsgadgetpassword", "wrong"), element("startEvent", "s", ""),
				serviceTask("pdf", "sendMailWithPDFToObject", fields("objecttype", "Account", "objectuniqueidpropertyname", "name",
						"objectuniqueid", "kim")),
				element("userTask", "wait", ""));
		assertEquals("error", runtime.getVariable(refused.getId(), "pdf_response"));
		assertEquals("401", runtime.getVariable(refused.getId(), "pdf_responsecode"));
		assertEquals("{\"data\":\"\"}", runtime.getVariable(refused.getId(), "pdf_responsedata"));
		assertNull(node("mail", "pdf"));
	}

	@Test
	void anUnreachableGadgetIsOnlyLogged() throws IOException {
		int closed;
		// Binding port 0 and closing the socket again yields a local port with nothing listening
		// on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		ProcessInstance instance = run(variables("system_requestsgadgetport", Integer.toString(closed)),
				element("startEvent", "s", "", executionListener("start", "startProcessInstance",
						fields("system_alternativetargetname", "T", "system_descriptionsuffix", "D"))),
				serviceTask("order", "callRequestsCommand", fields("category", "order", "command", "approve")),
				element("userTask", "wait", ""));

		// The failed connections do not stop the process: the instance reaches its wait task, and
		// response code 0 is recorded.
		assertNotNull(ENGINE.getTaskService().createTaskQuery().processInstanceId(instance.getId()).singleResult());
		assertEquals("error", runtime.getVariable(instance.getId(), "order_response"));
		assertEquals("0", runtime.getVariable(instance.getId(), "order_responsecode"));
	}
}
