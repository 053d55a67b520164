/*
 * Follows the processinstance node that the jobs keep on the gadget server, keyed by process
 * instance id. startProcessInstance creates it from a start listener, and updateProcessInstance
 * and updateProcessInstanceTL change it from execution and task listeners. endProcessInstance
 * removes it. The command word in each server line (prepareapproval, update, updateapproval,
 * updateapprovalproperties, remove) shows which branch a job took. Action variables are set to the
 * text NULL once they have been sent.
 */
package de.melvinia.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import java.util.Map;

import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.Task;
import org.junit.jupiter.api.Test;

class ProcessInstanceJobsTest extends JobTestSupport {
	private final TaskService tasks = ENGINE.getTaskService();

	@Test
	void processInstanceNodeLivesFromStartToEnd() {
		ProcessInstance instance = run(variables("comment", "hello", "count", 3, "actiontargetuniqueid", 7),
				element("startEvent", "s", "", executionListener("start", "startProcessInstance",
						fields("system_alternativetargetname", "Target", "system_descriptionsuffix", "Suffix"))),
				element("userTask", "approve", "", taskListener("create", "updateProcessInstanceTL")),
				element("endEvent", "e", "", executionListener("end", "endProcessInstance")));
		String id = instance.getId();

		Map<String, String> node = node("processinstance", id);
		assertEquals("hello", node.get("comment"));
		assertEquals(id, node.get("processinstanceid"));
		// processid holds the process name, which run builds as Process plus the key. The key is
		// the definition id before its first colon: p3:1:abc gives p3.
		assertEquals("Process " + instance.getProcessDefinitionId().split(":")[0], node.get("processid"));
		// The field value Target is lowercased into alternativetargetnamelow, while the process
		// variable alternativetargetname keeps its case.
		assertEquals("target", node.get("alternativetargetnamelow"));
		assertEquals("approve", node.get("taskid"));
		assertEquals("3", node.get("count"));
		// The first line for this id is the create request from the start listener; the second is
		// the user task's create-listener update.
		String create = received(id).get(0);
		assertTrue(create.contains("actiontargetuniqueid=7"), create);
		assertTrue(received(id).get(1).startsWith("UPDATE processinstance " + id + " prepareapproval "));
		assertEquals("Target", ENGINE.getRuntimeService().getVariable(id, "alternativetargetname"));
		// After sending, the job writes the text NULL into actiontargetname rather than removing
		// the variable.
		assertEquals("NULL", ENGINE.getRuntimeService().getVariable(id, "actiontargetname"));

		// Completing the only task reaches the end event, whose listener sends remove, so node
		// then returns null.
		tasks.complete(tasks.createTaskQuery().processInstanceId(id).singleResult().getId());
		String remove = lastReceived(id);
		assertTrue(remove.contains(" remove ") && remove.contains("count=3"), remove);
		assertNull(node("processinstance", id));
	}

	private Task task(ProcessInstance instance) {
		return tasks.createTaskQuery().processInstanceId(instance.getId()).singleResult();
	}

	@Test
	void updateProcessInstanceReportsTheActivityAndResetsTheActionVariables() {
		ProcessInstance instance = run(variables("actionreason", "late", "count", 3), element("startEvent", "s", ""),
				element("userTask", "check", "", executionListener("start", "updateProcessInstance")));

		Map<String, String> node = node("processinstance", instance.getId());
		assertEquals("check", node.get("taskid"));
		assertEquals("late", node.get("actionreason"));
		assertEquals("3", node.get("count"));
		assertEquals("NULL", ENGINE.getRuntimeService().getVariable(instance.getId(), "actionreason"));
	}

	@Test
	void updateProcessInstanceAppendsTheRestCallResponseOnEnd() {
		ProcessInstance instance = run(variables("log_restcall_response", "success", "count", 3), element("startEvent", "s", ""),
				element("serviceTask", "log", "camunda:class='de.melvinia.extension.logProcessInformations'",
						executionListener("end", "updateProcessInstance")),
				element("userTask", "wait", ""));

		Map<String, String> node = node("processinstance", instance.getId());
		// When a task ends, its <activity>_restcall_response value is appended to the task id,
		// giving log_success here.
		assertEquals("log_success", node.get("taskid"));
		assertEquals("3", node.get("count"));
	}

	@Test
	void completeIsSentOnlyWithAnAction() {
		// The same model is deployed twice under fresh keys, and its complete listener sends only
		// when an approve_action variable exists.
		String[] model = { element("startEvent", "s", ""),
				element("userTask", "approve", "", taskListener("complete", "updateProcessInstanceTL")),
				element("userTask", "wait", "") };
		ProcessInstance silent = run(variables(), model);
		tasks.complete(task(silent).getId());
		assertTrue(received(silent.getId()).isEmpty());

		ProcessInstance approved = run(variables("count", 3), model);
		Task task = task(approved);
		tasks.claim(task.getId(), "kim");
		tasks.complete(task.getId(), Map.of("approve_action", "ok"));
		String update = lastReceived(approved.getId());
		assertTrue(update.startsWith("UPDATE processinstance " + approved.getId() + " update "), update);
		// taskid joins the task id and the action value as approve_ok, and approver_username is
		// the user who claimed the task.
		assertTrue(update.contains("taskid=approve_ok") && update.contains("approver_username=kim"), update);
		assertTrue(update.contains("count=3"), update);
	}

	@Test
	void createWithMailNamesTheCandidates() {
		ProcessInstance instance = run(variables(), element("startEvent", "s", ""),
				element("userTask", "approve", "camunda:candidateUsers='kim,lee' camunda:candidateGroups='sales'",
						taskListener("create", "updateProcessInstanceTL", field("sendmail", "TRUE"))));

		// With sendmail TRUE the command becomes prepareapprovalwithmail and candidate users are
		// joined by semicolons. Their order is not fixed, so they are sorted before comparing.
		String create = lastReceived(instance.getId());
		assertTrue(create.startsWith("UPDATE processinstance " + instance.getId() + " prepareapprovalwithmail "), create);
		Map<String, String> node = node("processinstance", instance.getId());
		assertEquals(List.of("kim", "lee"), List.of(node.get("approvercandidateusers").split(";")).stream().sorted().toList());
		assertEquals("sales", node.get("approvercandidategroups"));
	}

	@Test
	void excludedTaskLocalVariablesStayOutOfTheRequest() {
		// Only an assignment listener is attached; the claim triggers it and produces
		// updateapproval with the approver set.
		String[] model = { element("startEvent", "s", ""), element("userTask", "approve", "",
				taskListener("assignment", "updateProcessInstanceTL", field("excludelocalvariables", "true"))) };
		ProcessInstance instance = run(variables("comment", "hello", "count", 3), model);
		Task task = task(instance);
		tasks.setVariableLocal(task.getId(), "draft", "x");
		tasks.claim(task.getId(), "kim");

		String assignment = lastReceived(instance.getId());
		assertTrue(assignment.contains(" updateapproval ") && assignment.contains("approver=kim"), assignment);
		assertTrue(assignment.contains("comment=hello") && assignment.contains("count=3"), assignment);
		// With excludelocalvariables true the task-local draft variable is left out, while process
		// variables are still sent.
		assertFalse(assignment.contains("draft="), assignment);
	}

	@Test
	void updateFillsTheActionVariablesFromTheAuthenticatedUser() {
		ProcessInstance instance = run(variables("processtargetname", "Order 7", "processtargetuniqueid", 42), element("startEvent", "s", ""),
				element("userTask", "approve", "camunda:candidateUsers='kim'", taskListener("update", "updateProcessInstanceTL")));
		// setPriority fires the update task event. The authenticated user becomes
		// actioninitiatorname, and the processtarget* variables fill the actiontarget* fields.
		ENGINE.getIdentityService().setAuthenticatedUserId("alex");
		try {
			tasks.setPriority(task(instance).getId(), 80);
		} finally {
			ENGINE.getIdentityService().clearAuthentication();
		}

		assertTrue(lastReceived(instance.getId()).contains(" updateapprovalproperties "));
		Map<String, String> node = node("processinstance", instance.getId());
		assertEquals("alex", node.get("actioninitiatorname"));
		assertEquals("Order 7", node.get("actiontargetname"));
		assertEquals("42", node.get("actiontargetuniqueid"));
		assertEquals("kim", node.get("approvercandidateusers"));
		assertEquals("NULL", ENGINE.getRuntimeService().getVariable(instance.getId(), "actioninitiatorname"));
	}

	@Test
	void aCanceledProcessNamesWhoEndedIt() {
		ENGINE.getIdentityService().setAuthenticatedUserId("alex");
		ProcessInstance instance;
		try {
			// The instance runs straight to its end event, so no task was completed. The end
			// listener then reports taskid and taskaction as canceled, with the authenticated user
			// as initiator.
			instance = run(variables("actionreason", "withdrawn", "processtargetname", "Order 9"),
					element("startEvent", "s", ""), element("endEvent", "e", "", executionListener("end", "endProcessInstance")));
		} finally {
			ENGINE.getIdentityService().clearAuthentication();
		}

		String remove = lastReceived(instance.getId());
		assertTrue(remove.startsWith("UPDATE processinstance " + instance.getId() + " remove "), remove);
		for (String sent : List.of("taskid=canceled", "taskaction=canceled", "actioninitiatorname=alex",
				"actioninitiatorobjecttype=Account", "actiontargetname=Order 9")) {
			assertTrue(remove.contains(sent), sent + " in " + remove);
		}
	}
}
