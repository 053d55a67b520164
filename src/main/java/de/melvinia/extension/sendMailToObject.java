/*
 * Asks the requests-gadget service to send a mail to a business object rather than to a person in
 * the process, as a Camunda JavaDelegate. Three required injected expressions pick the object: its
 * type, the name of the property that identifies it, and that property's value. Like the initiator
 * variant, it can add an alternative mail, an alternative language and encrypted properties,
 * followed by all non-system process variables. It then sends one request to the API base URL
 * built from system_ variables and only logs the outcome.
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

public class sendMailToObject implements JavaDelegate {

    private final Logger LOGGER = Logger.getLogger(sendMailToObject.class.getName());

    // -- Mandantory Parameters
    private Expression objecttype;
    /**
     * No null check guards these three fields, so each must be declared as a field on the service
     * task; otherwise getValue is called on null and execute throws a NullPointerException.
     */
    private Expression objectuniqueidpropertyname;
    private Expression objectuniqueid;

    // -- Optional Parameters
    private Expression alternativemail;
    /**
     * Optional fields; Camunda field injection leaves them null when the model omits them, and
     * execute then sends nothing for them.
     */
    private Expression alternativelanguage;
    private Expression encryptedproperties;

    @Override
    public void execute(DelegateExecution execution) throws Exception {

        LOGGER.log(Level.INFO, "------------------------------------");
        LOGGER.log(Level.INFO, "execute()...[running].");

        String processinstanceid=execution.getProcessInstanceId();

        // Read before the request is built and iterated last, after the fixed variables, to pass
        // values for template substitution.
        Map<String,Object> processVariables = execution.getVariables();

        String activityid=execution.getCurrentActivityId();

        LOGGER.log(Level.INFO, "sendMailToObject...activityid: "+activityid);

        String requestsgadgetprotocol=(String)execution.getVariable("system_requestsgadgetprotocol");

        String requestsgadgethost=(String)execution.getVariable("system_requestsgadgethost");
        String requestsgadgetport=(String)execution.getVariable("system_requestsgadgetport");

        String requestsgadgetpath=(String)execution.getVariable("system_requestsgadgetpath");


        String requestsgadgeturl=requestsgadgetprotocol+"://"+requestsgadgethost+":"+requestsgadgetport+"/"+requestsgadgetpath+"/";
        LOGGER.log(Level.INFO, "sendMailToObject...requestsgadgeturl: "+requestsgadgeturl);

        String requestsgadgetusername=(String)execution.getVariable("system_requestsgadgetusername");
        LOGGER.log(Level.INFO, "sendMailToObject...requestsgadgetusername: "+requestsgadgetusername);
        String requestsgadgetpassword=(String)execution.getVariable("system_requestsgadgetpassword");
        LOGGER.log(Level.INFO, "sendMailToObject...requestsgadgetpassword: ********");

        LOGGER.log(Level.INFO, "sendMailToObject...process step ... we will send an E-Mail to initiator via requests-gadget.");

        // -- Now send a mail request via the requests-gadget API.
        GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl+"api/",requestsgadgetusername,requestsgadgetpassword);

        // Built the same way as in sendMailToInitiator; what differs is the receipient parameter
        // value object and the three object variables added below.
        GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE","mail",activityid,"send");

        // we need to send an parameter to tell APIs that
        // we want to send mail to an object
        gdRequest.addParameter("receipient","object");

        gdRequest.addVariable(new GadgetAPIVariable("taskid",activityid,"string"));
        gdRequest.addVariable(new GadgetAPIVariable("processinstanceid",processinstanceid,"string"));

        // -- Mandantory Parameters, to define receipent object
        String sObjecttype=(String)objecttype.getValue(execution);
        // Each expression is evaluated against this execution, so a reference to a process
        // variable resolves per instance; a non-String result makes the cast throw
        // ClassCastException.
        String sObjectuniqueidpropertyname=(String)objectuniqueidpropertyname.getValue(execution);
        String sObjectuniqueid=(String)objectuniqueid.getValue(execution);

        LOGGER.log(Level.INFO, "sendMailToObject...objecttype: "+sObjecttype);
        LOGGER.log(Level.INFO, "sendMailToObject...objectuniqueidpropertyname: "+sObjectuniqueidpropertyname);
        LOGGER.log(Level.INFO, "sendMailToObject...objectuniqueid: "+sObjectuniqueid);

        // Unlike the optional values, these three are added even when they are null or empty.
        gdRequest.addVariable(new GadgetAPIVariable("objecttype",sObjecttype,"string"));
        gdRequest.addVariable(new GadgetAPIVariable("objectuniqueidpropertyname",sObjectuniqueidpropertyname,"string"));
        gdRequest.addVariable(new GadgetAPIVariable("objectuniqueid",sObjectuniqueid,"string"));

        // -- Optional Parameter (Alternative Mail-/Language)
        String sAlternativemail = null;
        if(alternativemail!=null) {
            sAlternativemail = (String) this.alternativemail.getValue(execution);
        }
        String sAlternativelanguage=null;
        if(alternativelanguage!=null) {
            sAlternativelanguage = (String) this.alternativelanguage.getValue(execution);
        }
        LOGGER.log(Level.INFO, "sendMailToObject...alternativemail: "+sAlternativemail);
        LOGGER.log(Level.INFO, "sendMailToObject...alternativelanguage: "+sAlternativelanguage);

        // Null or empty optional values are left out of the request entirely.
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
        LOGGER.log(Level.INFO, "sendMailToObject...encryptedproperties: "+sEncryptedproperties);
        if(sEncryptedproperties!=null && !sEncryptedproperties.equalsIgnoreCase("")) {
            gdRequest.addVariable(new GadgetAPIVariable("encryptedproperties",sEncryptedproperties,"string"));
        }


        // -- Send all passVariables to gadgets API to process substitution on templates...
        for (String key : processVariables.keySet()) {

            // Names starting with system_ are skipped, which keeps the connection settings and the
            // password out of the request; other values go as text, and null as null.
            if (!key.startsWith("system_")) {
                LOGGER.log(Level.INFO, "sendMailToObject...adding process variable: " + key + ":" + processVariables.get(key));
                // A process variable that is not a String, such as a number or date, is sent as
                // its text.
                gdRequest.addVariable(new GadgetAPIVariable(key, Objects.toString(processVariables.get(key), null), "string"));
            }
        }

        GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);

        // A failure is only logged at SEVERE with the status code; nothing is stored and no
        // exception is thrown, so the process moves on.
        if(gdResponse.wasSuccess()) {
            LOGGER.log(Level.INFO, "sendMailToObject...SUCCESSFULLY send Mail to Object.");
        } else {
            LOGGER.log(Level.SEVERE, "sendMailToObject...ERROR sending Mail to Object. Message: "+gdResponse.getStatuscode());
        }

    }
}
