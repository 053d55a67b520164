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
import org.camunda.bpm.engine.delegate.Expression;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.json.JSONObject;
import org.json.XML;

/*
 * This is a JavaDelegate to call the requests gadget RestAPI from camunda process.
 * 
 * Standard-Use-case:
 *  - loads gadget properties from process-variables
 *  - loads input data from process-variables
 */
public class callRequestsCommand implements JavaDelegate {
    
    private final Logger LOGGER = Logger.getLogger(callRequestsCommand.class.getName());
    
    /** objects which are used to get input data (=parameters) for the rest-api-call */
    private Expression category;
    private Expression command;
    private Expression id;

    @Override
    public void execute(DelegateExecution execution) throws Exception {
        LOGGER.log(Level.INFO, "------------------------------------");
        LOGGER.log(Level.INFO, "callRequestsCommand()...[running].");
        
        String taskid = execution.getCurrentActivityId(); // e.g. Task_0hzu174
        LOGGER.log(Level.INFO, "callRequestsCommand...taskid: " + taskid);
        
        // get process variables
        String processinstanceid = (String) execution.getVariable("processinstanceid");
        
        // GADGET API CONFIGURATION
        // get gadget url from system properties
        String requestsgadgetprotocol = (String) execution.getVariable("system_requestsgadgetprotocol");
        String requestsgadgethost = (String) execution.getVariable("system_requestsgadgethost");
        String requestsgadgetport = (String) execution.getVariable("system_requestsgadgetport");
        String requestsgadgetpath = (String) execution.getVariable("system_requestsgadgetpath");
        String requestsgadgeturl = requestsgadgetprotocol + "://" + requestsgadgethost + ":" + requestsgadgetport +"/"+ requestsgadgetpath +"/"; 
        LOGGER.log(Level.INFO, "callRequestsCommand...requestsgadgeturl: " + requestsgadgeturl);
        // get gadget username-password from system properties
        String requestsgadgetusername = (String) execution.getVariable("system_requestsgadgetusername");
        LOGGER.log(Level.INFO, "callRequestsCommand...requestsgadgetusername: " + requestsgadgetusername);
        String requestsgadgetpassword = (String) execution.getVariable("system_requestsgadgetpassword");
        LOGGER.log(Level.INFO, "callRequestsCommand...requestsgadgetpassword: [PROTECTED]");
        
        // create GadgetAPI
        GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl + "api/", requestsgadgetusername, requestsgadgetpassword);
        
        // aggregate all local variables and its values which are set in the DataObject
        Map<String, Object> localVariables = execution.getVariablesLocal(); // LOCAL!
        
        // Category and command expressions must be set on the task, since getValue is called on
        // them without a null check; id is optional and stays null when not configured.
        String sCategory = (String) category.getValue(execution);
        String sCommand = (String) command.getValue(execution);
        String sId = null;
        if (null!=id)
            sId = (String) id.getValue(execution);

        LOGGER.log(Level.INFO, "callRequestsCommand...category: " + sCategory);
        LOGGER.log(Level.INFO, "callRequestsCommand...command: " + sCommand);
        LOGGER.log(Level.INFO, "callRequestsCommand...id: " + sId);
        
        // Every call from this delegate is sent as UPDATE, whatever the command is.
        String methode = "UPDATE"; // TODO: hardcoded value
        
        //Create the request for the API. (id is null if not present)
        if ("".equals(sId))
            sId = null;

        //GADGET API REQUEST
        GadgetAPIRequest gdRequest = new GadgetAPIRequest(methode, sCategory, sId, sCommand);
        // The timeout is passed as the string "100"; the unit is whatever GadgetAPIRequest
        // expects.
        gdRequest.setTimeout("100");
        gdRequest.addVariable(new GadgetAPIVariable("processinstanceid", processinstanceid, "string")); // TODO be able to change pid

		// add all local variables as gadgetapi variable add
        for (String key : localVariables.keySet()) {
            // A local variable that is not a String, such as a number, is sent as its text;
            // password values are masked in the log.
            String value = Objects.toString(localVariables.get(key), null);
            LOGGER.log(Level.INFO, "callRequestsCommand...localVariable " + key + ": " + (key.contains("password") ? "********" : value));
            // only non-empty values are sent
            if (value != null && !value.equalsIgnoreCase("")) {
                gdRequest.addVariable(new GadgetAPIVariable(key, value, "string"));
            }
        }

        // sending request to Gadget API
        LOGGER.log(Level.INFO, "callRequestsCommand...sending request to gadget API...");
        GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);

        // converting the response data from XML to JSON and storing it as local variable
        LOGGER.log(Level.INFO, "callRequestsCommand...responsedata (XML): " + gdResponse.getDataAsXML().toString());
        // The response XML is converted to JSON text so a process can read it from one string
        // variable named after the task, e.g. Task_0hzu174_responsedata.
        JSONObject responsedata_as_json = XML.toJSONObject(gdResponse.getDataAsXML().toString());
        String sResponsedata = responsedata_as_json.toString();
        LOGGER.log(Level.INFO, "callRequestsCommand...responsedata (JSON): " + sResponsedata);
        // The response data is stored before the success check, so it is available on both the
        // success and the error path.
        execution.setVariableLocal(taskid + "_responsedata", sResponsedata);

        //checking if response was successful and set return values for gateway connections
        if (gdResponse.wasSuccess()) {
            LOGGER.log(Level.INFO, "callRequestsCommand...SUCCESSFULLY executed request.");
            // Gateways after this task branch on <taskid>_response being "success" or "error";
            // both values are local to the current execution.
            execution.setVariableLocal(taskid + "_response", "success");
        } else {
            LOGGER.log(Level.SEVERE, "callRequestsCommand...ERROR executing request. Status code: " + gdResponse.getStatuscode());
            // The status code is only set on failure, so a gateway must check _response before
            // reading _responsecode.
            execution.setVariableLocal(taskid + "_responsecode", gdResponse.getStatuscode());
            execution.setVariableLocal(taskid + "_response", "error");
        }
    }
}
