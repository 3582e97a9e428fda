/*
 * Collects a class's name, package, interfaces, variables and methods in the order added, and
 * prints them as Java source in toString. The output is an optional package line, then the
 * modifiers and header with the implements list, then the variables, then the methods, each passed
 * through addTabsBeforeLines.
 */
package zenmefen.util.generators;

import java.util.Iterator;
import java.util.Vector;

/**
 * A class written as Java source, or turned into a class by the bean transformer.
 */
public class ClassGenerator extends JavaGenerator {

    private String name;
    private String packageName;
    private Vector interfaces = new Vector();
    private Vector methods = new Vector();
    private Vector variables = new Vector();

    public ClassGenerator(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public void addInterface(String name) {
        interfaces.add(name);
    }

    public void addMethod(MethodGenerator method) {
        methods.add(method);
    }

    public void addVariable(VariableGenerator variable) {
        variables.add(variable);
    }

    public Iterator getInterfaces() {
        return interfaces.iterator();
    }

    /**
     * All methods, constructors included.
     */
    public Iterator getMethods() {
        return methods.iterator();
    }

    public Iterator getVariables() {
        return variables.iterator();
    }

    public Iterator getConstructors() {
        Vector res = new Vector();
        for (int i = 0; i < methods.size(); i++) {
            // Constructors are told apart by an empty return type, so every added MethodGenerator
            // must give a non-null return type here.
            if (((MethodGenerator) methods.get(i)).getReturnType().equals("")) {
                res.add(methods.get(i));
            }
        }
        return res.iterator();
    }

    public String toString() {
        StringBuffer res = new StringBuffer();
        // An empty package name writes no package line; a null one would throw here.
        if (!packageName.equals("")) {
            res.append("package ").append(packageName).append(";").append(NEWLINE).append(NEWLINE);
        }
        res.append(getModifierString()).append("class ").append(name);
        for (int i = 0; i < interfaces.size(); i++) {
            // Example: interfaces A and B give " implements A, B"; with none, no clause is
            // written.
            res.append(i > 0 ? ", " : " implements ").append(interfaces.get(i));
        }
        res.append(" {").append(NEWLINE);
        for (int i = 0; i < variables.size(); i++) {
            res.append(addTabsBeforeLines(variables.get(i).toString()));
        }
        for (int i = 0; i < methods.size(); i++) {
            // Each method is preceded by a line break; variables are not.
            res.append(NEWLINE).append(addTabsBeforeLines(methods.get(i).toString()));
        }
        res.append("}").append(NEWLINE);
        return res.toString();
    }
}
