/*
 * Declares the endpoint bookkeeping that handlers use through the manager: storing and reading a
 * service description per endpoint, and the endpoint recorded for each service unit name.
 */
package org.objectweb.petals.component.common.serviceunitmanager.manager;

import javax.jbi.servicedesc.ServiceEndpoint;

import org.w3c.dom.Document;

public interface PetalsServiceUnitManagerEndpointHandling {

    Document getServiceDescription(ServiceEndpoint se);

    ServiceEndpoint getServiceUnitEndpoint(String serviceUnitName);

    void setServiceDescription(ServiceEndpoint se, Document serviceDesc);

    void setServiceUnitEndpoint(String serviceUnitName,
                                                ServiceEndpoint serviceEP);

}
