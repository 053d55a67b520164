/*
 * Runs a process whose service task is the logProcessInformations job and checks what the job
 * logs. Global variables must come before the LOCAL VARIABLES header, and the task's input
 * parameter after it. The activity and instance ids must be printed. Nothing may reach the gadget
 * server, and the password must not appear in the log.
 */
package de.melvinia.extension;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LogProcessInformationsTest extends JobTestSupport {

	@Test
	void logsGlobalAndLocalVariablesAndTheExecution() {
		// The list carries the instance id out of the lambda, because logged takes a Runnable that
		// cannot return a value.
		List<String> ids = new ArrayList<>();
		List<String> log = logged(logProcessInformations.class, () -> ids.add(run(variables("comment", "hello"),
				element("startEvent", "s", ""),
				serviceTask("log", "logProcessInformations", "<camunda:inputOutput><camunda:inputParameter name='stamp'>"
						+ "x</camunda:inputParameter></camunda:inputOutput>"),
				element("userTask", "wait", "")).getId()));

		int local = log.indexOf("|LOCAL VARIABLES");
		assertTrue(log.indexOf("|key: comment - value: hello") < local, log.toString());
		assertTrue(log.indexOf("|key: stamp - value: x") > local, log.toString());
		assertTrue(log.contains("|activityId: log") && log.contains("|processInstanceId: " + ids.get(0)), log.toString());
		assertTrue(received(ids.get(0)).isEmpty());
		assertFalse(log.toString().contains("secret"), log.toString());
	}
}
