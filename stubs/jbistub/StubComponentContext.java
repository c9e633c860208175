/*
 * Stand-in for the JBI container: the ComponentContext that a container hands to a component.
 * It answers only what the service-unit manager calls (getComponentName, activateEndpoint,
 * deactivateEndpoint) and serves the example and the tests; it is not a container.
 */
package jbistub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import javax.jbi.component.ComponentContext;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

import org.w3c.dom.DocumentFragment;

public class StubComponentContext implements InvocationHandler {

    private final String componentName;

    private final Set<ServiceEndpoint> activeEndpoints = new HashSet<ServiceEndpoint>();

    private final ComponentContext context;

    public StubComponentContext(String componentName) {
        this.componentName = componentName;
        this.context = (ComponentContext) Proxy.newProxyInstance(
            ComponentContext.class.getClassLoader(), new Class<?>[] {ComponentContext.class}, this);
    }

    /** The context to hand to the component. */
    public ComponentContext getContext() {
        return context;
    }

    /** The endpoints activated and not yet deactivated. */
    public Set<ServiceEndpoint> getActiveEndpoints() {
        return activeEndpoints;
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        Object result = null;
        String name = method.getName();
        if ("getComponentName".equals(name)) {
            result = componentName;
        } else if ("activateEndpoint".equals(name)) {
            ServiceEndpoint endpoint = new Endpoint((QName) args[0], (String) args[1]);
            activeEndpoints.add(endpoint);
            result = endpoint;
        } else if ("deactivateEndpoint".equals(name)) {
            activeEndpoints.remove(args[0]);
        } else {
            // Every other ComponentContext method, and also toString, equals and hashCode on the
            // proxy, throws in this stub, whereas a container's context serves them.
            throw new UnsupportedOperationException(name + " is not served by the stand-in");
        }
        return result;
    }

    /** An endpoint activated through the stand-in. */
    private static class Endpoint implements ServiceEndpoint {

        private final QName serviceName;

        private final String endpointName;

        Endpoint(QName serviceName, String endpointName) {
            this.serviceName = serviceName;
            this.endpointName = endpointName;
        }

        public QName getServiceName() {
            return serviceName;
        }

        public String getEndpointName() {
            return endpointName;
        }

        /**
         * getInterfaces and getAsReference throw in this stub; a JBI container's endpoint answers
         * with its interface names and a reference fragment.
         */
        public QName[] getInterfaces() {
            throw new UnsupportedOperationException("getInterfaces is not served by the stand-in");
        }

        public DocumentFragment getAsReference(QName operationName) {
            throw new UnsupportedOperationException("getAsReference is not served by the stand-in");
        }
    }
}
