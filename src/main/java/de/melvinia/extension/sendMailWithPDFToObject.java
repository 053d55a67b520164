/*
 * Asks the requests-gadget service to send a mail with a PDF to a business object, and records the
 * answer in the process, as a Camunda JavaDelegate. The request is built like the one in
 * sendMailToObject but with the sendwithpdf action. It carries the required object type, id
 * property name and id value, the optional alternative mail, language and encrypted properties,
 * and four optional PDF settings. After the call, the response data is converted from XML to JSON.
 * It is stored with a success or error flag as local variables prefixed by the activity id, so
 * later steps can read the result.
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
import org.json.JSONObject;
import org.json.XML;

public class sendMailWithPDFToObject implements JavaDelegate {

    private final Logger LOGGER = Logger.getLogger(sendMailWithPDFToObject.class.getName());

    // -- Mandantory Parameters
    private Expression objecttype;
    /**
     * Required: no null check guards these fields, so a missing field declaration makes execute
     * throw a NullPointerException.
     */
    private Expression objectuniqueidpropertyname;
    private Expression objectuniqueid;

    // -- Optional Parameters
    private Expression alternativemail;
    /**
     * Null unless declared on the task, because Camunda field injection sets only the fields the
     * model names.
     */
    private Expression alternativelanguage;
    private Expression encryptedproperties;

    // -- Optional Parameters for PDF
    private Expression pdftemplate;
    /**
     * PDF settings, all optional; each is evaluated as a String and forwarded only when non-empty,
     * so its meaning is left to the service.
     */
    private Expression pdfname;
    private Expression pdfprotect;
    private Expression pdfpinlength;

    @Override
    public void execute(DelegateExecution execution) throws Exception {

        LOGGER.log(Level.INFO, "------------------------------------");
        LOGGER.log(Level.INFO, "execute()...[running].");

        String processinstanceid=execution.getProcessInstanceId();

        Map<String,Object> processVariables = execution.getVariables();

        String activityid=execution.getCurrentActivityId();

        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...activityid: "+activityid);

        String requestsgadgetprotocol=(String)execution.getVariable("system_requestsgadgetprotocol");

        String requestsgadgethost=(String)execution.getVariable("system_requestsgadgethost");
        String requestsgadgetport=(String)execution.getVariable("system_requestsgadgetport");

        String requestsgadgetpath=(String)execution.getVariable("system_requestsgadgetpath");


        String requestsgadgeturl=requestsgadgetprotocol+"://"+requestsgadgethost+":"+requestsgadgetport+"/"+requestsgadgetpath+"/";
        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...requestsgadgeturl: "+requestsgadgeturl);

        String requestsgadgetusername=(String)execution.getVariable("system_requestsgadgetusername");
        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...requestsgadgetusername: "+requestsgadgetusername);
        // The password is never logged; asterisks stand in for it.
        String requestsgadgetpassword=(String)execution.getVariable("system_requestsgadgetpassword");
        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...requestsgadgetpassword: ********");

        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...process step ... we will send an E-Mail to initiator via requests-gadget.");

        // -- Now send a mail request via the requests-gadget API.
        GadgetAPI gadgetAPI = new GadgetAPI(requestsgadgeturl+"api/",requestsgadgetusername,requestsgadgetpassword);

        // Differs from sendMailToObject only in the last argument, sendwithpdf; the PDF variables
        // added below supply its settings.
        GadgetAPIRequest gdRequest = new GadgetAPIRequest("UPDATE","mail",activityid,"sendwithpdf");

        // we need to send an parameter to tell APIs that
        // we want to send mail to an object
        gdRequest.addParameter("receipient","object");

        gdRequest.addVariable(new GadgetAPIVariable("taskid",activityid,"string"));
        gdRequest.addVariable(new GadgetAPIVariable("processinstanceid",processinstanceid,"string"));

        // -- Mandantory Parameters, to define receipent object
        String sObjecttype=(String)objecttype.getValue(execution);
        // Evaluated without a null check; a non-String result throws ClassCastException at the
        // cast.
        String sObjectuniqueidpropertyname=(String)objectuniqueidpropertyname.getValue(execution);
        String sObjectuniqueid=(String)objectuniqueid.getValue(execution);

        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...objecttype: "+sObjecttype);
        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...objectuniqueidpropertyname: "+sObjectuniqueidpropertyname);
        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...objectuniqueid: "+sObjectuniqueid);

        // Added even when null or empty, unlike the optional values below.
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
        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...alternativemail: "+sAlternativemail);
        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...alternativelanguage: "+sAlternativelanguage);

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
            gdRequest.addVariable(new GadgetAPIVariable("encryptedproperties",sEncryptedproperties,"string"));
        }

        // -- Optional Paramaters (PDF Settings)
        String sPdftemplate = null;
        // Each PDF expression is evaluated only if it was injected; a missing field leaves its
        // value null, and the checks below then skip it.
        if(pdftemplate!=null) {
            sPdftemplate = (String) this.pdftemplate.getValue(execution);
        }
        String sPdfname = null;
        if(pdfname!=null) {
            sPdfname = (String) this.pdfname.getValue(execution);
        }
        String sPdfprotect = null;
        if(pdfprotect!=null) {
            // The cast needs a String result, so an expression that yields a Boolean or a number,
            // such as ${true} or ${6} for pdfpinlength, throws ClassCastException; values are
            // passed on as text.
            sPdfprotect = (String) this.pdfprotect.getValue(execution);
        }
        String sPdfpinlength = null;
        if(pdfpinlength!=null) {
            sPdfpinlength = (String) this.pdfpinlength.getValue(execution);
        }

        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...pdftemplate: "+sPdftemplate);
        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...pdfname: "+sPdfname);
        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...pdfprotect: "+sPdfprotect);
        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...pdfpinlength: "+sPdfpinlength);

        // Empty strings count as absent, so only values that were set reach the service.
        if(sPdftemplate!=null && !sPdftemplate.equalsIgnoreCase("")) {
            gdRequest.addVariable(new GadgetAPIVariable("pdftemplate",sPdftemplate,"string"));
        }
        if(sPdfname!=null && !sPdfname.equalsIgnoreCase("")) {
            gdRequest.addVariable(new GadgetAPIVariable("pdfname",sPdfname,"string"));
        }
        if(sPdfprotect!=null && !sPdfprotect.equalsIgnoreCase("")) {
            gdRequest.addVariable(new GadgetAPIVariable("pdfprotect",sPdfprotect,"string"));
        }
        if(sPdfpinlength!=null && !sPdfpinlength.equalsIgnoreCase("")) {
            gdRequest.addVariable(new GadgetAPIVariable("pdfpinlength",sPdfpinlength,"string"));
        }

        // -- Send all passVariables to gadgets API to process substitution on templates...
        for (String key : processVariables.keySet()) {

            // Names starting with system_ are skipped, keeping the connection settings and the
            // password out of the request; null values pass as null.
            if (!key.startsWith("system_")) {
                LOGGER.log(Level.INFO, "sendMailWithPDFToObject...adding process variable: " + key + ":" + processVariables.get(key));
                // A process variable that is not a String, such as a number or date, is sent as
                // its text.
                gdRequest.addVariable(new GadgetAPIVariable(key, Objects.toString(processVariables.get(key), null), "string"));
            }
        }

        GadgetAPIResponse gdResponse = gadgetAPI.sendRequest(gdRequest);
        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...responsedata (XML): "+gdResponse.getDataAsXML().toString());
        // org.json's XML.toJSONObject turns the XML text into a JSONObject, mapping elements to
        // keys and repeated elements to arrays, so later steps can read the result as JSON.
        JSONObject responsedata_as_json=XML.toJSONObject(gdResponse.getDataAsXML().toString());
        String sResponsedata=responsedata_as_json.toString();
        LOGGER.log(Level.INFO, "sendMailWithPDFToObject...responsedata (JSON): "+sResponsedata);

        // Stored on this execution's local scope under the activity id; for example, activity
        // SendPdf gives SendPdf_responsedata. It is written before the success check, so it exists
        // on failure too.
        execution.setVariableLocal(activityid+"_responsedata",sResponsedata);

        // The flag is set to success, or to error with the status code stored in
        // <activityid>_responsecode, which is set only on failure. execute returns normally in
        // both cases, so only these variables tell later steps what happened.
        if(gdResponse.wasSuccess()) {
            LOGGER.log(Level.INFO, "sendMailWithPDFToObject...SUCCESSFULLY send Mail to Object.");
            execution.setVariableLocal(activityid+"_response","success");
        } else {
            LOGGER.log(Level.SEVERE, "sendMailWithPDFToObject...ERROR sending Mail to Object. Message: "+gdResponse.getStatuscode());
            execution.setVariableLocal(activityid+"_responsecode",gdResponse.getStatuscode());
            execution.setVariableLocal(activityid+"_response","error");
        }

    }
}
