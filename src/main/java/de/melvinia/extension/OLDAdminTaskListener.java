/*
 * Reacts to Camunda user-task events by logging task details and, when a task is assigned, asking
 * a Gadget API service to send a mail about it. notify first reads the task's attributes, its
 * candidate links and the connection settings sgadgeturl, susername and spassword, then branches
 * on the event name. The create branch fetches and logs the service's environment. The assignment
 * branch builds a sendMail request from the recipients, the task data and the wf- prefixed local
 * variables, then logs the reply. The update, complete and delete branches only log. One date
 * formatter field serves every call on an instance.
 */
package de.melvinia.extension;

import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.plugin.gadgetapi.GadgetAPIVariable;
import de.melvinia.plugin.xml.XML;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.delegate.DelegateTask;
import org.camunda.bpm.engine.delegate.TaskListener;
import org.camunda.bpm.engine.task.IdentityLink;
import org.dom4j.Element;

public class OLDAdminTaskListener implements TaskListener {


	private final Logger LOGGER = Logger.getLogger(OLDAdminTaskListener.class.getName());

	/**
	 * This is the pattern that Date.toString() uses, but SimpleDateFormat applies the JVM's
	 * default locale and time zone to it.
	 */
	private final String DatePattern = "EEE MMM dd HH:mm:ss zzz yyyy";
	private final DateFormat df = new SimpleDateFormat(DatePattern);

	@Override
	public void notify(DelegateTask delegateTask) {
		final RepositoryService repositoryService = delegateTask.getProcessEngineServices().getRepositoryService();

		// Looks up the deployed definition by its id to get its display name. getName is null when
		// the BPMN process has no name attribute, and that null is sent as processname.
		final String processname = repositoryService
				.createProcessDefinitionQuery()
				.processDefinitionId(delegateTask.getProcessDefinitionId())
				.singleResult().getName();
		
		// getVariables holds the variables of the task's scope and of all its parent scopes, while
		// getVariablesLocal holds only those set on the task. The wider map supplies the engine id
		// and type, and only the local map is copied into the mail request.
		final Map<String,Object> processVariables = delegateTask.getVariables();
		final Map<String,Object> localVariables = delegateTask.getVariablesLocal();
		
		//  -- General Variables --
		final String processid = delegateTask.getProcessDefinitionId();

		final String eventname = delegateTask.getEventName();	//Task event name

		final String taskname = delegateTask.getName();	//Name of the current task
		final String taskid = delegateTask.getId();		//ID of the current task



		final Date duedate = delegateTask.getDueDate();
		final String description = delegateTask.getDescription();
		final Integer priority = delegateTask.getPriority();
		final Date createTime = delegateTask.getCreateTime();

		//  -- List of all linked users and groups to this task --
		final Set<IdentityLink> candidates = delegateTask.getCandidates();	//List candidates (user, group is here)

		// A missing setting arrives as null. A value that is not a String makes the cast throw
		// ClassCastException before any event is handled.
		final String sgadgeturl = (String) delegateTask.getVariable("sgadgeturl"); 
		final String susername = (String) delegateTask.getVariable("susername"); 
		final String spassword = (String) delegateTask.getVariable("spassword"); 

		// Built for every event, though only the create and assignment branches call the service.
		final GadgetAPI gadgetAPI = new GadgetAPI(sgadgeturl, susername, spassword);

        // The branches below match the event name against the TaskListener constants regardless of
        // case. A name that matches none of them reaches the warning at the end.
        LOGGER.log(Level.INFO, "AdminTaskListener()..." + eventname + " triggered the task listener");

	  // -- The task has been created from process instance
	 if (eventname.equalsIgnoreCase(TaskListener.EVENTNAME_CREATE)){

		LOGGER.log(Level.INFO, "EVENTNAME_CREATE");

		LOGGER.log(Level.INFO, "AdminTaskListener()...taskid: "+ taskid +" taskname "+ taskname);

		// Asks the service for its environment and parses the reply as XML; each element that the
		// stream yields is logged with its name and text.
		final XML xmlEnvironment = gadgetAPI.getEnvironment().getDataAsXML();
		LOGGER.log(Level.INFO, "AdminTaskListener()...[XML Environment fetch running].");


		xmlEnvironment.getElementStream().forEach(new Consumer<Element>() {
			public void accept(final Element eAttribute) {
				LOGGER.log(Level.INFO, "AdminTaskListener()..." + eAttribute.getName() + ": " + eAttribute.getStringValue());
			}
		});

		LOGGER.log(Level.INFO, "|------------------------------------------------------------------------------|");

		final String processDefinitionId = delegateTask.getProcessDefinitionId();
		LOGGER.log(Level.INFO, "AdminTaskListener()...getProcessDefinitionId: " + processDefinitionId);

		LOGGER.log(Level.INFO, "AdminTaskListener()...duedate: " + duedate);
		LOGGER.log(Level.INFO, "AdminTaskListener()...createTime: " + createTime);
		LOGGER.log(Level.INFO, "AdminTaskListener()...description: " + description);

		LOGGER.log(Level.INFO, "AdminTaskListener()...priority: " + priority);

	 }	else if (eventname.equalsIgnoreCase(TaskListener.EVENTNAME_ASSIGNMENT)){
		 LOGGER.log(Level.INFO, "EVENTNAME_ASSIGNMENT");
		 LOGGER.log(Level.INFO, "AdminTaskListener(EVENTNAME_ASSIGNMENT)...createTime: " + createTime);

		 // Sets drop duplicate ids, so a user who is both the assignee and a candidate is listed
		 // only once.
		 Set<String> recipientuserids = new HashSet<>();
		 Set<String> recipientgroupids = new HashSet<>();

		 final String assignee = delegateTask.getAssignee();	
		 // A null assignee, like the id that a candidate link lacks below, is removed from the
		 // sets before they are sent.
		 recipientuserids.add(assignee);

		 // A missing date is sent as the text "null", not as an absent value.
		 final String vduedate = duedate == null ? "null" : df.format(duedate);
		 final String vcreateTime = createTime == null ? "null" : df.format(createTime);

		 
	     // A candidate link carries a user or a group, so the id it lacks goes into its set as
	     // null until it is removed below.
	     for(IdentityLink candidate : candidates) {
			recipientuserids.add(candidate.getUserId());
			recipientgroupids.add(candidate.getGroupId());
			
			LOGGER.log(Level.INFO, "AdminTaskListener()...candidate userid: " + candidate.getUserId());
			LOGGER.log(Level.INFO, "AdminTaskListener()...candidate groupid: " + candidate.getGroupId());
			LOGGER.log(Level.INFO, "AdminTaskListener()...candidate type: " + candidate.getType());
			LOGGER.log(Level.INFO, "AdminTaskListener()...candidate taskid: " + candidate.getTaskId());
			LOGGER.log(Level.INFO, "AdminTaskListener()...candidate processdefid: " + candidate.getProcessDefId());
	     }
	     recipientuserids.remove(null);
	     recipientgroupids.remove(null);


		 // The request targets "mail" with the action "sendMail" and no id; the timeout is passed
		 // as text.
		 final GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE", "mail", null, "sendMail");
		 gdRequest.setTimeout("100");

		 final String workflowengineid = (String) processVariables.get("workflowengineid");
		 final String workflowenginetype = (String) processVariables.get("workflowenginetype");

		 gdRequest.addVariable(new GadgetAPIVariable("workflowengineid", workflowengineid, "string"));
		 gdRequest.addVariable(new GadgetAPIVariable("workflowenginetype", workflowenginetype, "string"));
		 // recipientid carries only the assignee, which may be null. recipientuserids also holds
		 // the candidate users.
		 gdRequest.addVariable(new GadgetAPIVariable("recipientid", assignee, "string"));
		 // Set.toString() without the surrounding brackets
		 gdRequest.addVariable(new GadgetAPIVariable("recipientuserids", recipientuserids.toString().substring(1, recipientuserids.toString().length()-1), "string"));
		 // For example, groups {g1, g2} give "g1, g2", in HashSet order, which is unspecified. An
		 // empty set prints as "[]" and so gives an empty string.
		 gdRequest.addVariable(new GadgetAPIVariable("recipientgroupids", recipientgroupids.toString().substring(1, recipientgroupids.toString().length()-1), "string"));


		 gdRequest.addVariable(new GadgetAPIVariable("processid", processid, "string"));
		 gdRequest.addVariable(new GadgetAPIVariable("taskid", taskid, "string"));
		 gdRequest.addVariable(new GadgetAPIVariable("taskname", taskname, "string"));
		 gdRequest.addVariable(new GadgetAPIVariable("duedate", vduedate, "string"));
		 gdRequest.addVariable(new GadgetAPIVariable("createtime", vcreateTime, "string"));
		 // priority is the only value typed "int"; every other value is sent as a string.
		 gdRequest.addVariable(new GadgetAPIVariable("priority", Integer.toString(priority), "int"));
		 gdRequest.addVariable(new GadgetAPIVariable("processname", processname, "string"));
		 gdRequest.addVariable(new GadgetAPIVariable("eventname", eventname, "string"));
		 gdRequest.addVariable(new GadgetAPIVariable("description", description, "string"));

		// -- Local Varible add --
		for (String key : localVariables.keySet()) {
			// The prefix keeps local names apart from the fixed names above; for example, a local
			// "taskid" is sent as "wf-taskid".
			String modifiedKey = "wf-" + key;
			LOGGER.log(Level.INFO,  modifiedKey + " : " + localVariables.get(key));
     
			// A local variable that is not a String, such as a number, is sent as its text.
			gdRequest.addVariable(new GadgetAPIVariable(modifiedKey, Objects.toString(localVariables.get(key), null), "string"));
		}

		// An error response is only logged. Nothing is thrown or set on the task, so the
		// assignment goes ahead either way.
		final GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);
		if (gdResponse.wasSuccess()) {
			  LOGGER.log(Level.INFO,  "sendRequest SUCCESS");
			  final XML xmldata = gdResponse.getDataAsXML();
			  
			  @SuppressWarnings("unchecked")
			  final Iterator<Element> iterator = xmldata.getChildren();
			  while (iterator.hasNext()) {
			      final Element element = iterator.next();
			      LOGGER.log(Level.INFO, element.getName() + " : " + element.getText());
			  }
		  } else {
			  LOGGER.log(Level.INFO,  "sendRequest ERROR");
		  }


		 LOGGER.log(Level.INFO, "AdminTaskListener()...assignee: " + assignee);


	 }else if (eventname.equalsIgnoreCase(TaskListener.EVENTNAME_UPDATE)){
		LOGGER.log(Level.INFO, "EVENTNAME_UPDATE");
		 final Date lastUpdated = delegateTask.getLastUpdated();
		 LOGGER.log(Level.INFO, "AdminTaskListener()...[Admin task has been updated].");
		 LOGGER.log(Level.INFO, "AdminTaskListener()...Last Update was: " + lastUpdated);

		 LOGGER.log(Level.INFO, "AdminTaskListener()...new duedate: " + duedate);
		 LOGGER.log(Level.INFO, "AdminTaskListener()...new description: " + description);
		 LOGGER.log(Level.INFO, "AdminTaskListener()...new priority: " + priority);
	}else if (eventname.equalsIgnoreCase(TaskListener.EVENTNAME_COMPLETE)){
		 LOGGER.log(Level.INFO, "AdminTaskListener()...[Admin task has been completed].");
	}else if (eventname.equalsIgnoreCase(TaskListener.EVENTNAME_DELETE)){
		 final String deletereason = delegateTask.getDeleteReason();
		 LOGGER.log(Level.INFO, "AdminTaskListener()...[Admin task has been deleted with following reason: " +deletereason+"].");
	} else{
					
			 // Reached for any event name other than the five handled above.
			 LOGGER.log(Level.WARNING, "AdminTaskListener()...Unknown Task");
		}
	}

	//Wird aber nicht ausgefuhert.....
	private void consumer(Element element) {
			LOGGER.log(Level.INFO, element.getText());    	
	}

}
