/*
 * Reports a user task event to the Gadget API as an update of the task's process instance. notify
 * reads the connection settings sgadgeturl, susername and spassword from the task's visible
 * variables. It adds every task-local variable under a wf- prefix, then the engine id and type,
 * the definition id and name, a fixed status text, and the task id and name. A success reply has
 * its XML children logged. An error reply is only logged, and nothing is written back to the task.
 */
package de.melvinia.extension;

import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.plugin.gadgetapi.GadgetAPIVariable;
import de.melvinia.plugin.xml.XML;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.delegate.DelegateTask;
import org.camunda.bpm.engine.delegate.TaskListener;
import org.dom4j.Element;

public class OLDUpdaterListener implements TaskListener {

	private final Logger LOGGER = Logger.getLogger(OLDUpdaterListener.class.getName());


	@Override
	public void notify(DelegateTask delegateTask) {

        	final RepositoryService repositoryService = delegateTask.getProcessEngineServices().getRepositoryService();

		final String processname = repositoryService
				.createProcessDefinitionQuery()
				.processDefinitionId(delegateTask.getProcessDefinitionId())
				.singleResult().getName();
		// getVariables includes the parent scopes, which supply the engine id and type. Only the
		// local map is forwarded field by field.
		final Map<String, Object> processVariables = delegateTask.getVariables();
		final Map<String, Object> localVariables = delegateTask.getVariablesLocal();
		final String processid = delegateTask.getProcessDefinitionId();
		final String taskname = delegateTask.getName();	
		final String taskid = delegateTask.getId();

        // A missing variable gives null here, and the null is sent as the value.
        final String workflowengineid = (String) processVariables.get("workflowengineid");
		final String workflowenginetype = (String) processVariables.get("workflowenginetype");
    
		final String sgadgeturl = (String) delegateTask.getVariable("sgadgeturl"); 
		final String susername = (String) delegateTask.getVariable("susername"); 
    	final String spassword = (String) delegateTask.getVariable("spassword"); 

		final GadgetAPI gadgetAPI = new GadgetAPI(sgadgeturl,
													susername,
													spassword);

		final String instanceid = delegateTask.getProcessInstanceId();

		// The status text is fixed, so the service receives it for whatever task event this
		// listener is bound to.
		final String status = "User task was assigned";
        // The target is the instance id, not the task id, so every task of one instance addresses
        // the same id. The task itself is identified by the taskid variable below.
        final GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE", "process", instanceid, "update");
		
		gdRequest.setTimeout("100");

		// -- Local Varible add --
		for (String key : localVariables.keySet()) {
			// For example, a local "comment" is sent as "wf-comment". Because of this prefix,
			// local names cannot clash with the fixed names added after the loop.
			String modifiedKey = "wf-" + key;
			LOGGER.log(Level.INFO,  modifiedKey + " : " + localVariables.get(key));
     
			// A local variable that is not a String, such as a number, is sent as its text.
			gdRequest.addVariable(new GadgetAPIVariable(modifiedKey, Objects.toString(localVariables.get(key), null), "string"));
		}


		gdRequest.addVariable(new GadgetAPIVariable("workflowengineid", workflowengineid, "string"));
		gdRequest.addVariable(new GadgetAPIVariable("workflowenginetype", workflowenginetype, "string"));
		gdRequest.addVariable(new GadgetAPIVariable("processid", processid, "string"));
		gdRequest.addVariable(new GadgetAPIVariable("processname", processname, "string"));
		gdRequest.addVariable(new GadgetAPIVariable("status", status, "string"));
		gdRequest.addVariable(new GadgetAPIVariable("taskid", taskid, "string"));
		gdRequest.addVariable(new GadgetAPIVariable("taskname", taskname, "string"));
		
		// The reply decides only what is logged; no exception is raised and no variable is set on
		// an error reply.
		final GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);
        if (gdResponse.wasSuccess()) {
           	LOGGER.log(Level.INFO,  "sendRequest SUCCESS");
			XML xmldata = gdResponse.getDataAsXML();

			// -- Print out the Response values 
			@SuppressWarnings("unchecked")
			final Iterator<Element> iterator = xmldata.getChildren();
			while (iterator.hasNext()) {
				final Element element = iterator.next();

				LOGGER.log(Level.INFO, element.getName() + " : " + element.getText());
			}

		  } else {
          	LOGGER.log(Level.INFO,  "sendRequest ERROR");
		  }
	}
}
