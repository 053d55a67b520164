/*
 * Records the start of a process instance with a remote requests service and prepares instance
 * variables for later steps. It reads the process definition name and the injected expressions,
 * and stores them, plus lower-cased copies of the two expression values, as process variables.
 * When no action target is given, it fills actiontargetname from the alternative target name.
 * Connection settings come from system_ variables and form the service URL. One create request
 * then carries taskid "start" and every variable without the system_ prefix, after which the ten
 * action variables are reset to the text "NULL".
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
import org.camunda.bpm.engine.delegate.ExecutionListener;
import org.camunda.bpm.engine.delegate.Expression;

/**
 * The engine fills the Expression fields from the listener's field injection.
 * system_alternativetargetname and system_descriptionsuffix must be configured, because notify
 * calls getValue on both without a null check and then toString on the results.
 */
public class startProcessInstance implements ExecutionListener {
	private final Logger LOGGER = Logger.getLogger(startProcessInstance.class.getName());
	private Expression system_alternativetargetname;
	private Expression system_descriptionsuffix;
	private Expression includelocalvariables;
	
	@Override
    public void notify(DelegateExecution execution) {
			LOGGER.log(Level.INFO, "------------------------------------");
			RepositoryService repositoryService = execution.getProcessEngineServices().getRepositoryService();

			// read the process name from the process definition
			String processid = repositoryService.createProcessDefinitionQuery().processDefinitionId(execution.getProcessDefinitionId()).singleResult().getName();
			String processinstanceid = execution.getProcessInstanceId();
	        // processid holds the definition's name, not its id, and is null when the definition
	        // has no name.
	        execution.setVariable("processid",processid);
	        execution.setVariable("processinstanceid",processinstanceid);
			String alternativetargetname = system_alternativetargetname.getValue(execution).toString();
			LOGGER.log(Level.INFO, "startProcessInstance...alternativetargetname: " + alternativetargetname);
			execution.setVariable("alternativetargetname",alternativetargetname);
	        String actiontargetobjecttype = (String) execution.getVariable("actiontargetobjecttype");
			LOGGER.log(Level.INFO, "createProcessInstanceExecutionListener...actiontargetobjecttype: " + actiontargetobjecttype);
	        String actiontargetuniqueidpropertyname = (String) execution.getVariable("actiontargetuniqueidpropertyname");
			LOGGER.log(Level.INFO, "startProcessInstance...actiontargetuniqueidpropertyname: " + actiontargetuniqueidpropertyname);
	        // Unlike the cast reads around it, the unique id goes through Objects.toString, so a
	        // numeric id such as 42 becomes "42" while an absent one stays null. The other three
	        // target values must be String or null, or the cast fails.
	        String actiontargetuniqueid = Objects.toString(execution.getVariable("actiontargetuniqueid"), null);
			LOGGER.log(Level.INFO, "startProcessInstance...actiontargetuniqueid: " + actiontargetuniqueid);
	        String actiontargetname = (String) execution.getVariable("actiontargetname");
			LOGGER.log(Level.INFO, "startProcessInstance...actiontargetname: " + actiontargetname);
			// The fallback applies only when all four target fields are null or empty. With none
			// set and alternativetargetname "Invoice", actiontargetname becomes "Invoice"; if any
			// one is set, actiontargetname is left as it is. The text "NULL" counts as set.
			if ( (actiontargetobjecttype==null || actiontargetobjecttype.equalsIgnoreCase("")) 
				 && (actiontargetuniqueidpropertyname==null || actiontargetuniqueidpropertyname.equalsIgnoreCase("")) 
				 && (actiontargetuniqueid==null || actiontargetuniqueid.equalsIgnoreCase(""))
				 && (actiontargetname==null || actiontargetname.equalsIgnoreCase(""))) {
		        execution.setVariable("actiontargetname",alternativetargetname);
				LOGGER.log(Level.INFO, "startProcessInstance...actiontargetname is beeing set to value of alternativetargetname: " + alternativetargetname);	        		
			}	
			String alternativetargetnamelow = system_alternativetargetname.getValue(execution).toString().toLowerCase();
			LOGGER.log(Level.INFO, "startProcessInstance...alternativetargetnamelow: " + alternativetargetnamelow);
			execution.setVariable("alternativetargetnamelow",alternativetargetnamelow);
			String descriptionsuffix = system_descriptionsuffix.getValue(execution).toString();
			LOGGER.log(Level.INFO, "startProcessInstance...descriptionsuffix: " + descriptionsuffix);
			execution.setVariable("descriptionsuffix",descriptionsuffix);
			String descriptionsuffixlow = system_descriptionsuffix.getValue(execution).toString().toLowerCase();
			LOGGER.log(Level.INFO, "startProcessInstance...descriptionsuffixlow: " + descriptionsuffixlow);
			execution.setVariable("descriptionsuffixlow",descriptionsuffixlow);
			// Taken after the setVariable calls above, so the request also carries processid,
			// processinstanceid, alternativetargetname, the description suffix values and any
			// fallback target name.
			Map<String,Object> processVariables = execution.getVariables();
		
	        String requestsgadgetprotocol = (String) execution.getVariable("system_requestsgadgetprotocol");
	        String requestsgadgethost = (String) execution.getVariable("system_requestsgadgethost");
	        String requestsgadgetport = (String) execution.getVariable("system_requestsgadgetport");
	        String requestsgadgetpath = (String) execution.getVariable("system_requestsgadgetpath");
            String requestsgadgeturl = requestsgadgetprotocol + "://" + requestsgadgethost + ":" + requestsgadgetport + "/" + requestsgadgetpath + "/" ;
			LOGGER.log(Level.INFO, "startProcessInstance...requestsgadgeturl: " + requestsgadgeturl);
	        String requestsgadgetusername = (String) execution.getVariable("system_requestsgadgetusername");
			LOGGER.log(Level.INFO, "startProcessInstance...requestsgadgetusername: " + requestsgadgetusername);
	        String requestsgadgetpassword = (String) execution.getVariable("system_requestsgadgetpassword");
			LOGGER.log(Level.INFO, "startProcessInstance...requestsgadgetpassword: " + (requestsgadgetpassword != null ? "****" : null));

			LOGGER.log(Level.INFO, "startProcessInstance...process STARTED ... we will create a ProcessInstance Node in DB via requests-gadget.");
			// create new ProcessInstance-Node
			GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl + "api/",requestsgadgetusername,requestsgadgetpassword);
			GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE","processinstance",processinstanceid,"create");
			gdRequest.addVariable(new GadgetAPIVariable("taskid","start","string"));
			// Keys starting with "system_" hold connection settings and credentials and are not
			// sent. A value that is not a String, such as a number, is sent as its text.
			for(String key : processVariables.keySet()){
				if (!key.startsWith("system_")){
					LOGGER.log(Level.INFO, "startProcessInstance...adding process variable: " + key + ":" + processVariables.get(key));
					gdRequest.addVariable(new GadgetAPIVariable(key,Objects.toString(processVariables.get(key), null),"string"));
				}
			}
			GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);
			// A failed request is only logged with its status code; the listener carries on and
			// the process is not stopped.
			if(gdResponse.wasSuccess()){
				LOGGER.log(Level.INFO, "startProcessInstance...SUCCESSFULLY created ProcessInstance Node.");
			}
			else {
				LOGGER.log(Level.SEVERE, "startProcessInstance...ERROR creating ProcessInstance Node. Message: " + gdResponse.getStatuscode());
			}	
			// The action variables are reset to the literal text "NULL", not to a Java null, so
			// the empty check above treats them as set on any later run in this instance.
			execution.setVariable("actionreason", "NULL");
			execution.setVariable("actioninitiatorobjecttype", "NULL");
			execution.setVariable("actioninitiatoruniqueidpropertyname","NULL");
			execution.setVariable("actioninitiatoruniqueid", "NULL");
			execution.setVariable("actiontargetobjecttype","NULL");
			execution.setVariable("actiontargetuniqueidpropertyname", "NULL");
			execution.setVariable("actiontargetuniqueid", "NULL");
			execution.setVariable("actioninitiatorproxyforuniqueid", "NULL");
			execution.setVariable("actiontargetname", "NULL");
			execution.setVariable("actioninitiatorname", "NULL");
    }
}
