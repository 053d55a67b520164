package de.melvinia.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.junit.jupiter.api.Test;

class ProcessInstanceJobsTest extends JobTestSupport {
	private final TaskService tasks = ENGINE.getTaskService();

	@Test
	void processInstanceNodeLivesFromStartToEnd() {
		ProcessInstance instance = run(variables("comment", "hello"),
				element("startEvent", "s", "", executionListener("start", "startProcessInstance",
						fields("system_alternativetargetname", "Target", "system_descriptionsuffix", "Suffix"))),
				element("userTask", "approve", "", taskListener("create", "updateProcessInstanceTL")),
				element("endEvent", "e", "", executionListener("end", "endProcessInstance")));
		String id = instance.getId();

		Map<String, String> node = node("processinstance", id);
		assertEquals("hello", node.get("comment"));
		assertEquals(id, node.get("processinstanceid"));
		assertEquals("Process " + instance.getProcessDefinitionId().split(":")[0], node.get("processid"));
		assertEquals("target", node.get("alternativetargetnamelow"));
		assertEquals("approve", node.get("taskid"));
		assertEquals("Target", ENGINE.getRuntimeService().getVariable(id, "alternativetargetname"));
		assertEquals("NULL", ENGINE.getRuntimeService().getVariable(id, "actiontargetname"));

		tasks.complete(tasks.createTaskQuery().processInstanceId(id).singleResult().getId());
		assertNull(node("processinstance", id));
	}
}
