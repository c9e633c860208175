/*
 * Unit tests that drive PetalsServiceUnitManager through deploy, init, start, stop, shutDown and
 * undeploy against a StubComponentContext. They check the management messages, the endpoints the
 * stub holds as active, the refusals raised as DeploymentException and the manager's look-ups.
 * Each test gets a fresh stub and manager from setUp, so no state carries over between tests.
 * Variant units are built in a temporary folder by copying the sample's jbi.xml with one text
 * replacement, which changes the extension namespace or the unit type and keeps the rest.
 */
package org.objectweb.petals.component.common.serviceunitmanager.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.logging.Logger;

import javax.jbi.management.DeploymentException;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

import jbistub.StubComponentContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.petals.component.common.serviceunitmanager.handler.ExternalServiceManager;
import org.objectweb.petals.component.common.serviceunitmanager.handler.PetalsServiceUnitHandler;

/**
 * Drives the manager as a JBI container would, on the sample unit of the example.
 */
public class PetalsServiceUnitManagerTest {

    /**
     * The path is relative, so the tests must run with the project root as working directory.
     */
    private static final File SAMPLE = new File("example/sample-unit");

    /**
     * This matches the sample folder's name, the same name the example derives from that folder.
     */
    private static final String UNIT = "sample-unit";

    private static final String ROOT = SAMPLE.getAbsolutePath();

    /**
     * QName.valueOf parses the {namespace}local form; the sample's jbi.xml is expected to provide
     * this service.
     */
    private static final QName SERVICE = QName.valueOf("{http://example.org/echo}EchoService");

    /**
     * JUnit creates a new folder before each test and deletes it afterwards, so writeUnit may
     * reuse folder names across tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StubComponentContext container;

    private PetalsServiceUnitManager manager;

    @Before
    public void setUp() throws Exception {
        container = new StubComponentContext("test-component");
        manager = new PetalsServiceUnitManager(container.getContext(), Logger.getLogger("test"));
    }

    /** A unit folder with the sample's jbi.xml, text replaced, and the .wsdl only when asked. */
    private String writeUnit(String name, String from, String to, boolean withWsdl)
        throws Exception {
        File root = temp.newFolder(name);
        new File(root, "META-INF").mkdir();
        String jbiXml = new String(
            Files.readAllBytes(new File(SAMPLE, "META-INF/jbi.xml").toPath()), "UTF-8");
        // replace swaps every occurrence; empty strings for both arguments, as in
        // startRefusesUnitWithoutWsdl, leave the text unchanged.
        Files.write(new File(root, "META-INF/jbi.xml").toPath(),
            jbiXml.replace(from, to).getBytes("UTF-8"));
        // Without the .wsdl the unit's jbi.xml is still present; startRefusesUnitWithoutWsdl
        // relies on this to build a unit missing only its description.
        if (withWsdl) {
            Files.copy(new File(SAMPLE, "echo.wsdl").toPath(),
                new File(root, "echo.wsdl").toPath());
        }
        return root.getAbsolutePath();
    }

    /**
     * Deploy, init, start is the order the manager requires; initRefusesUnknownUnit shows that
     * init before deploy fails.
     */
    private void startSample() throws Exception {
        manager.deploy(UNIT, ROOT);
        manager.init(UNIT, ROOT);
        manager.start(UNIT);
    }

    @Test
    public void deployGivesSuccessMessage() throws Exception {
        String result = manager.deploy(UNIT, ROOT);
        assertTrue(result, result.contains("<component-name>test-component</component-name>"));
        assertTrue(result,
            result.contains("<task-id>deploy</task-id><task-result>SUCCESS</task-result>"));
    }

    @Test
    public void deployRefusesUnitsWithoutKnownType() throws Exception {
        // A folder with no META-INF/jbi.xml and a jbi.xml whose extension namespace is replaced
        // must both be refused with the same message, because no handler claims either unit.
        String[] roots = {
            temp.newFolder("no-jbi-xml").getAbsolutePath(),
            writeUnit("other-namespace", PetalsServiceUnitManager.EXTENSIONS_XMLNS, "urn:other",
                true)};
        for (String root : roots) {
            try {
                manager.deploy("unit", root);
                fail("deployed " + root);
            } catch (DeploymentException e) {
                assertTrue(e.getMessage().startsWith("No registered handlers"));
            }
        }
    }

    @Test(expected = DeploymentException.class)
    public void deployRefusesStartedUnit() throws Exception {
        startSample();
        // A unit already started under this name cannot be deployed again.
        manager.deploy(UNIT, ROOT);
    }

    @Test(expected = DeploymentException.class)
    public void initRefusesUnknownUnit() throws Exception {
        manager.init(UNIT, ROOT);
    }

    @Test(expected = DeploymentException.class)
    public void initRefusesSecondInit() throws Exception {
        manager.deploy(UNIT, ROOT);
        manager.init(UNIT, ROOT);
        // A second init with no shutDown in between is refused; shutDownAllowsInitAgain shows the
        // allowed path.
        manager.init(UNIT, ROOT);
    }

    @Test
    public void startActivatesEndpointOfJbiXml() throws Exception {
        startSample();
        assertEquals(1, container.getActiveEndpoints().size());
        ServiceEndpoint endpoint = container.getActiveEndpoints().iterator().next();
        assertEquals(SERVICE, endpoint.getServiceName());
        assertEquals("EchoEndpoint", endpoint.getEndpointName());
    }

    @Test(expected = DeploymentException.class)
    public void startRefusesUnitWithoutWsdl() throws Exception {
        // Both replacement strings are empty, so jbi.xml is copied unchanged and only the .wsdl is
        // missing.
        String root = writeUnit("no-wsdl", "", "", false);
        manager.deploy("no-wsdl", root);
        manager.init("no-wsdl", root);
        manager.start("no-wsdl");
    }

    @Test
    public void lookUpsFindStartedEndpoint() throws Exception {
        startSample();
        ServiceEndpoint endpoint = manager.getServiceUnitEndpoint(UNIT);
        assertTrue(container.getActiveEndpoints().contains(endpoint));
        // assertSame requires the very object the stub created at activation, not just an equal
        // one.
        assertSame(endpoint, manager.findEndpointForService(SERVICE));
        assertEquals("http://example.org/echo", manager.getServiceDescription(endpoint)
            .getDocumentElement().getAttribute("targetNamespace"));
        assertEquals(Collections.singleton(endpoint),
            manager.getServicesForInterface("{http://example.org/echo}EchoInterface"));
        assertTrue(
            manager.getServiceUnitHandlerForEndpoint(endpoint) instanceof ExternalServiceManager);
    }

    @Test
    public void stopDeactivatesAndStartActivatesAnew() throws Exception {
        startSample();
        ServiceEndpoint first = manager.getServiceUnitEndpoint(UNIT);
        manager.stop(UNIT);
        // Stop deactivates the endpoint in the context, and all five look-ups then give null or
        // empty for it.
        assertTrue(container.getActiveEndpoints().isEmpty());
        assertNull(manager.getServiceUnitEndpoint(UNIT));
        assertNull(manager.findEndpointForService(SERVICE));
        assertNull(manager.getServiceDescription(first));
        assertTrue(manager.getServicesForInterface("{http://example.org/echo}EchoInterface")
            .isEmpty());
        assertNull(manager.getServiceUnitHandlerForEndpoint(first));
        manager.start(UNIT);
        ServiceEndpoint second = manager.getServiceUnitEndpoint(UNIT);
        // The stub builds a new Endpoint on each activation, so a restart gives a different
        // object.
        assertNotSame(first, second);
        assertEquals(Collections.singleton(second), container.getActiveEndpoints());
    }

    @Test
    public void shutDownAllowsInitAgain() throws Exception {
        manager.deploy(UNIT, ROOT);
        manager.init(UNIT, ROOT);
        manager.shutDown(UNIT);
        manager.init(UNIT, ROOT);
        manager.start(UNIT);
        assertNotNull(manager.getServiceUnitEndpoint(UNIT));
    }

    @Test
    public void undeployForgetsUnit() throws Exception {
        startSample();
        manager.stop(UNIT);
        manager.shutDown(UNIT);
        // Stop and shutDown come first, the order a container uses before undeploy.
        String result = manager.undeploy(UNIT, ROOT);
        assertTrue(result,
            result.contains("<task-id>undeploy</task-id><task-result>SUCCESS</task-result>"));
        try {
            manager.init(UNIT, ROOT);
            fail("init after undeploy");
        } catch (DeploymentException e) {
            assertTrue(e.getMessage().startsWith("Handler for this service name unit not found"));
        }
        // After undeploy the unit is unknown to init, yet deploying it again under the same name
        // still succeeds.
        assertNotNull(manager.deploy(UNIT, ROOT));
    }

    /** A handler for units of another type, that claims them as ExternalServiceManager does. */
    public static class OtherHandler extends ExternalServiceManager {
        public OtherHandler(StubComponentContext container, String type) {
            super(container.getContext(), Logger.getLogger("test"));
            // Overwrites the inherited SERVICE_UNIT_TYPE so that this instance claims units whose
            // jbi.xml names the given type.
            this.SERVICE_UNIT_TYPE = type;
        }
    }

    @Test
    public void addNewHandlerClaimsItsTypeOnce() throws Exception {
        // Replacing >external_service< changes the type text inside an element of the sample's
        // jbi.xml, so the default ExternalServiceManager does not claim these units.
        String root = writeUnit("other", ">external_service<", ">other_type<", true);
        String thirdRoot = writeUnit("third", ">external_service<", ">third_type<", true);
        OtherHandler handler = new OtherHandler(container, "other_type");
        manager.addNewHandler(handler);
        // a second instance of the same class is not added
        manager.addNewHandler(new OtherHandler(container, "third_type"));
        manager.deploy("other", root);
        manager.init("other", root);
        manager.start("other");
        assertSame(handler,
            manager.getServiceUnitHandlerForEndpoint(manager.getServiceUnitEndpoint("other")));
        // third_type was offered only by the second OtherHandler, which addNewHandler did not
        // keep, so no handler claims that unit.
        try {
            manager.deploy("third", thirdRoot);
            fail("a second handler of the same class was added");
        } catch (DeploymentException e) {
            assertTrue(e.getMessage().startsWith("No registered handlers"));
        }
    }
}
