/*
 * Pushes the state of a process instance to the Gadget API as an update of that instance and
 * records whether the update succeeded. execute reads the connection settings from
 * process_-prefixed variables and resolves the definition name and the instance id. It then copies
 * every visible variable except the process_ ones, and every local variable, into the request
 * under a wf- prefix. A success reply sets success to true and has its XML children logged;
 * otherwise success is set to false.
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
import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.dom4j.Element;

public class OLDUpdaterDelegate implements JavaDelegate {

	private final Logger LOGGER = Logger.getLogger(OLDUpdaterDelegate.class.getName());


	@Override
	public void execute(DelegateExecution execution) throws Exception {
		LOGGER.info("UpdaterDelegate()...[running].");
		System.out.println("UpdaterDelegate()...[running].");
		


     	// Unlike the task listeners, this delegate reads its connection settings from variables
     	// named with the process_ prefix.
     	final String gadgeturl = (String) execution.getVariable("process_gadgeturl"); 
     	final String gadgetusername = (String) execution.getVariable("process_gadgetusername"); 
    	final String gadgetpassword = (String) execution.getVariable("process_gadgetpassword"); 
		
		System.out.println("UpdaterDelegate()...gadgeturl: " + gadgeturl);

        final RepositoryService repositoryService = execution.getProcessEngineServices().getRepositoryService();
        
        // processid holds the definition's display name, not its id, and is sent under "processid"
        // below.
        final String processid = repositoryService
                .createProcessDefinitionQuery()
                .processDefinitionId(execution.getProcessDefinitionId())
                .singleResult().getName();

        final String processinstanceid = execution.getProcessInstanceId();


		System.out.println("UpdaterDelegate()...processid: " + processid);
		System.out.println("UpdaterDelegate()...processinstanceid: " + processinstanceid);
 
		final GadgetAPI gadgetAPI = new GadgetAPI(gadgeturl,
													gadgetusername,
													gadgetpassword);

		final Map<String,Object> processVariables = execution.getVariables();
		final Map<String,Object> localVariables = execution.getVariablesLocal();

		final String status = "flow execution. Update from Service Task";
		// The request updates the "process" record addressed by this instance id.
		final GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE", "process", processinstanceid, "update");
        gdRequest.setTimeout("100");

		// -- Process Variable add --
        for (String key : processVariables.keySet()) {
                String modifiedKey = "wf-" + key;
                LOGGER.log(Level.INFO,  modifiedKey + " : " + (key.contains("password") ? "********" : processVariables.get(key)));

				// Skips every key that starts with process_, which includes the connection
				// settings read above. The local loop below applies no such filter.
				if (!key.startsWith("process_")) {
					System.out.println("UpdaterDelegate()...add process variable : " + modifiedKey + " : " + (key.contains("password") ? "********" : processVariables.get(key)));
					gdRequest.addVariable(new GadgetAPIVariable(modifiedKey, Objects.toString(processVariables.get(key), null), "string"));
				}
		}

		// -- Local Varible add --
		for (String key : localVariables.keySet()) {
			// getVariables already includes the local scope, so each local key is added here a
			// second time under the same wf- name.
			String modifiedKey = "wf-" + key;
			LOGGER.log(Level.INFO,  modifiedKey + " : " + (key.contains("password") ? "********" : localVariables.get(key)));
			System.out.println("UpdaterDelegate()...add local variable: " + modifiedKey + " : " + (key.contains("password") ? "********" : localVariables.get(key)));
     
			gdRequest.addVariable(new GadgetAPIVariable(modifiedKey, Objects.toString(localVariables.get(key), null), "string"));
		}

        gdRequest.addVariable(new GadgetAPIVariable("processid", processid, "string"));
		// The value sent under "processname" is the instance id.
		gdRequest.addVariable(new GadgetAPIVariable("processname", processinstanceid, "string"));
				
		final GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);

        if (gdResponse.wasSuccess()) {
           	LOGGER.log(Level.INFO,  "sendRequest SUCCESS");
			// Stored on the execution so that later steps, such as a gateway condition, can branch
			// on the result.
			execution.setVariable("success", true);

			final XML xmldata = gdResponse.getDataAsXML();
			@SuppressWarnings("unchecked")
			final Iterator<Element> iterator = xmldata.getChildren();
			while (iterator.hasNext()) {
				final Element element = iterator.next();

				LOGGER.log(Level.INFO, element.getName() + " : " + element.getText());
			}
			

		  } else {
          	LOGGER.log(Level.INFO,  "sendRequest ERROR");
			execution.setVariable("success", false);
		  }

	}
}
