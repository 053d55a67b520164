/*
 * Reports the progress of a process instance to the remote requests service on start, end and take
 * events. Before sending, it decides whether the current scope's local variables are removed from
 * the variable map. This happens only when the excludelocalvariables field evaluates to "true" and
 * the locals differ from the full map. For each of the three events, one update request carries
 * taskid, the execution id as taskinstanceid, and every variable without a system_ or internal_
 * prefix. Any other event sends nothing, and in every case the ten action variables are then reset
 * to the text "NULL".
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

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.ExecutionListener;
import org.camunda.bpm.engine.delegate.Expression;

public class updateProcessInstance implements ExecutionListener {
	private final Logger LOGGER = Logger.getLogger(updateProcessInstance.class.getName());
	/**
	 * Optional field injection. When it is left out, local variables are kept, and a warning lists
	 * them if they differ from the full variable map.
	 */
	private Expression excludelocalvariables;
	
	@Override
    public void notify(DelegateExecution execution) {
			LOGGER.log(Level.INFO, "------------------------------------");
			String processinstanceid = execution.getProcessInstanceId();
			Map<String,Object> processVariables = execution.getVariables();
			// getVariables returns all variables visible from this execution, while
			// getVariablesLocal returns only those of its own scope, so the two maps are compared
			// below.
			Map<String,Object> localVariables = execution.getVariablesLocal();
			String eventname = execution.getEventName();

			// Default: include local vars in update
			Boolean thisExcludelocalvariables = false;
			Boolean localEqualsGlobal = true;
			if (excludelocalvariables != null) {
				String value = (String) excludelocalvariables.getValue(execution);
				// Only the text "true", in any case, turns exclusion on. "false", any other text
				// or a null result leaves it off.
				thisExcludelocalvariables = "true".equalsIgnoreCase(value);
				if (thisExcludelocalvariables) {
					LOGGER.log(Level.INFO, "updateProcessInstance... Field Injection 'excludelocalvariables' = TRUE... will try to exclude all local variables from update.");
				} else {
					LOGGER.log(Level.INFO, "updateProcessInstance... Field Injection 'excludelocalvariables' = FALSE... local variables will be included in update.");
				}
			} else {
				LOGGER.log(Level.INFO, "updateProcessInstance... Field Injection 'excludelocalvariables' NOT DEFINED and set to default value 'false'... local variables will be included in update.");
			}
			// The comparison runs when the field is absent and locals exist, to decide on the
			// warning, or when the field is "true", to decide on removal.
			Boolean mustCompareLocalAndGlobal = false;
			if (excludelocalvariables == null) {
				if (!localVariables.isEmpty()){
					mustCompareLocalAndGlobal = true;
				}
			}
			else {
				mustCompareLocalAndGlobal = thisExcludelocalvariables;
			}
			if(mustCompareLocalAndGlobal) {
				// The maps count as equal only with the same size and equal values for every key.
				// Full map {a=1, b=2} against locals {a=1, b=2} is equal, while full {a=1, x=5}
				// against locals {x=5} differs by size. A key missing from the locals reads as
				// null and matches only a null value.
				if (!processVariables.isEmpty() && localVariables.isEmpty()) {
					localEqualsGlobal = false;
				} else if (processVariables.size() != localVariables.size()) {
					localEqualsGlobal = false;
				} else {
					for (Map.Entry<String, Object> entry : processVariables.entrySet()) {
						String key = entry.getKey();
						Object localValue = localVariables.get(key);
						if (!Objects.equals(localValue, entry.getValue())) {
							localEqualsGlobal = false;
							break;
						}
					}
				}
			}		
			// The warning is written only when the field is not configured and the locals differ
			// from the full map, since those locals will then be sent.
			if(excludelocalvariables==null && !localVariables.isEmpty() && !localEqualsGlobal){
				LOGGER.log(Level.WARNING, "updateProcessInstance... WARNING: The following local variables may be unintentionally included in the update: " + localVariables + System.lineSeparator());
			}
			// Remove local variables from processVariables if enabled.
			if(thisExcludelocalvariables){
				if(!localEqualsGlobal){
					LOGGER.log(Level.INFO, "updateProcessInstance... Local variables may override global ones with the same key. Global process variables could be unintentionally excluded.");
					// Remove local variables from processVariables
					for(String key : localVariables.keySet()){
						if(processVariables.containsKey(key)) {
							processVariables.remove(key);
							LOGGER.log(Level.INFO, "updateProcessInstance... Removed local variable from processVariables: " + key);
						}
					}
					LOGGER.log(Level.INFO, "updateProcessInstance... Excluding local variables from update: SUCCESSFUL");
				} else {
					LOGGER.log(Level.INFO, "updateProcessInstance... Excluding local variables from update: SKIPPED (locals identical to globals)");
				}
			}
			

			// taskid is the current activity id and taskinstanceid is the execution id. Both are
			// sent as their own variables ahead of the process variables.
			String taskid = execution.getCurrentActivityId();
			LOGGER.log(Level.INFO, "updateProcessInstance...taskid: " + taskid);
			String taskinstanceid = execution.getId();
			LOGGER.log(Level.INFO, "updateProcessInstance...taskinstanceid: " + taskinstanceid);
	        // Connection settings are read through the execution, not from the filtered map, so
	        // removing local variables does not hide them.
	        String requestsgadgetprotocol = (String) execution.getVariable("system_requestsgadgetprotocol");
	        String requestsgadgethost = (String) execution.getVariable("system_requestsgadgethost");
	        String requestsgadgetport = (String) execution.getVariable("system_requestsgadgetport");
	        String requestsgadgetpath = (String) execution.getVariable("system_requestsgadgetpath");
            String requestsgadgeturl = requestsgadgetprotocol + "://" + requestsgadgethost + ":" + requestsgadgetport + "/" + requestsgadgetpath + "/" ;
			LOGGER.log(Level.INFO, "updateProcessInstance...requestsgadgeturl: " + requestsgadgeturl);
	        String requestsgadgetusername = (String) execution.getVariable("system_requestsgadgetusername");
			LOGGER.log(Level.INFO, "updateProcessInstance...requestsgadgetusername: " + requestsgadgetusername);
	        String requestsgadgetpassword = (String) execution.getVariable("system_requestsgadgetpassword");
			LOGGER.log(Level.INFO, "updateProcessInstance...requestsgadgetpassword: " + (requestsgadgetpassword != null ? "****" : null));


			// The three branches differ only in taskid: the activity id on start, that id with the
			// stored REST response on end, and the transition id on take.
			if (eventname.equalsIgnoreCase("start")){
				LOGGER.log(Level.INFO, "updateProcessInstance...process step START... we will update the ProcessInstance Node in DB via requests-gadget.");

	            // Update Node in db
				GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl + "api/",requestsgadgetusername,requestsgadgetpassword);
				GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE","processinstance",processinstanceid,"update");
				gdRequest.addVariable(new GadgetAPIVariable("taskid",taskid,"string"));
				gdRequest.addVariable(new GadgetAPIVariable("taskinstanceid",taskinstanceid,"string"));
				for(String key : processVariables.keySet()){
					// Both "system_" and "internal_" keys are kept out of the update. Values are
					// sent as their text, as in the create listener.
					if (!key.startsWith("system_") && !key.startsWith("internal_")){
						LOGGER.log(Level.INFO, "updateProcessInstance...adding process variable: " + key + ":" + processVariables.get(key));
						gdRequest.addVariable(new GadgetAPIVariable(key,Objects.toString(processVariables.get(key), null),"string"));
					}
				}
				GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);
				// A failure is only logged with its status code; the listener does not throw, so
				// the process carries on.
				if(gdResponse.wasSuccess()){
					LOGGER.log(Level.INFO, "updateProcessInstance...SUCCESSFULLY updated ProcessInstance Node.");
				}
				else {
					LOGGER.log(Level.SEVERE, "updateProcessInstance...ERROR updating ProcessInstance Node. Message: " + gdResponse.getStatuscode());
				}				
			} else if (eventname.equalsIgnoreCase("end")){
				LOGGER.log(Level.INFO, "updateProcessInstance...process step END ... we will update the ProcessInstance Node in DB via requests-gadget.");
	            // The response is read from a variable named after the activity. For activity
	            // "callApi" it is "callApi_restcall_response", and a value "200" makes taskid
	            // "callApi_200". A null or empty value leaves taskid unchanged.
	            String restcall_response = (String) execution.getVariable(taskid + "_restcall_response");

	            // Update Node in db
				GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl + "api/",requestsgadgetusername,requestsgadgetpassword);
				GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE","processinstance",processinstanceid,"update");
				if (restcall_response!=null && !restcall_response.equalsIgnoreCase("")){
					taskid = taskid + "_" + restcall_response;	
				}
				gdRequest.addVariable(new GadgetAPIVariable("taskid",taskid,"string"));
				gdRequest.addVariable(new GadgetAPIVariable("taskinstanceid",taskinstanceid,"string"));
				for(String key : processVariables.keySet()){
					if (!key.startsWith("system_") && !key.startsWith("internal_")){
						LOGGER.log(Level.INFO, "updateProcessInstance...adding process variable: " + key + ":" + processVariables.get(key));
						gdRequest.addVariable(new GadgetAPIVariable(key,Objects.toString(processVariables.get(key), null),"string"));
					}
				}
				GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);
				if(gdResponse.wasSuccess()){
					LOGGER.log(Level.INFO, "updateProcessInstance...SUCCESSFULLY updated ProcessInstance Node.");
				}
				else {
					LOGGER.log(Level.SEVERE, "updateProcessInstance...ERROR updating ProcessInstance Node. Message: " + gdResponse.getStatuscode());
				}
			} else if (eventname.equalsIgnoreCase("take")){
				LOGGER.log(Level.INFO, "updateProcessInstance...process step TAKE ... we will update the ProcessInstance Node in DB via requests-gadget.");
	            String restcall_response = (String) execution.getVariable(taskid + "_restcall_response");

	            // Update Node in db
				GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl + "api/",requestsgadgetusername,requestsgadgetpassword);
				GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE","processinstance",processinstanceid,"update");
				if (restcall_response!=null && !restcall_response.equalsIgnoreCase("")){
					taskid = taskid + "_" + restcall_response;	
				}				
				// On take, the taskid sent is the current transition id, that is, the sequence
				// flow being taken.
				taskid = execution.getCurrentTransitionId();
				gdRequest.addVariable(new GadgetAPIVariable("taskid",taskid,"string"));
				gdRequest.addVariable(new GadgetAPIVariable("taskinstanceid",taskinstanceid,"string"));
				for(String key : processVariables.keySet()){
					if (!key.startsWith("system_") && !key.startsWith("internal_")){
						LOGGER.log(Level.INFO, "updateProcessInstance...adding process variable: " + key + ":" + processVariables.get(key));
						gdRequest.addVariable(new GadgetAPIVariable(key,Objects.toString(processVariables.get(key), null),"string"));
					}
				}
				GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);
				if(gdResponse.wasSuccess()){
					LOGGER.log(Level.INFO, "updateProcessInstance...SUCCESSFULLY updated ProcessInstance Node.");
				}
				else {
					LOGGER.log(Level.SEVERE, "updateProcessInstance...ERROR updating ProcessInstance Node. Message: " + gdResponse.getStatuscode());
				}
			}
			// Reset after every event, including ones that send no request, so values set for this
			// step do not stay in the instance after it.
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
