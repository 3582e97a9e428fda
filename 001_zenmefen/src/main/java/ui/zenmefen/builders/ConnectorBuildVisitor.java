/*
 * Compiles each non-empty .con file in a project with the plugin's internal connector compiler and
 * records the reported errors as problem markers on that file. Traversal reaches build through the
 * inherited visit methods. build skips the output folder, points the compiler at the project
 * classpath and output directory, calls the deleteConfFile hook, and then compiles. Problem
 * markers are cleared and recreated only after compiling returns. An exception anywhere in this
 * path is reported through ErrorHandler and traversal continues.
 */
package ui.zenmefen.builders;

import zenmefen.options.Options;
import zenmefen.util.javacompiler.CompileError;

import java.net.URL;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.core.JavaProject;

import ui.zenmefen.errorhandling.ErrorHandler;
import ui.zenmefen.util.PluginInternalCompiler;
import ui.zenmefen.util.ProjectClassLoader;

public class ConnectorBuildVisitor
    extends ZenmefenBuildVisitor                      
{
    private String output = null;
    private String classpath = null;


    public ConnectorBuildVisitor(
        String output,
        String classpath
    ) {
        this.output = output;
        this.classpath = classpath + output;
    }


    /**
     * The body is empty, so the call in build has no effect unless a subclass overrides this
     * public method.
     */
    public void deleteConfFile() {
    }


    protected boolean build(IResource resource) {
        String resourcelocation = resource.getLocation().toOSString();
        String projectlocation = resource.getProject().getLocation().toOSString();

        // Prunes the output folder: a path containing the output directory is not descended into,
        // unless the output directory is the project root itself, where every path would match.
        if(resourcelocation.indexOf(output) != -1
            && !projectlocation.equals(output)) {
            return false;
        }

        if(resource instanceof IFile) {
            IFile file = (IFile)resource;

            try {
                if("con".equals(file.getFileExtension())
                    && hasContents(file)) {
                    ProjectClassLoader loader = new ProjectClassLoader();
                    URL[] urls = loader.extendClassLoader(new JavaProject(resource.getProject(), null));
                    // The compiler's class loader is switched to one that sees the project
                    // classpath, then set back once compiling returns or throws.
                    ClassLoader oldloader = Options.getClassLoader();
                    Options.setClassLoader(loader.getLoader());
                    zenmefen.Zenmefen.addToClassPath(loader.makeClassPath(urls));
                    zenmefen.Zenmefen.setOutputDir(output);

                    deleteConfFile();
                    String fileName = file.getLocation().toOSString();
                    Iterator result;
                    try {
                        result = PluginInternalCompiler.compileConnector(fileName);
                    } finally {
                        Options.setClassLoader(oldloader);
                    }

                    // Markers are cleared here, after a successful compile call, so each run
                    // leaves exactly the markers for the latest error list.
                    removeProblemMarkers(file);
                    while(result.hasNext()) {
                        CompileError error = (CompileError)result.next();
                        setMarker(file, error);
                    }
                    return true;
                }
            } catch(Exception e) {
                ErrorHandler.printException(e.toString());
            }
        }
        // Returning true keeps the visitor descending into folders and past files it did not
        // compile.
        return true;
    }
}
