/*
 * Holds one hook instance parsed from a connector: the variable name PConnector keys its instances
 * by, and its context patterns in order, sharing the given vector rather than copying it.
 */
package zenmefen.tools.connectorparser;

import java.util.Vector;

/**
 * A hook instance of a connector: its name and its contexts.
 */
public class PCutpointDeclaration {

    protected String name;
    protected PCutpointDeclarationParameters parameters;

    public PCutpointDeclaration(String name, Vector parameters) {
        this.name = name;
        this.parameters = new PCutpointDeclarationParameters(parameters);
    }

    public String getCutpointDeclarationName() {
        return name;
    }

    public PCutpointDeclarationParameters getCutpointDeclarationParameters() {
        return parameters;
    }
}
