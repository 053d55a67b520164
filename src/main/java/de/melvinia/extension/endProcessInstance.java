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

/**
 * This is an Execution Listener that will be called after the end event to remove the processinstance node from database.
 */
public class endProcessInstance implements ExecutionListener {

    private final Logger LOGGER = Logger.getLogger(endProcessInstance.class.getName());

    @Override
    public void notify(DelegateExecution execution) {
        LOGGER.log(Level.INFO, "------------------------------------");
        
        String processinstanceid = execution.getProcessInstanceId();
        //Get parameters from global context
        String taskid = "end";
        // This map of process variables is both modified below and sent as the request payload;
        // the changes to the map alone do not store variables on the execution.
        Map<String, Object> processVariables = execution.getVariables();

        // get gadget url from system properties
        String requestsgadgetprotocol = (String) execution.getVariable("system_requestsgadgetprotocol");
        String requestsgadgethost = (String) execution.getVariable("system_requestsgadgethost");
        String requestsgadgetport = (String) execution.getVariable("system_requestsgadgetport");
        String requestsgadgetpath = (String) execution.getVariable("system_requestsgadgetpath");
        String requestsgadgeturl = requestsgadgetprotocol + "://" + requestsgadgethost + ":" + requestsgadgetport +"/"+ requestsgadgetpath +"/";
        LOGGER.log(Level.INFO, "endProcessInstance...requestsgadgeturl: " + requestsgadgeturl);

        // get gadget username-password from system properties
        String requestsgadgetusername = (String) execution.getVariable("system_requestsgadgetusername");
        LOGGER.log(Level.INFO, "endProcessInstance...requestsgadgetusername: " + requestsgadgetusername);
        String requestsgadgetpassword = (String) execution.getVariable("system_requestsgadgetpassword");
        LOGGER.log(Level.INFO, "endProcessInstance...requestsgadgetpassword: [PROTECTED]");

        LOGGER.log(Level.INFO, "endProcessInstance...process ENDED ... we will remove the ProcessInstance Node in DB via requests-gadget.");

        // check if it is a canceled process.
        String actionreason = (String) execution.getVariable("actionreason"); // check if this value is non null
        LOGGER.log(Level.INFO, "endProcessInstance...actionreason: " + actionreason);

        // Try to read the user name of the user who performed a task
        String currentUser="";
        // getCurrentAuthentication can be null when the process ends without a logged-in user; the
        // resulting exception is caught, currentUser stays "", and the run continues.
        try{
            currentUser = execution.getProcessEngineServices().getIdentityService().getCurrentAuthentication().getUserId();
            LOGGER.log(Level.INFO, "endProcessInstance...Update triggered by user: " + currentUser);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "endProcessInstance...The user who performed the action could not be identified. Therefore, the actioninitiator and actiontarget attributes will not be set. Error Message:"+e);
        }

        // A process counts as canceled only when actionreason is non-empty and not the text "NULL"
        // in any case.
        Boolean processwascanceled = (actionreason != null && !actionreason.equalsIgnoreCase("") && !actionreason.equalsIgnoreCase("NULL"));
        Boolean userwasidentified  = (currentUser != null && !currentUser.equalsIgnoreCase(""));

        if (processwascanceled) {
            LOGGER.log(Level.INFO, "endProcessInstance...Process was not ended by flow but canceled by user. setting taskid to canceled...");
            // Without a cancel reason taskid stays "end", which is what the gadget receives as the
            // taskid variable.
            taskid = "canceled"; // TODO taskid SHOULD be Null for other endEvents!!
            processVariables.put("taskaction", taskid);
            LOGGER.log(Level.INFO, "endProcessInstance...setting taskid and taskaction to canceled");

            // Add the actioninitiator and actiontarget attributes automatically if the user was identified.
            if (userwasidentified){
                LOGGER.log(Level.INFO, "endProcessInstance...Autofilling actiontarget and actioninitiator attributes");

                // collect actioninitiator and actiontarget values
                String actioninitiatorobjecttype = "Account";
                String actioninitiatoruniqueidpropertyname = "name";
                Object actioninitiatoruniqueid = currentUser;
                String actioninitiatorname = currentUser;
                Object actiontargetobjecttype = execution.getVariable("processtargetobjecttype");
                Object actiontargetuniqueidpropertyname = execution.getVariable("processtargetuniqueidpropertyname");
                Object actiontargetuniqueid = execution.getVariable("processtargetuniqueid");
                Object actiontargetname = execution.getVariable("processtargetname");

                // set actioninitiator values in the process variables sent to the gadget
                processVariables.put("actioninitiatorobjecttype", actioninitiatorobjecttype);
                processVariables.put("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname);
                processVariables.put("actioninitiatoruniqueid", actioninitiatoruniqueid);
                processVariables.put("actioninitiatorname", actioninitiatorname);

                // set the same as global context parameters
                execution.setVariable("actioninitiatorobjecttype", actioninitiatorobjecttype);
                execution.setVariable("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname);
                execution.setVariable("actioninitiatoruniqueid", actioninitiatoruniqueid);
                execution.setVariable("actioninitiatorname", actioninitiatorname);

                // set actiontarget values as process-variables
                processVariables.put("actiontargetobjecttype", actiontargetobjecttype);
                processVariables.put("actiontargetuniqueidpropertyname", actiontargetuniqueidpropertyname);
                processVariables.put("actiontargetuniqueid", actiontargetuniqueid);
                processVariables.put("actiontargetname", actiontargetname);

                // additionally set actiontarget values as global variables
                execution.setVariable("actiontargetobjecttype", actiontargetobjecttype);
                execution.setVariable("actiontargetuniqueidpropertyname", actiontargetuniqueidpropertyname);
                execution.setVariable("actiontargetuniqueid", actiontargetuniqueid);
                execution.setVariable("actiontargetname", actiontargetname);
            }
        }

        // The request is always an UPDATE with command "remove" on the processinstance resource
        // for this instance id.
        GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl + "api/", requestsgadgetusername, requestsgadgetpassword);
        GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE", "processinstance", processinstanceid, "remove");
        gdRequest.addVariable(new GadgetAPIVariable("taskid", taskid, "string"));

        // send all processVariables which don't start with "system_" to gadget (process variables with "system_" are global system properties like the gadgetUrl)
        for (String k : processVariables.keySet()) {
            // Variables starting with "system_" hold the gadget connection settings, including the
            // password, and are never forwarded.
            if (!k.startsWith("system_")) {
                LOGGER.log(Level.INFO, "endProcessInstance...adding process variable: " +k+":"+ processVariables.get(k));
                // A forwarded variable that is not a String, such as a number, is sent as its
                // text.
                gdRequest.addVariable(new GadgetAPIVariable(k, Objects.toString(processVariables.get(k), null), "string"));
            }
        }
        
        GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);
        // A failed removal is only logged; the listener does not throw, so the process still ends.
        if (gdResponse.wasSuccess()) {
            LOGGER.log(Level.INFO, "endProcessInstance...SUCCESSFULLY removed ProcessInstance Node.");
        } else {
            LOGGER.log(Level.SEVERE, "endProcessInstance...ERROR removing ProcessInstance Node. Message: " + gdResponse.getStatuscode());
        }
    }
}
