/*
 * Tests the four mail jobs by running each one as a service task between a start event and a
 * waiting user task. Each test then reads the server's request line and the mail node stored under
 * the activity id. The checks cover the UPDATE command sent for resource mail and the node fields
 * built from process variables and job fields. For the PDF job they also cover the response
 * variables written back into the process.
 */
package de.melvinia.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MailJobsTest extends JobTestSupport {

	/**
	 * The trailing user task keeps the instance alive so its variables can still be read. The
	 * comment and count variables show that process variables reach the node, with count arriving
	 * as the text 3.
	 */
	private ProcessInstance mail(String task) {
		return run(variables("comment", "hello", "count", 3), element("startEvent", "s", ""), task, element("userTask", "wait", ""));
	}

	/**
	 * Takes the first server line that names the activity id and requires the given command prefix
	 * and a 200 status at its end.
	 */
	private static void assertSent(String activity, String start) {
		String line = received(activity).get(0);
		assertTrue(line.startsWith(start) && line.endsWith("-> 200"), line);
	}

	@Test
	void sendMailToInitiatorAsksForTheInitiatorsMail() {
		ProcessInstance instance = mail(serviceTask("tellInitiator", "sendMailToInitiator",
				fields("alternativemail", "boss@example.org", "alternativelanguage", "de")));

		assertSent("tellInitiator", "UPDATE mail tellInitiator send parameters={receipient=processinitiator}");
		Map<String, String> mail = node("mail", "tellInitiator");
		assertEquals(instance.getId(), mail.get("processinstanceid"));
		assertEquals("boss@example.org", mail.get("alternativemail"));
		assertEquals("de", mail.get("alternativelanguage"));
		assertEquals("hello", mail.get("comment"));
		assertEquals("3", mail.get("count"));
	}

	@Test
	void sendMailToObjectNamesTheObjectAndLeavesOutEmptyOptions() {
		mail(serviceTask("tellObject", "sendMailToObject", fields("objecttype", "Account",
				"objectuniqueidpropertyname", "name", "objectuniqueid", "kim", "encryptedproperties", "")));

		assertSent("tellObject", "UPDATE mail tellObject send parameters={receipient=object}");
		Map<String, String> mail = node("mail", "tellObject");
		assertEquals("Account", mail.get("objecttype"));
		assertEquals("kim", mail.get("objectuniqueid"));
		// An option given as an empty field is not sent at all, so the node has no such key.
		assertFalse(mail.containsKey("encryptedproperties"));
	}

	@Test
	void sendMailWithPDFToObjectSendsThePdfSettingsAndStoresTheAnswer() {
		ProcessInstance instance = mail(serviceTask("sendPdf", "sendMailWithPDFToObject", fields("objecttype", "Account",
				"objectuniqueidpropertyname", "name", "objectuniqueid", "kim", "pdfname", "offer.pdf", "pdfpinlength", "6")));

		assertSent("sendPdf", "UPDATE mail sendPdf sendwithpdf parameters={receipient=object}");
		assertEquals("6", node("mail", "sendPdf").get("pdfpinlength"));
		// The job stores the status as <activity>_response and the raw JSON answer as
		// <activity>_responsedata; the answer echoes the sent pdfname under data.
		assertEquals("success", ENGINE.getRuntimeService().getVariable(instance.getId(), "sendPdf_response"));
		JSONObject answer = new JSONObject((String) ENGINE.getRuntimeService().getVariable(instance.getId(), "sendPdf_responsedata"));
		assertEquals("offer.pdf", answer.getJSONObject("data").getString("pdfname"));
	}

	@Test
	void sendMailToCandidatesAsksForTheCandidatesMail() {
		ProcessInstance instance = mail(serviceTask("tellCandidates", "sendMailToCandidates"));

		assertSent("tellCandidates", "UPDATE mail tellCandidates candidates parameters={}");
		assertEquals(instance.getId(), node("mail", "tellCandidates").get("processinstanceid"));
	}
}
