/*
 * Sends a sendApprovalMail request through the Gadget API when the process runs this delegate.
 * execute gathers the event name, the definition id and name, the user authenticated on the
 * current engine call, and the workflow engine id and type. It also adds every local variable
 * under a wf- prefix and posts everything as one request. The outcome is only logged, and no
 * process variable is set.
 */
package de.melvinia.extension;

import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.plugin.gadgetapi.GadgetAPIVariable;

import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.camunda.bpm.engine.impl.identity.Authentication;

public class OLDEmailDelegate implements JavaDelegate {

	private final Logger LOGGER = Logger.getLogger(OLDEmailDelegate.class.getName());
	
	@Override
	public void execute(DelegateExecution execution) throws Exception {
		final String eventname = execution.getEventName();

		final String processid = execution.getProcessDefinitionId();
		
		// Without an authenticated user on the current engine call, such as in the job executor,
		// authenticatedUser is sent empty.
		final Authentication currentAuthentication = execution.getProcessEngine().getIdentityService().getCurrentAuthentication();
		final String authenticatedUser = currentAuthentication != null ? currentAuthentication.getUserId() : null;

		final Map<String, Object> processVariables = execution.getVariables();
		final Map<String, Object> localVariables = execution.getVariablesLocal();
		
		// These come from the wider variable map, so a value set on a parent scope is found. A
		// missing one is sent as null.
		final String workflowengineid = (String) processVariables.get("workflowengineid");
		final String workflowenginetype = (String) processVariables.get("workflowenginetype");

        final RepositoryService repositoryService = execution.getProcessEngineServices().getRepositoryService();

		final String processname = repositoryService
				.createProcessDefinitionQuery()
				.processDefinitionId(execution.getProcessDefinitionId())
				.singleResult().getName();
		
		// The connection settings use the s- names read from the visible variables, the same names
		// the task listeners use.
		final String sgadgeturl = (String) execution.getVariable("sgadgeturl"); 
		final String susername = (String) execution.getVariable("susername"); 
		final String spassword = (String) execution.getVariable("spassword"); 

		final GadgetAPI gadgetAPI = new GadgetAPI(sgadgeturl, susername, spassword);
		
        // The target and the action name this approval mail; the timeout is passed as text.
        final GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE", "mail", null, "sendApprovalMail");
        gdRequest.setTimeout("100");
        
        gdRequest.addVariable(new GadgetAPIVariable("workflowengineid", workflowengineid, "string"));
		gdRequest.addVariable(new GadgetAPIVariable("workflowenginetype", workflowenginetype, "string"));

        gdRequest.addVariable(new GadgetAPIVariable("eventname", eventname, "string"));
        gdRequest.addVariable(new GadgetAPIVariable("processid", processid, "string"));
        gdRequest.addVariable(new GadgetAPIVariable("processname", processname, "string"));
        gdRequest.addVariable(new GadgetAPIVariable("authenticatedUser", authenticatedUser, "string"));
		

		// -- Local Varible add --
		for (String key : localVariables.keySet()) {
			String modifiedKey = "wf-" + key;
			// Only keys that contain lowercase "password" are masked, and only in the log. The
			// value itself is still added to the request below.
			LOGGER.log(Level.INFO,  modifiedKey + " : " + (key.contains("password") ? "********" : localVariables.get(key)));
     
			// A local variable that is not a String, such as a number, is sent as its text.
			gdRequest.addVariable(new GadgetAPIVariable(modifiedKey, Objects.toString(localVariables.get(key), null), "string"));
		}

        // Success and error differ only in the log line, so the process goes on either way.
        final GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);
        if (gdResponse.wasSuccess()) {
        	 LOGGER.log(Level.INFO,  "sendRequest SUCCESS");
		  } else {
			  LOGGER.log(Level.INFO,  "sendRequest ERROR");
		  }

	}
	
}
