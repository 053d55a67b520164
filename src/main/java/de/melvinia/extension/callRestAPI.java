package de.melvinia.extension;

import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.plugin.gadgetapi.GadgetAPIVariable;

import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.camunda.bpm.engine.delegate.BpmnError;
import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.Expression;
import org.camunda.bpm.engine.delegate.JavaDelegate;

/**
 * This class is responsible for calling Gadget API calls from the camunda process.
 */
public class callRestAPI implements JavaDelegate {

    private final Logger LOGGER = Logger.getLogger(callRestAPI.class.getName());
    
    //  DEFAULT VALUES
    private static final String DEFAULT_PROTOCOL = "http";
    private static final String DEFAULT_HOST = "localhost";
    private static final String DEFAULT_PORT = "55080";
    private static final String DEFAULT_PATH = "requests";
    
    //  CONNECTION PARAMETERS
    private Expression restapi_gadgetprotocol;
    private Expression restapi_gadgethost;
    private Expression restapi_gadgetport;
    private Expression restapi_gadgetpath;
    private Expression restapi_gadgeturl;
    private Expression restapi_username;
    private Expression restapi_password;

    //  REST API CALL PARAMETERS
    private Expression restapi_methode;
    private Expression restapi_resource;
    private Expression restapi_resourceid;
    private Expression restapi_resourceview;

    
    @Override
    public void execute(DelegateExecution execution) throws Exception {
        LOGGER.log(Level.INFO, "------------------------------------");
        LOGGER.log(Level.INFO, "callRestAPI()...[running].");

        String activityid = execution.getCurrentActivityId();

        // Read variables from processinstance that are not global (system_) variables.
        String actioninitiatorobjecttype = "ProcessInstance";
        String actioninitiatoruniqueidpropertyname = "processinstanceid";
        Object actioninitiatoruniqueid = execution.getVariable("processinstanceid");
        Object actiontargetobjecttype = execution.getVariable("processtargetobjecttype");
        Object actiontargetuniqueidpropertyname = execution.getVariable("processtargetuniqueidpropertyname");
        Object actiontargetuniqueid = execution.getVariable("processtargetuniqueid");
        Object actiontargetname = execution.getVariable("processtargetname");

        /**  GADGET API CONFIGURATION  **/
        String sgadgetprotocol= restapi_gadgetprotocol != null ? (String) restapi_gadgetprotocol.getValue(execution) : null;
        sgadgetprotocol = (sgadgetprotocol != null && !sgadgetprotocol.isEmpty())? sgadgetprotocol : DEFAULT_PROTOCOL;
        
        String sgadgethost = restapi_gadgethost != null ? (String) restapi_gadgethost.getValue(execution) : null;
        sgadgethost = (sgadgethost != null && !sgadgethost.isEmpty())? sgadgethost : DEFAULT_HOST;
        
        String sgadgetport = restapi_gadgetport != null ? (String) restapi_gadgetport.getValue(execution) : null;
        sgadgetport = (sgadgetport != null && !sgadgetport.isEmpty())? sgadgetport : DEFAULT_PORT;
        
        String sgadgetpath = restapi_gadgetpath != null ? (String) restapi_gadgetpath.getValue(execution) : null;
        sgadgetpath = (sgadgetpath != null && !sgadgetpath.isEmpty())? sgadgetpath : DEFAULT_PATH;
        
        LOGGER.log(Level.INFO, "callRestAPI...protocol: {0}, host: {1}, port: {2}, path: {3}", new Object[]{sgadgetprotocol, sgadgethost, sgadgetport, sgadgetpath});
        
        String sgadgeturl = "";
        if (restapi_gadgeturl!=null)
            sgadgeturl = (String) restapi_gadgeturl.getValue(execution);

        // A non-empty restapi_gadgeturl takes precedence over the separate protocol, host, port
        // and path fields; it should end with "/" because "api/" is appended directly.
        if (sgadgeturl==null || sgadgeturl.isEmpty())
            sgadgeturl = sgadgetprotocol + "://" + sgadgethost + ":" + sgadgetport +"/"+ sgadgetpath +"/"; 
        LOGGER.log(Level.INFO, "callRestAPI...gadgeturl: " + sgadgeturl);
        
        // Username and password expressions are dereferenced without a null check, so both must be
        // configured on the task.
        String susername = (String) restapi_username.getValue(execution);
        String spassword = (String) restapi_password.getValue(execution);

        LOGGER.log(Level.INFO, "callRestAPI...username: " + susername);
        LOGGER.log(Level.INFO, "callRestAPI...password: [PROTECTED]");

        // Create GadgetAPI
        GadgetAPI gadgetAPI = new GadgetAPI(sgadgeturl + "api/", susername, spassword); 

        // aggregate all local variables and its values
        Map<String, Object> localVariables = execution.getVariablesLocal(); // LOCAL!

        // Add the standard variables for access rights management (actioninitiator / actiontarget) to the local variables,
        // so they are sent as Gadget-API variables in the loop below.

        localVariables.put("actioninitiatorobjecttype", actioninitiatorobjecttype);
        localVariables.put("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname);
        localVariables.put("actioninitiatoruniqueid", actioninitiatoruniqueid);

        // set those 3 variables in GLOBAL scope as well
        execution.setVariable("actioninitiatorobjecttype", actioninitiatorobjecttype);
        execution.setVariable("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname);
        execution.setVariable("actioninitiatoruniqueid", actioninitiatoruniqueid);

        // additionally set local variables for target objects
        localVariables.put("actiontargetobjecttype", actiontargetobjecttype);
        localVariables.put("actiontargetuniqueidpropertyname", actiontargetuniqueidpropertyname);  
        localVariables.put("actiontargetuniqueid", actiontargetuniqueid);  
        localVariables.put("actiontargetname", actiontargetname);

        // additionally set global variables for target objects
        execution.setVariable("actiontargetobjecttype", actiontargetobjecttype);
        execution.setVariable("actiontargetuniqueidpropertyname", actiontargetuniqueidpropertyname);
        execution.setVariable("actiontargetuniqueid", actiontargetuniqueid);
        execution.setVariable("actiontargetname", actiontargetname);

        // get rest api call parameters from the process model
        String methode = (String) restapi_methode.getValue(execution);
        String resource = (String) restapi_resource.getValue(execution);
        String resourceid = null;
        if (null != restapi_resourceid)
            resourceid = (String) restapi_resourceid.getValue(execution);
        String resourceview = (String) restapi_resourceview.getValue(execution);

        LOGGER.log(Level.INFO, "callRestAPI...methode: " + methode);
        LOGGER.log(Level.INFO, "callRestAPI...resource: " + resource);
        LOGGER.log(Level.INFO, "callRestAPI...resourceid: " + resourceid);
        LOGGER.log(Level.INFO, "callRestAPI...resourceview: " + resourceview);

        // translating REST API principles to database principles;
        switch (methode) {
            case "POST":
                methode = "UPDATE";
                break;
            case "GET":
                methode = "GET";
                break;
            case "DELETE":
                methode = "DELETE";
                break;
            default:
                // Using BPMN Error. Will trigger the corresponding error boundary event. 
                LOGGER.log(Level.SEVERE, "callRestAPI...unknown methode: " + methode);
                throw new BpmnError("unknown methode was given");                
        }
        
        // id is null if not present
        if("".equals(resourceid))
            resourceid = null;
        
        // creating the request for the API
        GadgetAPIRequest gdRequest = new GadgetAPIRequest(methode, resource, resourceid, resourceview);
        gdRequest.setTimeout("100");

	// add all local variables as gadgetapi variable add
        for (String key : localVariables.keySet()) {
            // Each variable is sent with a "wf-" prefix, e.g. local variable "comment" arrives as
            // "wf-comment"; callRequestsCommand sends names without a prefix.
            String modifiedKey = "wf-" + key;
            // Values that are not Strings, such as a numeric target id put above, are sent as
            // their text; password values are masked in the log.
            String value = Objects.toString(localVariables.get(key), null);
            LOGGER.log(Level.INFO, modifiedKey + " : " + (key.contains("password") ? "********" : value));
            // only non-empty values are sent
            if (value!=null && !value.equalsIgnoreCase("")) {
                gdRequest.addVariable(new GadgetAPIVariable(modifiedKey, value, "string"));
            }
        }

        // sending request to Gadget API
        LOGGER.log(Level.INFO, "callRestAPI...sending request to gadget API...");
        GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);

        //checking if response was successful and set return values for gateway connections
        if (gdResponse.wasSuccess()) {
            LOGGER.log(Level.INFO, "callRestAPI...SUCCESSFULLY executed request.");
            // The result goes into a process-wide variable <activityid>_restcall_response with
            // "success" or "error", so a later task with the same activity id overwrites it.
            execution.setVariable(activityid + "_restcall_response", "success"); 
        } else {
            LOGGER.log(Level.SEVERE, "callRestAPI...ERROR executing request. Status code: " + gdResponse.getStatuscode());
            execution.setVariable(activityid + "_restcall_response", "error");
        }
        
    }
}
