/*
 * Asks the requests-gadget service to send a mail to the initiator of the running process
 * instance, as a Camunda JavaDelegate. Connection details come from system_ process variables, and
 * the receipient parameter marks the initiator as the receiver. Three optional injected fields can
 * add an alternative address, an alternative language and encrypted properties. All non-system
 * process variables are added as well, then one request is sent and its result is only logged.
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
import org.camunda.bpm.engine.delegate.Expression;
import org.camunda.bpm.engine.delegate.JavaDelegate;

public class sendMailToInitiator implements JavaDelegate {

    /**
     * A java.util.logging logger named after the class; all progress, including every process
     * variable value, is logged at INFO.
     */
    private final Logger LOGGER = Logger.getLogger(sendMailToInitiator.class.getName());

    /**
     * Filled by Camunda field injection from the task's field declarations; a field left out of
     * the model stays null, which is what the null checks in execute rely on.
     */
    private Expression alternativemail;
    private Expression alternativelanguage;
    private Expression encryptedproperties;

    @Override
    public void execute(DelegateExecution execution) throws Exception {

        LOGGER.log(Level.INFO, "------------------------------------");
        LOGGER.log(Level.INFO, "execute()...[running].");

        String processinstanceid=execution.getProcessInstanceId();

        // Holds the variables visible from this execution, parent scopes included; it is iterated
        // at the end to supply values for template substitution.
        Map<String,Object> processVariables = execution.getVariables();

        String activityid=execution.getCurrentActivityId();

        LOGGER.log(Level.INFO, "sendMailToInitiator...activityid: "+activityid);

        String requestsgadgetprotocol=(String)execution.getVariable("system_requestsgadgetprotocol");

        String requestsgadgethost=(String)execution.getVariable("system_requestsgadgethost");
        String requestsgadgetport=(String)execution.getVariable("system_requestsgadgetport");

        String requestsgadgetpath=(String)execution.getVariable("system_requestsgadgetpath");


        String requestsgadgeturl=requestsgadgetprotocol+"://"+requestsgadgethost+":"+requestsgadgetport+"/"+requestsgadgetpath+"/";
        LOGGER.log(Level.INFO, "sendMailToInitiator...requestsgadgeturl: "+requestsgadgeturl);

        String requestsgadgetusername=(String)execution.getVariable("system_requestsgadgetusername");
        LOGGER.log(Level.INFO, "sendMailToInitiator...requestsgadgetusername: "+requestsgadgetusername);
        String requestsgadgetpassword=(String)execution.getVariable("system_requestsgadgetpassword");
        // Only asterisks are logged for the password; the real value goes to the GadgetAPI
        // constructor alone.
        LOGGER.log(Level.INFO, "sendMailToInitiator...requestsgadgetpassword: ********");

        LOGGER.log(Level.INFO, "sendMailToInitiator...process step ... we will send an E-Mail to initiator via requests-gadget.");

        // -- Now send a mail request via the requests-gadget API.
        GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl+"api/",requestsgadgetusername,requestsgadgetpassword);

        GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE","mail",activityid,"send");

        // we need to send an parameter to tell APIs that
        // we want to send mail to processinstance initiator
        gdRequest.addParameter("receipient","processinitiator");

        gdRequest.addVariable(new GadgetAPIVariable("taskid",activityid,"string"));
        gdRequest.addVariable(new GadgetAPIVariable("processinstanceid",processinstanceid,"string"));

        // -- Optional Parameter (Alternative Mail-/Language)
        String sAlternativemail = null;
        // getValue evaluates the injected expression against this execution, so it can resolve a
        // process variable; the cast throws ClassCastException if the result is not a String.
        if(alternativemail!=null) {
            sAlternativemail = (String) this.alternativemail.getValue(execution);
        }
        String sAlternativelanguage=null;
        if(alternativelanguage!=null) {
            sAlternativelanguage = (String) this.alternativelanguage.getValue(execution);
        }
        LOGGER.log(Level.INFO, "sendMailToInitiator...alternativemail: "+sAlternativemail);
        LOGGER.log(Level.INFO, "sendMailToInitiator...alternativelanguage: "+sAlternativelanguage);

        // A null or empty value adds no variable, so alternativemail is sent only when it was set;
        // the same rule holds for the language and the encrypted properties.
        if(sAlternativemail!=null && !sAlternativemail.equalsIgnoreCase("")) {
            gdRequest.addVariable(new GadgetAPIVariable("alternativemail",sAlternativemail,"string"));
        }
        if(sAlternativelanguage!=null && !sAlternativelanguage.equalsIgnoreCase("")) {
            gdRequest.addVariable(new GadgetAPIVariable("alternativelanguage",sAlternativelanguage,"string"));
        }
        String sEncryptedproperties = null;
        if(encryptedproperties!=null) {
            sEncryptedproperties = (String) encryptedproperties.getValue(execution);
        }
        LOGGER.log(Level.INFO, "sendmailToObjectDelegate...encryptedproperties: "+sEncryptedproperties);
        if(sEncryptedproperties!=null && !sEncryptedproperties.equalsIgnoreCase("")) {
            gdRequest.addVariable(new GadgetAPIVariable("encryptedproperties", sEncryptedproperties, "string"));
        }



        // -- Send all passVariables to gadgets API to process substitution on templates...
        for (String key : processVariables.keySet()) {

            // Skipping system_ names keeps the connection settings, password included, out of the
            // request; null values go through as null.
            if (!key.startsWith("system_")) {
                LOGGER.log(Level.INFO, "sendMailToInitiator...adding process variable: " + key + ":" + processVariables.get(key));
                // A process variable that is not a String, such as a number or date, is sent as
                // its text.
                gdRequest.addVariable(new GadgetAPIVariable(key, Objects.toString(processVariables.get(key), null), "string"));
            }
        }


        GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);

        // On failure only a SEVERE entry with the status code is written; execute returns normally
        // and sets no variable, so the process continues either way.
        if(gdResponse.wasSuccess()) {
            LOGGER.log(Level.INFO, "sendMailToInitiator...SUCCESSFULLY send Mail to initiator.");
        } else {
            LOGGER.log(Level.SEVERE, "sendMailToInitiator...ERROR sending Mail to Initiator. Message: "+gdResponse.getStatuscode());
        }

    }
}
