package zenmefen.tools.connectorparser;

import java.util.Vector;

/**
 * The hook instances of a connector, in the order written.
 */
public class PCutpointDeclarations {

    protected Vector declarations = new Vector();

    public void add(PCutpointDeclaration declaration) {
        declarations.add(declaration);
    }

    public int getCutpointDeclarationsSize() {
        return declarations.size();
    }

    public PCutpointDeclaration getCutpointDeclarations(int i) {
        return (PCutpointDeclaration) declarations.get(i);
    }
}
