package org.objectweb.petals.tools.jbicommon.descriptor;

/**
 * The descriptor of a service unit (its jbi.xml). Handlers keep a reference to it; the units are
 * read from jbi.xml directly, so it has no members yet.
 */
public class JBIDescriptor {

}
