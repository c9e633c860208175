/*
 * Handles service units whose jbi.xml declares the type "external_service", taking them through
 * the JBI lifecycle for the manager that owns this handler. deploy and undeploy only report
 * success. init records each unit's root path in the inherited map, start reads that path back to
 * load the unit's WSDL and activate its endpoint, stop deactivates it, and shutDown forgets the
 * path. So for a unit, init must come before start, and init must run again after a shutDown
 * before the next start.
 */
package org.objectweb.petals.component.common.serviceunitmanager.handler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jbi.component.ComponentContext;
import javax.jbi.management.DeploymentException;

import org.objectweb.petals.component.common.serviceunitmanager.manager.PetalsServiceUnitManager;
import org.objectweb.petals.component.common.xmlmanipulation.ManagementMessageUtil;
import org.objectweb.petals.component.common.xmlmanipulation.WSDLHelper;
import org.w3c.dom.Document;

public class ExternalServiceManager extends PetalsServiceUnitHandler {

    public ExternalServiceManager() {
        super();
        // The type string is what deploy compares against the type read from the unit's jbi.xml;
        // both constructors set it so that either one yields a handler that accepts these units.
        this.SERVICE_UNIT_TYPE = "external_service";
    }

    public ExternalServiceManager(ComponentContext context, Logger logger) {
        super(context, logger);
        this.SERVICE_UNIT_TYPE = "external_service";
    }

    @Override
    public String deploy(String serviceUnitName, String serviceUnitType,
        String serviceUnitRootPath) {
        String result = null;
        // this deployment succeeds by default
        if (SERVICE_UNIT_TYPE.equals(serviceUnitType)) {
            logger.log(Level.FINE, "deploy  serviceUnitName  "
                + serviceUnitName + "serviceUnitRootPath" + serviceUnitRootPath);
            result =
                ManagementMessageUtil.getComponentTaskResult(context
                    .getComponentName(), "deploy", "SUCCESS");
        }
        return result;
    }

    @Override
    public void init(String serviceUnitName, String serviceUnitRootPath)
        throws DeploymentException {
        logger.log(Level.FINE, "init  serviceUnitName  " + serviceUnitName
            + "  serviceUnitRootPath " + serviceUnitRootPath);
        // check uniqueness
        if (serviceUnitInstallationRootPath.put(serviceUnitName, serviceUnitRootPath) != null) {
            logger.log(Level.SEVERE, ERROR_DUPLICATE_SERVICE_UNIT);
            throw new DeploymentException(ERROR_DUPLICATE_SERVICE_UNIT);
        }
    }

    protected Document getServiceUnitWSDL(String suRootPath) {
        Document result = null;
        // Only the first entry ending in ".wsdl" in listing order is parsed, so a unit holding
        // several WSDL files gets whichever one the file system lists first; null comes back when
        // there are none.
        File[] files = new File(suRootPath).listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".wsdl")) {
                result = WSDLHelper.createDocumentFromWSDL(file);
                break;
            }
        }
        return result;
    }

    @Override
    public void shutDown(String serviceUnitName,
        PetalsServiceUnitManager epHandler) throws DeploymentException {
        // Releasing the path means a later init with the same name is not taken as a duplicate,
        // but start will not find the path until init has run again.
        logger.log(Level.FINE, "shutdown  serviceUnitName  " + serviceUnitName);
        // the root path recorded in init is released here, so start may follow stop
        serviceUnitInstallationRootPath.remove(serviceUnitName);
    }

    @Override
    public void start(String serviceUnitName,
        PetalsServiceUnitManager epHandler) throws DeploymentException {
        logger.log(Level.FINE, "start  serviceUnitName  " + serviceUnitName);
        // retrieve service description
        String suRootPath =
            serviceUnitInstallationRootPath.get(serviceUnitName);
        // The path comes from init. Without a WSDL in the unit root, start fails as an incomplete
        // package, and any failure while activating is wrapped together with its cause.
        Document serviceDesc = getServiceUnitWSDL(suRootPath);
        if (serviceDesc != null) {
            try {
                activateEndpointsFromJBIDescription(epHandler, serviceDesc,
                    serviceUnitName, suRootPath);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, FAILED_ACTIVATE_ENDPOINT + ex);
                throw new DeploymentException(FAILED_ACTIVATE_ENDPOINT, ex);
            }
        } else {
            throw new DeploymentException(INCOMPLETE_SERVICE_UNIT_PACKAGE);
        }
    }

    @Override
    public void stop(String serviceUnitName, PetalsServiceUnitManager epHandler)
        throws DeploymentException {
        try {
            deactivateEndpointsFromJBIDescription(serviceUnitName, epHandler);
        } catch (Exception e) {
            throw new DeploymentException(FAILED_DEACTIVATE_ENDPOINT, e);
        }
        // The message is logged only after deactivation succeeds; a failure leaves through the
        // exception instead.
        logger.log(Level.FINE, "stop  serviceUnitName  " + serviceUnitName);
    }

    /**
     * Returns the same success message that the manager rebuilds and compares against; that
     * equality is what lets the manager drop its record of the unit.
     */
    @Override
    public String undeploy(String serviceUnitName, String serviceUnitRootPath)
        throws DeploymentException {
        // undeployment succeeds by default
        return ManagementMessageUtil.getComponentTaskResult(context
            .getComponentName(), "undeploy", "SUCCESS");
    }

}
