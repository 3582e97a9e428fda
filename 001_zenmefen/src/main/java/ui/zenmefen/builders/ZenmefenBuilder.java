package ui.zenmefen.builders;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.internal.core.JavaProject;

import ui.zenmefen.core.ZenmefenPlugin;

/**
 * Compiles the project's aspects, connectors and traversal connectors into its output folder:
 * all of them on a full build, the added and changed ones otherwise (removed ones are left to
 * ZenmeFenResourceChangeListener).
 */
public class ZenmefenBuilder
    extends IncrementalProjectBuilder
{
    public final static String ID = "ui.zenmefen.zenmefenbuilder";


    protected IProject[] build(
        int kind,
        Map<String, String> args,
        IProgressMonitor monitor
    ) throws CoreException {
        IProject project = getProject();
        JavaProject jp = new JavaProject(project, null);
        String output = project.getLocation().append(jp.getOutputLocation().removeFirstSegments(1)).toOSString();
        String classpath = ZenmefenPlugin.getProjectClasspathString(jp);
        // Aspects first, since connectors use their hook classes.
        ZenmefenBuildVisitor[] visitors = {
            new AspectBuildVisitor(output, classpath),
            new ConnectorBuildVisitor(output, classpath),
            new TraversalBuildVisitor(output, classpath)
        };
        IResourceDelta delta = getDelta(project);
        for(int i = 0; i < visitors.length; i++) {
            if(kind == FULL_BUILD || delta == null) {
                project.accept(visitors[i]);
            }
            else {
                final ZenmefenBuildVisitor visitor = visitors[i];
                delta.accept(d -> d.getKind() != IResourceDelta.REMOVED && visitor.visit(d));
            }
        }
        return null;
    }
}
