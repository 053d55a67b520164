/*
 * Reports task events from a Camunda task to an external requests service, and also resets a set
 * of action variables on the task. For the create, assignment, complete and update events, notify
 * builds a GadgetAPIRequest that UPDATEs the "processinstance" record for the current process
 * instance, using a different sub-action for each event. Each request carries the task ids, the
 * approver or candidate data, and every visible variable whose key does not start with "system_",
 * all as strings. The service URL and credentials are read from the "system_requestsgadget*"
 * variables. Before any event is handled, the injected "excludelocalvariables" field can strip
 * task-local keys from the variables that get sent. After the event branch, ten action variables
 * are always set to the text "NULL".
 */
package de.melvinia.extension;

import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.plugin.gadgetapi.GadgetAPIVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.camunda.bpm.engine.delegate.DelegateTask;
import org.camunda.bpm.engine.delegate.Expression;
import org.camunda.bpm.engine.delegate.TaskListener;
import org.camunda.bpm.engine.task.IdentityLink;

public class updateProcessInstanceTL implements TaskListener {
	private final Logger LOGGER = Logger.getLogger(updateProcessInstanceTL.class.getName());
    /**
     * Injected field expression, evaluated against the task only on the create event; only the
     * value "true" (in any case) switches the create request to its mail-sending sub-action.
     */
    private Expression sendmail;
	/**
	 * Injected field expression with three outcomes. When absent, local variables are sent, with a
	 * warning if they differ from the process variables. When it evaluates to "true" in any case,
	 * keys shared with local variables are removed before sending. Any other value sends them
	 * without a warning.
	 */
	private Expression excludelocalvariables;

	/**
	 * Called by the engine for each task event this listener is registered on. Event names other
	 * than the four handled ones send no request but still reach the reset at the end.
	 */
	public void notify(DelegateTask delegateTask) {
		LOGGER.log(Level.INFO, "------------------------------------");

		String processinstanceid = delegateTask.getProcessInstanceId();

		// This map is the one sent in every branch below, so entries removed from it or added to
		// it here decide what the request carries.
		Map<String, Object> processVariables = delegateTask.getVariables(); // Process Variables
		Map<String, Object> localVariables = delegateTask.getVariablesLocal(); // Task-Local Variables
		
		//define default state ("excludelocalvariables" = "false")
		Boolean thisExcludelocalvariables = false;

		// Should remove local vars in update if explicitly requested or at least
		// warn the user about unintended local var update

		// "is local hiding required?"

		Boolean localEqualsGlobal = true;

		if(excludelocalvariables != null){
			// The expression is evaluated against this task on each call, so its value can depend
			// on task variables.
			String value = (String) excludelocalvariables.getValue(delegateTask);
			thisExcludelocalvariables = "true".equalsIgnoreCase(value);

			if (thisExcludelocalvariables) {
				LOGGER.log(Level.INFO, "updateProcessInstanceTL... Field Injection 'excludelocalvariables' = TRUE... will try to exclude all local variables from update.");
			} else {
				LOGGER.log(Level.INFO, "updateProcessInstanceTL... Field Injection 'excludelocalvariables' = FALSE... local variables will be included in update.");
			}

		} else {
			LOGGER.log(Level.INFO, "updateProcessInstanceTL... Field Injection 'excludelocalvariables' NOT DEFINED and set to default value 'false'... local variables will be included in update.");
		}

		// A comparison is needed either to decide on the warning (field absent, locals present) or
		// to decide on removal (field "true"). When the field is present but not "true", no
		// comparison runs and localEqualsGlobal stays true.
		Boolean mustCompareLocalAndGlobal = (excludelocalvariables == null && !localVariables.isEmpty()) || thisExcludelocalvariables;

		if (mustCompareLocalAndGlobal) {
			// Example: process {a=1} with no locals counts as different; process {a=1,b=2} with
			// locals {a=1} differs by size; two empty maps have equal size, the loop runs zero
			// times, and they count as equal.
			if (!processVariables.isEmpty() && localVariables.isEmpty()) {
				localEqualsGlobal = false; // global not null, new local - hiding is required
			} else if (processVariables.size() == localVariables.size()) {
				// Sizes already match, so checking each process key is enough. A key missing from
				// the locals reads as null and only matches a null process value. Example:
				// {a=1,b=2} against {a=1,b=3} stops at b.
				for (Map.Entry<String, Object> e : processVariables.entrySet()) {
					String key = e.getKey();
					Object localValue = localVariables.get(key);
					if (!Objects.equals(localValue, e.getValue())) {
						localEqualsGlobal = false; // at least one differs
						break;
					}
				}
			} else {
				localEqualsGlobal = false; // different sizes
			}
		}

		// The warning is only for the case where the field is absent; when it is present the user
		// chose explicitly and no warning is given.
		if (excludelocalvariables == null && !localVariables.isEmpty() && !localEqualsGlobal) {
			LOGGER.log(Level.WARNING,
				"updateProcessInstanceTL... The following local variables may be unintentionally included in the update: " +
				localVariables + System.lineSeparator()
			);
		}

		// "if hiding is required"
		if (thisExcludelocalvariables) {

			// local vs global - hiding is required
			if (!localEqualsGlobal) {

				LOGGER.log(Level.INFO,
					"updateProcessInstanceTL... Local variables may override global ones with the same key. " +
					"Global process variables could be unintentionally excluded."
				);

				// Every key present in the local map is dropped from the outgoing map, whatever
				// its value. Example: locals {note=x}, process {note=x, amount=5} leaves only
				// amount to be sent.
				for (String key : localVariables.keySet()) {
					if (processVariables.containsKey(key)) {
						processVariables.remove(key);
						LOGGER.log(Level.INFO, "updateProcessInstanceTL... Removed local variable from processVariables: " + key);
					}

				}		
					// Logged after the loop even when no key matched and nothing was removed.
					LOGGER.log(Level.INFO, "updateProcessInstanceTL... Excluding local variables from update: SUCCESSFUL");

			} else {
				// local vs global - hiding is not required
				LOGGER.log(Level.INFO, "updateProcessInstanceTL... Excluding local variables from update: SKIPPED (locals identical to globals)");
			}
		}
		
		// Task information
		String eventname = delegateTask.getEventName();
		LOGGER.log(Level.INFO, "updateProcessInstanceTL...eventname: " + eventname);
		
		// This is the task's definition key from the model, not the instance id. The complete
		// branch also uses it to find the action variable and appends the action to it.
		String taskid = delegateTask.getTaskDefinitionKey();
		LOGGER.log(Level.INFO, "updateProcessInstanceTL...taskid: " + taskid);
		
		String taskinstanceid = delegateTask.getId();
		LOGGER.log(Level.INFO, "updateProcessInstanceTL...taskinstanceid: " + taskinstanceid);
		
		// Connection settings of the requests-gadget
		String requestsgadgetprotocol = (String) delegateTask.getVariable("system_requestsgadgetprotocol");
		String requestsgadgethost = (String) delegateTask.getVariable("system_requestsgadgethost");
		String requestsgadgetport = (String) delegateTask.getVariable("system_requestsgadgetport");
		String requestsgadgetpath = (String) delegateTask.getVariable("system_requestsgadgetpath");
		String requestsgadgeturl = requestsgadgetprotocol+"://"+requestsgadgethost+":"+requestsgadgetport+"/"+requestsgadgetpath+"/";
		LOGGER.log(Level.INFO, "updateProcessInstanceTL...requestsgadgeturl: " + requestsgadgeturl);
		
		String requestsgadgetusername = (String) delegateTask.getVariable("system_requestsgadgetusername");
		LOGGER.log(Level.INFO, "updateProcessInstanceTL...requestsgadgetusername: " + requestsgadgetusername);
		
		String requestsgadgetpassword = (String) delegateTask.getVariable("system_requestsgadgetpassword");
		// Only whether a password is set is logged, never its value.
		LOGGER.log(Level.INFO, "updateProcessInstanceTL...requestsgadgetpassword: " + (requestsgadgetpassword != null ? "********" : null));

		// execute logic depending on the event which this tasklistener is listening
		if(eventname.equalsIgnoreCase("create")){
			// TASKLISTENER - CREATE
			LOGGER.log(Level.INFO, "updateProcessInstanceTL...CREATE [running]");
			
			// 'who'
			String approver = ""; // default case: leave assignee empty
			// Candidate users and groups are built as ";"-joined strings, and the trailing ";" is
			// cut off afterwards.
			String approvercandidateusers = "";
			String approvercandidategroups = "";
			String assignee = delegateTask.getAssignee();
			// In this branch the assignee, if any, comes first in the candidate-user list, ahead
			// of the identity-link candidates.
			if(assignee != null && !assignee.equalsIgnoreCase("")){
				approver = assignee;
				approvercandidateusers += approver+";";
			}
			LOGGER.log(Level.INFO, "updateProcessInstanceTL...approver: " + approver);
			
			Set<IdentityLink> setCandidates = delegateTask.getCandidates();
			// An identity link can name a user, a group, or both, so each id is checked for null
			// on its own.
			for(IdentityLink ilCandidate : setCandidates){
				String candidateuser = ilCandidate.getUserId();
				if(candidateuser != null){
					approvercandidateusers += candidateuser+";";
				}
				String candidategroup = ilCandidate.getGroupId();
				if(candidategroup != null){
					approvercandidategroups += candidategroup+";";
				}
			}
			// Example: assignee "u1" and candidate user "u2" give "u1;u2;" and then "u1;u2"; with
			// no users the string stays "" and is left out of the request.
			if(approvercandidateusers.endsWith(";")){
				approvercandidateusers = approvercandidateusers.substring(0, approvercandidateusers.length() - 1);
			}
			if(approvercandidategroups.endsWith(";")){
				approvercandidategroups = approvercandidategroups.substring(0, approvercandidategroups.length() - 1);
			}
			LOGGER.log(Level.INFO, "updateProcessInstanceTL...approvercandidateusers: " + approvercandidateusers);
			LOGGER.log(Level.INFO, "updateProcessInstanceTL...approvercandidategroups: " + approvercandidategroups);
			
			// 'sendmail'
			String thissendmail = null; // default case
			if(sendmail != null){
				thissendmail = (String) sendmail.getValue(delegateTask);
			}
			
			Boolean bSendmail = false; // default case
			if(thissendmail != null && thissendmail.equalsIgnoreCase("true")){
				bSendmail = true;
				LOGGER.log(Level.INFO, "updateProcessInstanceTL...sendmail is set to TRUE. We will request the gadget to send E-Mails to all candidates.");
			}

			
			LOGGER.log(Level.INFO, "updateProcessInstanceTL...process step ... we will update the ProcessInstance Node in DB via requests-gadget.");
			// Each branch builds its own client with the same URL and credentials; no client is
			// shared between calls.
			GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl+"api/", requestsgadgetusername, requestsgadgetpassword);
			GadgetAPIRequest gdRequest = null;
			// The sub-action tells the service whether to mail the candidates in addition to
			// preparing the approval.
			if(bSendmail){
				gdRequest = new GadgetAPIRequest("UPDATE", "processinstance", processinstanceid, "prepareapprovalwithmail");
			} else {
				gdRequest = new GadgetAPIRequest("UPDATE", "processinstance", processinstanceid, "prepareapproval");
			}
			gdRequest.addVariable(new GadgetAPIVariable("taskid", taskid, "string"));
			gdRequest.addVariable(new GadgetAPIVariable("taskinstanceid", taskinstanceid, "string"));
			// Empty approver or candidate strings are not sent at all, so the service never
			// receives empty values for them here.
			if(!approver.equalsIgnoreCase("")){
				gdRequest.addVariable(new GadgetAPIVariable("approver", approver, "string"));
			}
			if(!approvercandidateusers.equalsIgnoreCase("")){
				gdRequest.addVariable(new GadgetAPIVariable("approvercandidateusers", approvercandidateusers, "string"));
			}
			if(!approvercandidategroups.equalsIgnoreCase("")){
				gdRequest.addVariable(new GadgetAPIVariable("approvercandidategroups", approvercandidategroups, "string"));
			}
			for(String key : processVariables.keySet()){
				// Keys starting with "system_", including the connection settings and password
				// read above, are never copied into the request.
				if(!key.startsWith("system_")){
					LOGGER.log(Level.INFO, "updateProcessInstanceTL...adding process variable: " + key +":"+ processVariables.get(key));
					// A value that is not a String, such as a number, is sent as its text; null
					// values stay null.
					gdRequest.addVariable(new GadgetAPIVariable(key, Objects.toString(processVariables.get(key), null), "string"));
				}
			}

			// A failed response is only logged with its status code; this branch does nothing else
			// with it.
			GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);
			if(gdResponse.wasSuccess()){
				LOGGER.log(Level.INFO, "updateProcessInstanceTL...SUCCESSFULLY updated ProcessInstance Node.");
			} else {
				LOGGER.log(Level.SEVERE, "updateProcessInstanceTL...ERROR updating ProcessInstance Node. Message: " + gdResponse.getStatuscode());
			}
			
			
		} else if(eventname.equalsIgnoreCase("assignment")){
			// TASKLISTENER - ASSIGNMENT
			LOGGER.log(Level.INFO, "updateProcessInstanceTL...ASSIGNMENT [running]");
			
			// 'who'
			String approver = ""; // default case: leave assignee empty
			String assignee = delegateTask.getAssignee();
			if(assignee != null && !assignee.equalsIgnoreCase("")){
				approver = assignee;
			}
			LOGGER.log(Level.INFO, "updateProcessInstanceTL...approver: " + approver);

			LOGGER.log(Level.INFO, "updateProcessInstanceTL...process step ... we will update the ProcessInstance Node in DB via requests-gadget.");
			GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl+"api/", requestsgadgetusername, requestsgadgetpassword);
			GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE", "processinstance", processinstanceid, "updateapproval");
			// Unlike the create branch, the approver is sent even when empty, so a removed
			// assignee is passed on as "".
			gdRequest.addVariable(new GadgetAPIVariable("approver", approver, "string"));
			for(String key : processVariables.keySet()){
				if(!key.startsWith("system_")){
					LOGGER.log(Level.INFO, "updateProcessInstanceTL...adding process variable: " + key +":"+ processVariables.get(key));
					gdRequest.addVariable(new GadgetAPIVariable(key, Objects.toString(processVariables.get(key), null), "string"));
				}
			}

			GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);
			if(gdResponse.wasSuccess()){
				LOGGER.log(Level.INFO, "updateProcessInstanceTL...SUCCESSFULLY updated ProcessInstance Node.");
			} else {
				LOGGER.log(Level.SEVERE, "updateProcessInstanceTL...ERROR updating ProcessInstance Node. Message: " + gdResponse.getStatuscode());
			}
			
			
		} else if(eventname.equalsIgnoreCase("complete")){
			// TASKLISTENER - COMPLETE
			LOGGER.log(Level.INFO, "updateProcessInstanceTL...COMPLETE [running]");

			// The action is read from a variable named after the definition key. Example: key
			// "review" reads "review_action"; the value "approve" turns taskid into
			// "review_approve".
			String taskaction = (String) delegateTask.getVariable(taskid+"_action");
			if(taskaction != null && !taskaction.equalsIgnoreCase("")){
				taskid += "_"+taskaction;
				
				LOGGER.log(Level.INFO, "updateProcessInstanceTL...process step ... we will update the ProcessInstance Node in DB via requests-gadget.");
				GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl+"api/", requestsgadgetusername, requestsgadgetpassword);
				GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE", "processinstance", processinstanceid, "update");
				gdRequest.addVariable(new GadgetAPIVariable("taskid", taskid, "string"));
				gdRequest.addVariable(new GadgetAPIVariable("taskinstanceid", taskinstanceid, "string"));

				String approver = delegateTask.getAssignee();
				// Sent under a different name than in the other branches, and it can be null when
				// the task has no assignee.
				gdRequest.addVariable(new GadgetAPIVariable("approver_username", approver, "string"));

				for(String key : processVariables.keySet()){
					if(!key.startsWith("system_")){
						LOGGER.log(Level.INFO, "updateProcessInstanceTL...adding process variable: " + key +":"+ processVariables.get(key));
						gdRequest.addVariable(new GadgetAPIVariable(key, Objects.toString(processVariables.get(key), null), "string"));
					}
				}

				GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);
				if(gdResponse.wasSuccess()){
					LOGGER.log(Level.INFO, "updateProcessInstanceTL...SUCCESSFULLY updated ProcessInstance Node.");
				} else {
					LOGGER.log(Level.SEVERE, "updateProcessInstanceTL...ERROR updating ProcessInstance Node. Message: " + gdResponse.getStatuscode());
				}

			} else {
				// Without an action, nothing is sent for the complete event; only this error is
				// logged.
				LOGGER.log(Level.SEVERE, "updateProcessInstanceTL...ERROR NO activityaction was given!!!");
			}
			
			
		} else if(eventname.equalsIgnoreCase("update")){ 
			LOGGER.log(Level.INFO, "updateProcessInstanceTL...UPDATE [running]");


			// Get the user who triggered the update event, if possible

            String currentUser = "";

			// Any exception along this lookup chain is caught and logged, and currentUser stays
			// "", which skips the autofill below.
			try {
				currentUser = delegateTask
					.getProcessEngineServices()
					.getIdentityService()
					.getCurrentAuthentication()
					.getUserId();

				LOGGER.log(Level.INFO, "updateProcessInstanceTL...Update triggered by user: " + currentUser);
			} catch(Exception e) {
				LOGGER.log(Level.WARNING, "updateProcessInstanceTL...The user who performed the action could not be identified. Therefore, the actioninitiator and actiontarget attributes will not be set. Error Message:"+e);
			}

            // if we can get the currentUser
            if (currentUser != null && !currentUser.equalsIgnoreCase("")) {
                // The initiator is always described as an "Account" whose unique id property is
                // "name", with the user id used as both id and name.
                LOGGER.log(Level.INFO, "updateProcessInstanceTL...Autofilling actiontarget and actioninitiator attributes");
                String actioninitiatorobjecttype = "Account";
                String  actioninitiatoruniqueidpropertyname = "name";
                Object actioninitiatoruniqueid = currentUser;
                String  actioninitiatorname= currentUser;

                // Get the values of actiontarget... attributes from the delegateTask Context Variables
                Object actiontargetobjecttype = delegateTask.getVariable("processtargetobjecttype");
				// Target values are copied from the "processtarget*" variables as they are, and
				// can be null when those variables are not set.
				Object actiontargetuniqueidpropertyname = delegateTask.getVariable("processtargetuniqueidpropertyname");
                Object actiontargetuniqueid = delegateTask.getVariable("processtargetuniqueid");
                Object actiontargetname = delegateTask.getVariable("processtargetname");

                // Set variables for Camunda throughout the process

                processVariables.put("actioninitiatorobjecttype", actioninitiatorobjecttype);
                // Putting these values into the outgoing map puts them into this branch's request;
                // setVariable below writes them to the task too, but the reset at the end
                // overwrites them with "NULL" after sending.
                processVariables.put("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname);
                processVariables.put("actioninitiatoruniqueid", actioninitiatoruniqueid);
                processVariables.put("actioninitiatorname", actioninitiatorname);

                delegateTask.setVariable("actioninitiatorobjecttype", actioninitiatorobjecttype);
                delegateTask.setVariable("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname);
                delegateTask.setVariable("actioninitiatoruniqueid", actioninitiatoruniqueid);
                delegateTask.setVariable("actioninitiatorname", actioninitiatorname);


                processVariables.put("actiontargetobjecttype", actiontargetobjecttype);
				processVariables.put("actiontargetuniqueidpropertyname", actiontargetuniqueidpropertyname);
                processVariables.put("actiontargetuniqueid", actiontargetuniqueid);
                processVariables.put("actiontargetname", actiontargetname);

                delegateTask.setVariable("actiontargetobjecttype", actiontargetobjecttype);
                delegateTask.setVariable("actiontargetuniqueidpropertyname", actiontargetuniqueidpropertyname);
                delegateTask.setVariable("actiontargetuniqueid", actiontargetuniqueid);
                delegateTask.setVariable("actiontargetname", actiontargetname);
            }
            
			

			// 'who'
			String approver = ""; // default case: leave assignee empty
			String approvercandidateusers = "";
			String approvercandidategroups = "";
			String assignee = delegateTask.getAssignee();
			
			Set<IdentityLink> setCandidates = delegateTask.getCandidates();
			// Collected so that an assignee who is already a candidate is not appended a second
			// time.
			List<String> candidateUserIds = new ArrayList<String>();

			for(IdentityLink ilCandidate : setCandidates){
				String candidateuser = ilCandidate.getUserId();
				if(candidateuser != null){
					approvercandidateusers += candidateuser+";";
					candidateUserIds.add(candidateuser);  // collect everyone which is "officially" defined in the candidate list
				}
				String candidategroup = ilCandidate.getGroupId();
				if(candidategroup != null){
					approvercandidategroups += candidategroup+";";
				}
			}

			if(assignee != null && !assignee.equalsIgnoreCase("")){
				approver = assignee;
			
				// Example: candidates "u1;u2" with assignee "u2" stay "u1;u2"; with assignee "u3"
				// they become "u1;u2;u3".
				if (!candidateUserIds.contains(approver)) { // Check if approver is already defined in the candidate list
					approvercandidateusers += approver+";";
				}
			}
			LOGGER.log(Level.INFO, "updateProcessInstanceTL...approver: " + approver);

			

			if(approvercandidateusers.endsWith(";")){
				approvercandidateusers = approvercandidateusers.substring(0, approvercandidateusers.length() - 1);
			}
			if(approvercandidategroups.endsWith(";")){
				approvercandidategroups = approvercandidategroups.substring(0, approvercandidategroups.length() - 1);
			}
			LOGGER.log(Level.INFO, "updateProcessInstanceTL...approvercandidateusers: " + approvercandidateusers);
			LOGGER.log(Level.INFO, "updateProcessInstanceTL...approvercandidategroups: " + approvercandidategroups);
			

			LOGGER.log(Level.INFO, "updateProcessInstanceTL...process step ... we will update the Approval-Assignments/-Properties of the ProcessInstance Node in DB via requests-gadget.");

			GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl+"api/", requestsgadgetusername, requestsgadgetpassword);
			// For this sub-action the assignee travels only inside the candidate-user list;
			// approver itself is not added as a variable.
			GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE", "processinstance", processinstanceid, "updateapprovalproperties");

			gdRequest.addVariable(new GadgetAPIVariable("taskid", taskid, "string"));
			gdRequest.addVariable(new GadgetAPIVariable("taskinstanceid", taskinstanceid, "string"));
			if(!approvercandidateusers.equalsIgnoreCase("")){
				gdRequest.addVariable(new GadgetAPIVariable("approvercandidateusers", approvercandidateusers, "string"));
			}
			if(!approvercandidategroups.equalsIgnoreCase("")){
				gdRequest.addVariable(new GadgetAPIVariable("approvercandidategroups", approvercandidategroups, "string"));
			}
			// The outgoing map now also holds the actioninitiator and actiontarget entries when
			// the current user was found.
			for(String key : processVariables.keySet()){
				if(!key.startsWith("system_")){
					LOGGER.log(Level.INFO, "updateProcessInstanceTL...adding process variable: " + key +":"+ processVariables.get(key));
					gdRequest.addVariable(new GadgetAPIVariable(key, Objects.toString(processVariables.get(key), null), "string"));
				}
			}

			GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);
			if(gdResponse.wasSuccess()){
				LOGGER.log(Level.INFO, "updateProcessInstanceTL...SUCCESSFULLY updated Approval-Assignments/-Properties of the ProcessInstance Node.");
			} else {
				LOGGER.log(Level.SEVERE, "updateProcessInstanceTL...ERROR updating Approval-Assignments/-Properties of the ProcessInstance Node. Message: " + gdResponse.getStatuscode());
			}

		}

		// Reset the action info variables
		delegateTask.setVariable("actionreason", "NULL");
		// Together with the "actionreason" line just above, these writes run after any branch and
		// after any request has been sent. They set ten action variables to the text "NULL" rather
		// than to a null value, including "actionreason" and "actioninitiatorproxyforuniqueid",
		// which this listener never fills.
		delegateTask.setVariable("actioninitiatorobjecttype", "NULL");
		delegateTask.setVariable("actioninitiatoruniqueidpropertyname", "NULL");
		delegateTask.setVariable("actioninitiatoruniqueid", "NULL");
		delegateTask.setVariable("actiontargetobjecttype", "NULL");
		delegateTask.setVariable("actiontargetuniqueidpropertyname", "NULL");
		delegateTask.setVariable("actiontargetuniqueid", "NULL");
		delegateTask.setVariable("actioninitiatorproxyforuniqueid", "NULL");
		delegateTask.setVariable("actiontargetname", "NULL");
		delegateTask.setVariable("actioninitiatorname", "NULL");
		
	}
}
