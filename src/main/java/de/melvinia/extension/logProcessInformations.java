package de.melvinia.extension;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;

/**
 * Prints information about the current execution in the log files:
 * global variables, local variables and process properties.
 */
public class logProcessInformations implements JavaDelegate {
    
    private final Logger LOGGER = Logger.getLogger(logProcessInformations.class.getName());
    
    @Override
    public void execute(DelegateExecution execution) throws Exception {
      
        LOGGER.log(Level.INFO, "logProcessInformations()...[Entering 'LOG' Service Task].");
        LOGGER.log(Level.INFO, "|");
        LOGGER.log(Level.INFO, "|------------------------------------------------------------------------------|");
        LOGGER.log(Level.INFO, "|GLOBAL VARIABLES");
        LOGGER.log(Level.INFO, "|");
        // getVariables also contains the local ones, so keys also present in the local map are
        // skipped here and printed only in the local section. Values of password variables are
        // masked.
        Map<String, Object> mapAll = execution.getVariables();
        Map<String, Object> mapLocal = execution.getVariablesLocal();
        for (String key : mapAll.keySet()) {
            if (!mapLocal.containsKey(key))
                LOGGER.log(Level.INFO, "|key: " +key+ " - value: " + (key.contains("password") ? "********" : mapAll.get(key)));
        }
        
        LOGGER.log(Level.INFO, "|------------------------------------------------------------------------------|");
        LOGGER.log(Level.INFO, "|");
        LOGGER.log(Level.INFO, "|LOCAL VARIABLES");
        LOGGER.log(Level.INFO, "|");
        // Local variables are printed in full, including any that hide a global variable of the
        // same name; only password values are masked.
        for (String key : mapLocal.keySet()) {
                LOGGER.log(Level.INFO, "|key: " +key+ " - value: " + (key.contains("password") ? "********" : mapLocal.get(key)));
        }
        LOGGER.log(Level.INFO, "|------------------------------------------------------------------------------|");
        LOGGER.log(Level.INFO, "|");
        LOGGER.log(Level.INFO, "|PROCESS PROPERTIES");
        LOGGER.log(Level.INFO, "|");
        // These values are read from the current execution at the moment the task runs; fields
        // that do not apply to it print as "null".
        LOGGER.log(Level.INFO, "|parentId: " + execution.getParentId());
        LOGGER.log(Level.INFO, "|activityInstanceId: " + execution.getActivityInstanceId());
        LOGGER.log(Level.INFO, "|parentActivityInstanceId: " + execution.getParentActivityInstanceId());
        LOGGER.log(Level.INFO, "|currentTransitionId: " + execution.getCurrentTransitionId());
        LOGGER.log(Level.INFO, "|tenantId: " + execution.getTenantId());
        LOGGER.log(Level.INFO, "|eventName: " + execution.getEventName());
        LOGGER.log(Level.INFO, "|processDefinitionId: " + execution.getProcessDefinitionId());
        LOGGER.log(Level.INFO, "|activityId: " + execution.getCurrentActivityId());
        LOGGER.log(Level.INFO, "|activityName: " + execution.getCurrentActivityName());
        LOGGER.log(Level.INFO, "|processInstanceId: " + execution.getProcessInstanceId());
        LOGGER.log(Level.INFO, "|businessKey: " + execution.getProcessBusinessKey());
        LOGGER.log(Level.INFO, "|executionId: " + execution.getId());
        LOGGER.log(Level.INFO, "|------------------------------------------------------------------------------|");
        LOGGER.log(Level.INFO, "|");
        LOGGER.log(Level.INFO, "logProcessInformations()...[Exiting 'LOG' Service Task].");
    }
}
