/*
 * Asks a remote requests-gadget service, through its API, to send a mail about the current task to
 * its candidates, as a Camunda JavaDelegate. It reads the service's protocol, host, port, path and
 * login from process variables whose names start with system_, and builds the API base URL from
 * them. It packs the task id, the process instance id and every other process variable into one
 * request. The outcome is only printed to standard output, and nothing is written back to the
 * process.
 */
package de.melvinia.extension;

import de.melvinia.plugin.gadgetapi.GadgetAPI;
import de.melvinia.plugin.gadgetapi.GadgetAPIRequest;
import de.melvinia.plugin.gadgetapi.GadgetAPIResponse;
import de.melvinia.plugin.gadgetapi.GadgetAPIVariable;

import java.util.Map;
import java.util.Objects;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;

public class sendMailToCandidates implements JavaDelegate {


    @Override
    public void execute(DelegateExecution execution) throws Exception {

        System.out.println("------------------------------------");

        String processinstanceid=execution.getProcessInstanceId();

        Map<String,Object> processVariables = execution.getVariables();

        String activityid=execution.getCurrentActivityId();

        System.out.println("sendMailToCandidates...activityid: "+activityid);

        String requestsgadgetprotocol=(String)execution.getVariable("system_requestsgadgetprotocol");

        String requestsgadgethost=(String)execution.getVariable("system_requestsgadgethost");
        String requestsgadgetport=(String)execution.getVariable("system_requestsgadgetport");

        String requestsgadgetpath=(String)execution.getVariable("system_requestsgadgetpath");


        String requestsgadgeturl=requestsgadgetprotocol+"://"+requestsgadgethost+":"+requestsgadgetport+"/"+requestsgadgetpath+"/";
        System.out.println("sendMailToCandidates...requestsgadgeturl: "+requestsgadgeturl);

        String requestsgadgetusername=(String)execution.getVariable("system_requestsgadgetusername");
        System.out.println("sendMailToCandidates...requestsgadgetusername: "+requestsgadgetusername);
        String requestsgadgetpassword=(String)execution.getVariable("system_requestsgadgetpassword");
        System.out.println("sendMailToCandidates...requestsgadgetpassword: ********");

        System.out.println("sendMailToCandidates...process step ... we will send an E-Mail to initiator via requests-gadget.");

        // -- Now send a mail request via the requests-gadget API.
        GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl+"api/",requestsgadgetusername,requestsgadgetpassword);

        // The last argument is candidates, where the other mail delegates here pass send or
        // sendwithpdf.
        GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE","mail",activityid,"candidates");

        gdRequest.addVariable(new GadgetAPIVariable("taskid",activityid,"string"));
        gdRequest.addVariable(new GadgetAPIVariable("processinstanceid",processinstanceid,"string"));

        // -- Send all passVariables to gadgets API to process substitution on templates...
        for (String key : processVariables.keySet()) {

            // Names starting with system_ are skipped, which keeps the connection settings,
            // password included, out of the request; a null value is passed on as null, not as the
            // text null.
            if (!key.startsWith("system_")) {
                System.out.println("sendMailToCandidates...adding process variable: " + key + ":" + processVariables.get(key));
                // A process variable that is not a String, such as a number or date, is sent as
                // its text.
                gdRequest.addVariable(new GadgetAPIVariable(key, Objects.toString(processVariables.get(key), null), "string"));
            }
        }

        GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);

        // A failed send is only printed with its status code; execute returns normally, so the
        // process goes on either way.
        if(gdResponse.wasSuccess()) {
            System.out.println("sendMailToCandidates...SUCCESSFULLY send Mail to initiator.");
        } else {
            System.out.println("sendMailToCandidates...ERROR sending Mait to Candidates. Message: "+gdResponse.getStatuscode());
        }

    }
}
