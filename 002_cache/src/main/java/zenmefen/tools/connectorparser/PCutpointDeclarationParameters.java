package zenmefen.tools.connectorparser;

import java.util.Vector;

/**
 * The contexts of a hook instance, e.g. "* p.C.*(*)", in the order written.
 */
public class PCutpointDeclarationParameters {

    protected Vector parameters;

    public PCutpointDeclarationParameters(Vector parameters) {
        this.parameters = parameters;
    }

    public int size() {
        return parameters.size();
    }

    public String getCutpointDeclarationParameter(int i) {
        return (String) parameters.get(i);
    }
}
