/*
 * Exercises the OLD* jobs, which take their gadget connection from sgadgeturl, susername and
 * spassword, or from process_gadget* variables in the updater delegate's case. Each test runs a
 * small model, triggers the listener or delegate, and reads back the mail or process node that the
 * server stored. Captured logs show passwords masked as asterisks. Mail nodes are fetched with a
 * null id.
 */
package de.melvinia.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.Task;
import org.junit.jupiter.api.Test;

class OldJobsTest extends JobTestSupport {
	private final TaskService tasks = ENGINE.getTaskService();

	/**
	 * Adds the three old-style connection variables to the system_requestsgadget* ones; the url
	 * ends in /requests/api/.
	 */
	private Map<String, Object> oldVariables(Object... pairs) {
		Map<String, Object> variables = variables(pairs);
		variables.putAll(Map.of("sgadgeturl", url(), "susername", "gadget", "spassword", "secret"));
		return variables;
	}

	@Test
	void adminTaskListenerLogsTheEnvironmentAndMailsOnAssignment() {
		List<String> created = logged(OLDAdminTaskListener.class, () -> run(oldVariables(),
				element("startEvent", "s", ""),
				element("userTask", "review", "camunda:candidateUsers='kim' camunda:dueDate='2030-01-02T03:04:05'",
						taskListener("create", "OLDAdminTaskListener"), taskListener("assignment", "OLDAdminTaskListener")),
				element("endEvent", "e", "")));
		// The create event fires when the task is reached, and the listener logs the username it
		// read.
		assertTrue(created.contains("AdminTaskListener()...username: gadget"), created.toString());

		// Setting task-local variables before the claim matters, because the claim fires the
		// assignment listener. Its mail carries task id, due date, recipient, event name and those
		// task variables prefixed with wf-.
		Task task = tasks.createTaskQuery().taskCandidateUser("kim").taskDefinitionKey("review").list().get(0);
		tasks.setVariableLocal(task.getId(), "note", "urgent");
		tasks.setVariableLocal(task.getId(), "pages", 3);
		tasks.claim(task.getId(), "kim");

		Map<String, String> mail = node("mail", null);
		assertEquals(task.getId(), mail.get("taskid"));
		// The due date is expected in Date.toString's pattern and the JVM's default time zone, so
		// the expected text is built the same way rather than hard-coded.
		assertEquals(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy").format(task.getDueDate()), mail.get("duedate"));
		assertEquals("kim", mail.get("recipientid"));
		assertEquals("urgent", mail.get("wf-note"));
		assertEquals("3", mail.get("wf-pages"));
		assertEquals("assignment", mail.get("eventname"));
	}

	@Test
	void emailDelegateSendsTheAuthenticatedUser() {
		// The authenticated user is cleared in finally because the engine is shared, and later
		// tests expect to run unauthenticated.
		ENGINE.getIdentityService().setAuthenticatedUserId("alex");
		List<String> log;
		try {
			log = logged(OLDEmailDelegate.class, () -> run(oldVariables("topic", "budget", "pages", 3), element("startEvent", "s", ""),
					serviceTask("mail", "OLDEmailDelegate"), element("endEvent", "e", "")));
		} finally {
			ENGINE.getIdentityService().clearAuthentication();
		}
		Map<String, String> mail = node("mail", null);
		assertEquals("alex", mail.get("authenticatedUser"));
		assertEquals("budget", mail.get("wf-topic"));
		assertEquals("3", mail.get("wf-pages"));
		assertTrue(log.contains("wf-spassword : ********"), log.toString());

		// A second run without an authenticated user expects an empty authenticatedUser field, not
		// a missing one.
		run(oldVariables("topic", "unattended"), element("startEvent", "s", ""),
				serviceTask("mail", "OLDEmailDelegate"), element("endEvent", "e", ""));
		mail = node("mail", null);
		assertEquals("", mail.get("authenticatedUser"));
		assertEquals("unattended", mail.get("wf-topic"));
	}

	@Test
	void updaterDelegateSendsProcessVariablesWithTheirValues() {
		// This delegate reads process_gadget* variables, so a plain map is used instead of the
		// helper's connection variables.
		Map<String, Object> variables = Map.of("process_gadgeturl", url(), "process_gadgetusername", "gadget",
				"process_gadgetpassword", "secret", "colour", "blue", "count", 3);
		List<ProcessInstance> instances = new ArrayList<>();
		List<String> log = logged(OLDUpdaterDelegate.class, () -> instances.add(run(variables, element("startEvent", "s", ""),
				serviceTask("update", "OLDUpdaterDelegate", "<camunda:inputOutput><camunda:inputParameter name='stamp'>"
						+ "x</camunda:inputParameter></camunda:inputOutput>"), element("userTask", "wait", ""))));
		ProcessInstance instance = instances.get(0);

		Map<String, String> node = node("process", instance.getId());
		assertEquals("blue", node.get("wf-colour"));
		assertEquals("3", node.get("wf-count"));
		assertTrue(log.contains("wf-process_gadgetpassword : ********"), log.toString());
		// The input parameter stamp is a local variable of the task and is sent alongside the
		// process variables.
		assertEquals("x", node.get("wf-stamp"));
		// The delegate reports its result as the boolean process variable success.
		assertEquals(true, ENGINE.getRuntimeService().getVariable(instance.getId(), "success"));
	}

	@Test
	void updaterListenerReportsTheAssignedTask() {
		ProcessInstance instance = run(oldVariables(), element("startEvent", "s", ""),
				element("userTask", "sign", "", taskListener("assignment", "OLDUpdaterListener")));
		Task task = tasks.createTaskQuery().processInstanceId(instance.getId()).singleResult();
		tasks.setVariableLocal(task.getId(), "pages", 3);
		// setAssignee fires the assignment listener, and the task-local pages variable set just
		// before must appear as wf-pages.
		tasks.setAssignee(task.getId(), "kim");

		Map<String, String> node = node("process", instance.getId());
		assertEquals("User task was assigned", node.get("status"));
		assertEquals("3", node.get("wf-pages"));
		assertEquals(task.getId(), node.get("taskid"));
	}
}
