/*
 * Walks one service unit through the life cycle a JBI container drives, printing what each step
 * returns. Deploy, init and start make the unit's endpoint active in the stub context. The
 * manager's look-ups are then queried by that endpoint, by its service name and by the interface
 * given on the command line. The unit is stopped and started again to show a fresh activation,
 * then stopped, shut down and undeployed in that order. Any DeploymentException ends the run with
 * exit status 1.
 */
import java.io.File;
import java.util.logging.Logger;

import javax.jbi.management.DeploymentException;
import javax.jbi.servicedesc.ServiceEndpoint;

import jbistub.StubComponentContext;

import org.objectweb.petals.component.common.serviceunitmanager.handler.PetalsServiceUnitHandler;
import org.objectweb.petals.component.common.serviceunitmanager.manager.PetalsServiceUnitManager;
import org.w3c.dom.Document;

/**
 * Does the JBI container's part for one service unit: deploy, init, start, the look-ups, stop,
 * start again, stop, shutDown and undeploy. Arguments: the unit's folder and an interface name
 * written as {namespace}local.
 */
public class ServiceUnitExample {

    public static void main(String[] args) {
        File unit = new File(args[0]);
        // The folder's own name serves as the unit name, so the same name must be passed to every
        // later call on the manager.
        String unitName = unit.getName();
        String rootPath = unit.getAbsolutePath();
        StubComponentContext container = new StubComponentContext("example-component");
        Logger logger = Logger.getLogger("ServiceUnitExample");
        try {
            PetalsServiceUnitManager manager =
                new PetalsServiceUnitManager(container.getContext(), logger);
            System.out.println("deploy: " + manager.deploy(unitName, rootPath));
            manager.init(unitName, rootPath);
            manager.start(unitName);
            ServiceEndpoint endpoint = manager.getServiceUnitEndpoint(unitName);
            System.out.println("started endpoint: " + describe(endpoint));
            System.out.println("endpoint for service: "
                + describe(manager.findEndpointForService(endpoint.getServiceName())));
            Document description = manager.getServiceDescription(endpoint);
            System.out.println("description: " + description.getDocumentElement().getTagName()
                + " " + description.getDocumentElement().getAttribute("targetNamespace"));
            // args[1] goes to the manager as a plain string in {namespace}local form; each
            // endpoint returned is printed, and nothing is printed when none match.
            for (ServiceEndpoint found : manager.getServicesForInterface(args[1])) {
                System.out.println("endpoint for interface " + args[1] + ": " + describe(found));
            }
            PetalsServiceUnitHandler handler = manager.getServiceUnitHandlerForEndpoint(endpoint);
            System.out.println("handler: " + handler.getClass().getSimpleName() + " for type "
                + handler.getSERVICE_UNIT_TYPE());
            manager.stop(unitName);
            // Start after stop activates the endpoint again; the tests expect a new endpoint
            // object here, not the first one.
            manager.start(unitName);
            System.out.println("started again after stop: "
                + describe(manager.getServiceUnitEndpoint(unitName)));
            manager.stop(unitName);
            manager.shutDown(unitName);
            System.out.println("undeploy: " + manager.undeploy(unitName, rootPath));
        } catch (DeploymentException e) {
            System.out.println("DeploymentException: " + e.getMessage());
            // A non-zero status tells a calling script that the life cycle failed.
            System.exit(1);
        }
    }

    private static String describe(ServiceEndpoint endpoint) {
        return endpoint.getServiceName() + " " + endpoint.getEndpointName();
    }
}
