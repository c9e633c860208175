/*
 * Implements the JBI ServiceUnitManager by passing each lifecycle call to a handler chosen per
 * service unit, and keeps the lookup tables that handlers fill as endpoints come and go. deploy
 * reads the unit type from META-INF/jbi.xml and offers the unit to each registered handler until
 * one returns a result. That handler is remembered by unit name, and init, start, stop, shutDown
 * and undeploy are then routed to it, failing when no handler was recorded. On start a handler
 * registers the activated endpoint here against its unit name, service description, interface and
 * handler; on stop it removes those entries, and the query methods answer from these maps.
 */
package org.objectweb.petals.component.common.serviceunitmanager.manager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jbi.component.ComponentContext;
import javax.jbi.component.ServiceUnitManager;
import javax.jbi.management.DeploymentException;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

import org.objectweb.petals.component.common.serviceunitmanager.handler.ExternalServiceManager;
import org.objectweb.petals.component.common.serviceunitmanager.handler.PetalsServiceUnitHandler;
import org.objectweb.petals.component.common.xmlmanipulation.ManagementMessageUtil;
import org.objectweb.petals.component.common.xmlmanipulation.WSDLHelper;
import org.objectweb.petals.component.common.xmlmanipulation.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PetalsServiceUnitManager implements ServiceUnitManager,
    PetalsServiceUnitManagerEndpointHandling {

    private static final String NO_HANDLER_FOR_THIS_TYPE =
    	"No registered handlers for this type of service unit ";

    private static final String DUPLICATE_SERVICE_UNIT =
    	"Another service unit with the same name is already deployed ";

    private static final String HANDLER_FOR_THIS_SERVICE_NOT_FOUND =
    	"Handler for this service name unit not found ";

    public static final String EXTENSIONS_XMLNS =
    	"http://petals.objectweb.org/extensions";

    /**
     * Keyed by activated endpoint, holding the WSDL document found in the unit's root directory.
     */
    private Map<ServiceEndpoint, Document> serviceDescriptionMap;

    /**
     * Maps a unit name to its endpoint; an entry is present only between a start and the matching
     * stop.
     */
    private Map<String, ServiceEndpoint> serviceUnitMap;

    /**
     * Maps a unit name to the handler that accepted it in deploy; the entry is removed by a
     * successful undeploy.
     */
    private Map<String, PetalsServiceUnitHandler> handlersMap;

    /**
     * Maps an interface QName to every endpoint activated for it; sets are created on first use
     * and are not removed when they become empty.
     */
    private Map<QName, Set<ServiceEndpoint>> servicesByInterfaceMap;

    /**
     * Holds the candidate handlers offered each deploy, at most one per concrete class through
     * addNewHandler.
     */
    private Set<PetalsServiceUnitHandler> handlersSet;

    private Map<ServiceEndpoint, PetalsServiceUnitHandler> endpointSUHandler;


    protected ComponentContext context;

    protected Logger logger;

    public PetalsServiceUnitManager(ComponentContext context,
        Logger logger) throws DeploymentException {
        super();
        this.context = context;
        this.logger = logger;
        serviceDescriptionMap = new HashMap<ServiceEndpoint, Document>();
        serviceUnitMap = new HashMap<String, ServiceEndpoint>();
        handlersMap = new HashMap<String, PetalsServiceUnitHandler>();
        handlersSet = new HashSet<PetalsServiceUnitHandler>();
        // The built-in handler is registered at construction, so units of type external_service
        // are accepted without any call to addNewHandler.
        handlersSet.add(new ExternalServiceManager(context, logger));
        servicesByInterfaceMap = new HashMap<QName, Set<ServiceEndpoint>>();
        endpointSUHandler =
            new HashMap<ServiceEndpoint, PetalsServiceUnitHandler>();
    }

    public PetalsServiceUnitManager() {
        serviceDescriptionMap = new HashMap<ServiceEndpoint, Document>();
        serviceUnitMap = new HashMap<String, ServiceEndpoint>();
        handlersMap = new HashMap<String, PetalsServiceUnitHandler>();
        handlersSet = new HashSet<PetalsServiceUnitHandler>();
        handlersSet.add(new ExternalServiceManager(context, logger));
        servicesByInterfaceMap = new HashMap<QName, Set<ServiceEndpoint>>();
        endpointSUHandler =
            new HashMap<ServiceEndpoint, PetalsServiceUnitHandler>();
    }

    public void addNewHandler(PetalsServiceUnitHandler suh) {
        // handler is singleton
        if (!isHandlerPresent(suh.getClass().getName())) {
            this.handlersSet.add(suh);
        }
    }

    public void addServiceForInterface(QName interfaceName,
        ServiceEndpoint serviceEndpoint) {
        Set<ServiceEndpoint> endpoints = servicesByInterfaceMap.get(interfaceName);
        // The first endpoint for an interface creates its set, which makes the put afterwards
        // needed; otherwise the put repeats the same mapping.
        if (endpoints == null) {
            endpoints = new HashSet<ServiceEndpoint>();
        }
        endpoints.add(serviceEndpoint);
        servicesByInterfaceMap.put(interfaceName, endpoints);
    }

    public void addSUHandlerForEndpoint(ServiceEndpoint ep,
        PetalsServiceUnitHandler handler) {
        endpointSUHandler.put(ep, handler);
    }

    public String deploy(String serviceUnitName, String serviceUnitRootPath)
        throws DeploymentException {
        String result = null;
        // a unit is a duplicate once deployed (handlersMap) or started (serviceUnitMap)
        if (serviceUnitMap.get(serviceUnitName) == null
            && handlersMap.get(serviceUnitName) == null) {
            // A unit with no jbi.xml or no type element gets a null type, which
            // ExternalServiceManager rejects, so deploy ends in the no-handler error unless
            // another handler accepts it.
            String serviceUnitType = getServiceUnitType(serviceUnitRootPath);
            PetalsServiceUnitHandler serviceUnitHandler = null;
            // handlersSet is a HashSet, so handlers are tried in no fixed order, and the first
            // non-null deploy result wins without asking the rest. For type "external_service",
            // ExternalServiceManager returns its success message and the loop stops.
            Iterator<PetalsServiceUnitHandler> it = handlersSet.iterator();
            while (result == null && it.hasNext()) {
                serviceUnitHandler = it.next();
                result =
                    serviceUnitHandler.deploy(serviceUnitName, serviceUnitType,
                        serviceUnitRootPath);
            }
            if (result != null) {
                // After the loop, serviceUnitHandler still holds the handler that produced the
                // result, which is why it is read outside the loop.
                handlersMap.put(serviceUnitName, serviceUnitHandler);
            } else {
                logger.log(Level.SEVERE, NO_HANDLER_FOR_THIS_TYPE);
                throw new DeploymentException(NO_HANDLER_FOR_THIS_TYPE);
            }
        } else {
            throw new DeploymentException(DUPLICATE_SERVICE_UNIT);
        }
        return result;
    }

    public ServiceEndpoint findEndpointForService(QName serviceName) {
        ServiceEndpoint result = null;
        // Only started units are searched, and the first endpoint whose service name matches is
        // returned; with two units exposing the same service name, which one comes back depends on
        // HashMap order. The result is null when nothing matches.
        for (ServiceEndpoint endpoint: serviceUnitMap.values()) {
        	if (endpoint.getServiceName().equals(
        	    serviceName)) {
                result = endpoint;
                break;
            }
        }
        return result;
    }

    public Document getServiceDescription(ServiceEndpoint se) {
        Document result = null;
        for(ServiceEndpoint ep: serviceDescriptionMap.keySet()) {
            // Matching is by service name rather than endpoint identity. An endpoint object not
            // registered here, such as one obtained elsewhere, still gets the description of a
            // registered endpoint with the same service name.
            if (se.getServiceName().equals(ep.getServiceName())) {
                result = serviceDescriptionMap.get(ep);
                break;
            }
        }
        return result;
    }

    public Set<ServiceEndpoint> getServicesForInterface(String interfaceName) {
        // The name goes through QName.valueOf, so it must be in "{namespace}local" form to match
        // an interface with a namespace. The result is null when the interface was never
        // registered, and an empty set after all its endpoints have been removed.
        return servicesByInterfaceMap.get(QName.valueOf(interfaceName));
    }

    public ServiceEndpoint getServiceUnitEndpoint(String serviceUnitName) {
        return serviceUnitMap.get(serviceUnitName);
    }

    public PetalsServiceUnitHandler getServiceUnitHandlerForEndpoint(
        ServiceEndpoint ep) {
        return endpointSUHandler.get(ep);
    }

    public void init(String serviceUnitName, String serviceUnitRootPath)
        throws DeploymentException {
        PetalsServiceUnitHandler serviceUnitHandler =
            handlersMap.get(serviceUnitName);
        if (serviceUnitHandler != null) {
            serviceUnitHandler.init(serviceUnitName, serviceUnitRootPath);
        } else {
            logger.log(Level.SEVERE, HANDLER_FOR_THIS_SERVICE_NOT_FOUND);
            throw new DeploymentException(HANDLER_FOR_THIS_SERVICE_NOT_FOUND);
        }
    }

    public void removeServiceDescription(ServiceEndpoint ep) {
        serviceDescriptionMap.remove(ep);
    }

    public void removeServiceForInterface(ServiceEndpoint serviceEndpoint) {
        // Every set is scanned because the endpoint's interface is not stored with it; sets left
        // empty stay in the map.
        for (Set<ServiceEndpoint> endpoints : servicesByInterfaceMap.values()) {
            endpoints.remove(serviceEndpoint);
        }
    }

    public void removeServiceUnitEndpoint(String suName) {
        serviceUnitMap.remove(suName);
    }

    public void removeSUHandlerForEndpoint(ServiceEndpoint ep) {
        endpointSUHandler.remove(ep);
    }

    public void setServiceDescription(ServiceEndpoint se, Document serviceDesc) {
        serviceDescriptionMap.put(se, serviceDesc);
    }

    public void setServiceUnitEndpoint(String serviceUnitName,
        ServiceEndpoint serviceEP) {
        serviceUnitMap.put(serviceUnitName, serviceEP);
    }

    public void shutDown(String serviceUnitName) throws DeploymentException {
        PetalsServiceUnitHandler serviceUnitHandler =
            handlersMap.get(serviceUnitName);
        if (serviceUnitHandler != null) {
            serviceUnitHandler.shutDown(serviceUnitName, this);
        } else {
            logger.log(Level.SEVERE, HANDLER_FOR_THIS_SERVICE_NOT_FOUND);
            throw new DeploymentException(HANDLER_FOR_THIS_SERVICE_NOT_FOUND);
        }
    }

    public void start(String serviceUnitName) throws DeploymentException {
        PetalsServiceUnitHandler serviceUnitHandler =
            handlersMap.get(serviceUnitName);
        if (serviceUnitHandler != null) {
            serviceUnitHandler.start(serviceUnitName, this);
        } else {
        	logger.log(Level.SEVERE, HANDLER_FOR_THIS_SERVICE_NOT_FOUND);
            throw new DeploymentException(HANDLER_FOR_THIS_SERVICE_NOT_FOUND);
        }
    }

    public void stop(String serviceUnitName) throws DeploymentException {
        PetalsServiceUnitHandler serviceUnitHandler =
            handlersMap.get(serviceUnitName);
        if (serviceUnitHandler != null) {
            serviceUnitHandler.stop(serviceUnitName, this);
        } else {
            logger.log(Level.SEVERE, HANDLER_FOR_THIS_SERVICE_NOT_FOUND);
            throw new DeploymentException(HANDLER_FOR_THIS_SERVICE_NOT_FOUND);
        }
    }

    public String undeploy(String serviceUnitName, String serviceUnitRootPath)
        throws DeploymentException {
        PetalsServiceUnitHandler serviceUnitHandler =
            handlersMap.get(serviceUnitName);
        String result;
        if (serviceUnitHandler != null) {
            // The handler's reply is compared with a freshly built success message for this
            // component. Only an exact match drops the unit's handler record; any other result
            // keeps it, so a later deploy of the same name is rejected as a duplicate.
            result =
                serviceUnitHandler.undeploy(serviceUnitName,
                    serviceUnitRootPath);
            // if undeploy succeeds, the handler is no longer associated to a
            // service unit
            if (ManagementMessageUtil
                .getComponentTaskResult(context.getComponentName(),
                    "undeploy", "SUCCESS").equals(result)) {
                handlersMap.remove(serviceUnitName);
            }
        } else {
            logger.log(Level.SEVERE, HANDLER_FOR_THIS_SERVICE_NOT_FOUND);
            throw new DeploymentException(HANDLER_FOR_THIS_SERVICE_NOT_FOUND);
        }
        return result;
    }

    protected boolean isHandlerPresent(String className) {
        boolean result = false;
        for (PetalsServiceUnitHandler suh : handlersSet) {
            // Comparing class names rather than instances is what keeps one handler per class in
            // handlersSet.
            if (suh.getClass().getName().equals(className)) {
                result = true;
                break;
            }
        }
        return result;
    }

    protected String getServiceUnitType(String suRootPath) {
        String result = null;
        // The type is read from a type element in the EXTENSIONS_XMLNS namespace under the
        // services element of META-INF/jbi.xml. Without the file, the services element, or a type
        // node that is an element, null is returned.
        File jbiXmlFile=new File(suRootPath+File.separator+"META-INF"+File.separator+"jbi.xml");
        if(jbiXmlFile.exists()){
        	Document configDoc = WSDLHelper.createDocumentFromWSDL(jbiXmlFile);
	        Node node = XMLHelper.findChild(configDoc, "services", true);
	        if (node != null) {
	            Node typeNode =
	                XMLHelper.findChild(node, EXTENSIONS_XMLNS, "type", true);
	            if (typeNode != null
	                && typeNode.getNodeType() == Node.ELEMENT_NODE) {
	                // getTextContent returns all text inside the element, including surrounding
	                // whitespace, and that text must equal a handler's type string exactly.
	                result = typeNode.getTextContent();
	            }
	        }
        }
        return result;
    }
}
