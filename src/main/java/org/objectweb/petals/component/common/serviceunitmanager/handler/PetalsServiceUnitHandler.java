/*
 * Supplies the shared state and endpoint plumbing for service unit handlers, which the manager
 * calls for each lifecycle step of a unit. Subclasses implement deploy, init, start, stop,
 * shutDown and undeploy. On start they can call activateEndpointsFromJBIDescription, which reads
 * the provides element of the unit's META-INF/jbi.xml, activates that endpoint in the component
 * context and registers it in four lookups held by the manager;
 * deactivateEndpointsFromJBIDescription undoes all of it. The per-handler map of unit names to
 * root paths is filled and read only by subclasses.
 */
package org.objectweb.petals.component.common.serviceunitmanager.handler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.jbi.JBIException;
import javax.jbi.component.ComponentContext;
import javax.jbi.management.DeploymentException;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

import org.objectweb.petals.component.common.serviceunitmanager.manager.PetalsServiceUnitManager;
import org.objectweb.petals.component.common.xmlmanipulation.WSDLHelper;
import org.objectweb.petals.component.common.xmlmanipulation.XMLHelper;
import org.objectweb.petals.tools.jbicommon.descriptor.JBIDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class PetalsServiceUnitHandler {

    protected final static String SERVICE_UNIT_PROPERTY_FILE = "serviceUnit.xml";

    protected final static String FAILED_ACTIVATE_ENDPOINT =
        "Activate new endpoint failed ";

    protected final static String FAILED_DEACTIVATE_ENDPOINT =
        "Deactivate endpoint failed ";

    protected final static String INCOMPLETE_SERVICE_UNIT_PACKAGE =
        "The deployed service package is incomplete ";

    protected final static String INVALID_SERVICE_DESCRIPTION =
        "The provided service description is not valid ";

    protected final static String ERROR_DUPLICATE_SERVICE_UNIT =
        "A service unit with the given name is already registered ";
    protected ComponentContext context;

    protected Logger logger;

    /**
     * Set by each subclass and matched against the type element of a unit's jbi.xml during deploy;
     * it stays null until set.
     */
    protected String SERVICE_UNIT_TYPE;

    protected JBIDescriptor descriptor;

    /**
     * Keys are service unit names and values are their root directories; there is one map per
     * handler instance, shared by all units that handler serves.
     */
    protected Map<String, String> serviceUnitInstallationRootPath =
        new HashMap<String, String>();

    public PetalsServiceUnitHandler() {
        super();
    }

    public PetalsServiceUnitHandler(ComponentContext context,
        Logger logger) {
        super();
        this.context = context;
        this.logger = logger;
    }

    public abstract String deploy(String serviceUnitName,
        String serviceUnitType, String serviceUnitRootPath)
        throws DeploymentException;

    public ComponentContext getContext() {
        return context;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getSERVICE_UNIT_TYPE() {
        return SERVICE_UNIT_TYPE;
    }

    public abstract void init(String serviceUnitName, String serviceUnitRootPath)
        throws DeploymentException;

    public void setContext(ComponentContext context) {
        this.context = context;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setSERVICE_UNIT_TYPE(String service_unit_type) {
        SERVICE_UNIT_TYPE = service_unit_type;
    }

    public abstract void shutDown(String serviceUnitName,
        PetalsServiceUnitManager epHandler) throws DeploymentException;

    public abstract void start(String serviceUnitName,
        PetalsServiceUnitManager epHandler) throws DeploymentException;

    public abstract void stop(String serviceUnitName,
        PetalsServiceUnitManager epHandler) throws DeploymentException;

    public abstract String undeploy(String serviceUnitName,
        String serviceUnitRootPath) throws DeploymentException;

    /**
     * Activation comes first, so the ServiceEndpoint returned by the context becomes the key for
     * the description, the unit record, the interface set and the handler record. Each getter
     * parses jbi.xml again, so the file is read three times. A unit maps to a single endpoint,
     * because setServiceUnitEndpoint replaces any earlier one for the same name. Any exception
     * from parsing or activation propagates to the caller, and in ExternalServiceManager it
     * becomes a DeploymentException.
     */
    protected void activateEndpointsFromJBIDescription(
        PetalsServiceUnitManager epHandler, Document serviceDesc,
        String serviceUnitName, String suRootPath) throws Exception {
        // read interface name, service name and endpoint name
        File jbiXmlFile=new File(suRootPath+File.separator+"META-INF"+File.separator+"jbi.xml");
        QName interfaceName = getInterfaceNameFromJbiXml(jbiXmlFile);
        String endpointName = getEndpointNameFromJbiXml(jbiXmlFile);
        QName serviceName = getServiceNameFromJbiXml(jbiXmlFile);
        // activate endpoint
        ServiceEndpoint ep = context.activateEndpoint(serviceName, endpointName);
        // add service description
        epHandler.setServiceDescription(ep, serviceDesc);
        // add endpoint in service unit <=> endpoint map
        epHandler.setServiceUnitEndpoint(serviceUnitName, ep);
        // add service
        epHandler.addServiceForInterface(interfaceName, ep);
        // add endpoint <=> service unit handler
        epHandler.addSUHandlerForEndpoint(ep, this);
    }

    protected void deactivateEndpointsFromJBIDescription(String serviceUnitName,
        PetalsServiceUnitManager epHandler) throws JBIException {
        // Nothing is done when the unit has no endpoint recorded, for example if it was never
        // started or was already stopped, so a second stop just returns.
        ServiceEndpoint ep =
            epHandler.getServiceUnitEndpoint(serviceUnitName);
        if (ep != null) {
            // The context is told first; if deactivation throws, the four manager records stay in
            // place.
            context.deactivateEndpoint(ep);
            // remove endpoint
            epHandler.removeServiceDescription(ep);
            epHandler.removeServiceUnitEndpoint(serviceUnitName);
            epHandler.removeServiceForInterface(ep);
            epHandler.removeSUHandlerForEndpoint(ep);
        }
    }

    protected String getEndpointNameFromJbiXml(File jbiXml) {
        String result = null;
        Document jbiDoc = WSDLHelper.createDocumentFromWSDL(jbiXml);
        // Only the single provides node returned by findChild is read, so one endpoint per unit is
        // taken from jbi.xml.
        Node providesNode = XMLHelper.findChild(jbiDoc, "provides", true);
        result =
            XMLHelper.getAttributeValue(providesNode, "endpoint-name");
        return result;
    }

    protected QName getInterfaceNameFromJbiXml(File jbiXml) {
        QName result = null;
        Document jbiDoc = WSDLHelper.createDocumentFromWSDL(jbiXml);
        Node providesNode = XMLHelper.findChild(jbiDoc, "provides", true);
        // QName.valueOf accepts either "{namespace}local" or a bare local name. For example,
        // "{urn:example}Echo" gives namespace urn:example and local part Echo, while "Echo" gives
        // an empty namespace.
        result =
            QName
                .valueOf(XMLHelper.getAttributeValue(providesNode,
                    "interface-name"));
        return result;
    }

    protected QName getServiceNameFromJbiXml(File jbiXml) {
        QName result = null;
        Document jbiDoc = WSDLHelper.createDocumentFromWSDL(jbiXml);
        Node providesNode = XMLHelper.findChild(jbiDoc, "provides", true);
        // This uses the same parsing as the interface name; the service name and endpoint name
        // together are what activateEndpoint receives.
        result =
            QName
                .valueOf(XMLHelper.getAttributeValue(providesNode,
                    "service-name"));
        return result;
    }

}
