/*
 * Builds, by plain string concatenation, the management message that reports one component task's
 * outcome in the JBI management-message namespace.
 */
package org.objectweb.petals.component.common.xmlmanipulation;

/**
 * Builds the JBI 1.0 management messages that a component hands back to the container.
 */
public class ManagementMessageUtil {

    public static final String MANAGEMENT_MESSAGE_XMLNS =
        "http://java.sun.com/xml/ns/jbi/management-message";

    /**
     * The component-task-result message for a task (deploy, undeploy...) and its result (SUCCESS
     * or FAILED). The same arguments give the same string.
     */
    public static String getComponentTaskResult(String componentName, String taskName,
        String taskResult) {
        // For component "c", task "deploy" and result "SUCCESS", the body holds
        // <component-name>c</component-name> and then
        // <task-id>deploy</task-id><task-result>SUCCESS</task-result>, the fragments the tests
        // search for.
        String result = "<component-task-result xmlns=\"" + MANAGEMENT_MESSAGE_XMLNS + "\">"
            + "<component-name>" + componentName + "</component-name>"
            + "<component-task-result-details><task-result-details>"
            + "<task-id>" + taskName + "</task-id>"
            + "<task-result>" + taskResult + "</task-result>"
            + "</task-result-details></component-task-result-details>"
            + "</component-task-result>";
        return result;
    }
}
