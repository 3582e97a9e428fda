/*
 * Compiles each non-empty .trv file in a project with the internal traversal connector compiler
 * and marks its compile errors as problems on the file. build skips resources under the output
 * directory, unless that directory is the project root. It then prepares the compiler with the
 * project classpath and output directory and replaces the file's problem markers with the new
 * error list. Failures are reported through ErrorHandler, and traversal always continues into the
 * children.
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

public class TraversalBuildVisitor
    extends ZenmefenBuildVisitor                      
{
    private String output = null;
    private String classpath = null;


    public TraversalBuildVisitor(
        String output,
        String classpath
    ) {
        this.output = output;
        this.classpath = classpath + output;
    }


    protected boolean build(IResource resource) {
        String resourcelocation = resource.getLocation().toOSString();
        String projectlocation = resource.getProject().getLocation().toOSString();

        if(resourcelocation.indexOf(output) != -1
            && !projectlocation.equals(output)) {
            return false;
        }

        if(resource instanceof IFile) {
            IFile file = (IFile)resource;
            try {
                if("trv".equals(file.getFileExtension())
                    && hasContents(file)) {
                    ProjectClassLoader loader = new ProjectClassLoader();
                    URL[] urls = loader.extendClassLoader(new JavaProject(resource.getProject(), null));
                    // The compiler reads its class loader from global Options state, so the
                    // project-aware loader is installed only for this compile; the finally block
                    // puts the previous one back even when the compiler throws.
                    ClassLoader oldloader = Options.getClassLoader();
                    Options.setClassLoader(loader.getLoader());
                    zenmefen.Zenmefen.addToClassPath(loader.makeClassPath(urls));

                    // The output directory must be set before compileTraversalConnector runs,
                    // because the compiler takes it from this shared setting rather than from an
                    // argument.
                    zenmefen.Zenmefen.setOutputDir(output);

                    String fileName = file.getLocation().toOSString();
                    Iterator result;
                    try {
                        result = PluginInternalCompiler.compileTraversalConnector(fileName);
                    } finally {
                        Options.setClassLoader(oldloader);
                    }

                    removeProblemMarkers(file);
                    while(result.hasNext()) {
                        CompileError error = (CompileError)result.next();
                        setMarker(file, error);
                    }
                    // True, like every path here except the output-folder prune, so children are
                    // still visited.
                    return true;
                }
            } catch(Exception e) {
                ErrorHandler.printException(e.toString());
            }
        }
        return true;
    }
}
