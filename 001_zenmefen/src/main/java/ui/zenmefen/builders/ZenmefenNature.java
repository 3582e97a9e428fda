/*
 * Adds or removes the ZenmeFen builder in the project's build spec when the nature is configured
 * or deconfigured. On configure it also adds the runtime jar to the Java build path. The platform
 * sets the project through setProject before it calls configure or deconfigure. Both methods read
 * the project description, edit it and write it back, so the project field must be set first.
 */
package ui.zenmefen.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

import ui.zenmefen.core.ZenmefenPlugin;

/**
 * Puts the ZenmeFen builder on a project, after the builders it already has, and the runtime jar
 * on its build path, which the generated combination strategies import.
 */
public class ZenmefenNature
    implements IProjectNature
{
    public final static String ID = "ui.zenmefen.zenmefennature";

    private IProject project = null;


    public void configure()
        throws CoreException
    {
        IProjectDescription description = project.getDescription();
        // The build spec is copied into an ArrayList because Arrays.asList gives a fixed-size
        // list, on which add would throw UnsupportedOperationException.
        List commands = new ArrayList(Arrays.asList(description.getBuildSpec()));
        ICommand command = description.newCommand();
        command.setBuilderName(ZenmefenBuilder.ID);
        // The command is appended without checking for an existing entry, so builders already in
        // the spec run before it.
        commands.add(command);
        description.setBuildSpec((ICommand[])commands.toArray(new ICommand[commands.size()]));
        project.setDescription(description, null);
        IJavaProject jp = JavaCore.create(project);
        IClasspathEntry runtime;
        try {
            // A failure to locate the jar is wrapped in a CoreException with severity 4, which is
            // IStatus.ERROR. By then the build spec has already been saved, but the class path has
            // not been touched.
            runtime = JavaCore.newLibraryEntry(new Path(ZenmefenPlugin.getZenmeFenJarFile()), null, null);
        } catch(Exception e) {
            throw new CoreException(new org.eclipse.core.runtime.Status(4, "ui.zenmefen", e.toString(), e));
        }
        List entries = new ArrayList(Arrays.asList(jp.getRawClasspath()));
        // The entry is added only when an equal one is not already on the raw class path, so
        // repeating configure does not duplicate it.
        if(!entries.contains(runtime)) {
            entries.add(runtime);
            jp.setRawClasspath((IClasspathEntry[])entries.toArray(new IClasspathEntry[entries.size()]), null);
        }
    }


    public void deconfigure()
        throws CoreException
    {
        IProjectDescription description = project.getDescription();
        List commands = new ArrayList(Arrays.asList(description.getBuildSpec()));
        // Walks backwards so that removing index i does not shift the entries still to be checked.
        // Every command with this builder name is removed, duplicates included.
        for(int i = commands.size() - 1; i >= 0; i--) {
            if(ZenmefenBuilder.ID.equals(((ICommand)commands.get(i)).getBuilderName())) {
                commands.remove(i);
            }
        }
        description.setBuildSpec((ICommand[])commands.toArray(new ICommand[commands.size()]));
        project.setDescription(description, null);
    }


    public IProject getProject() {
        return project;
    }


    public void setProject(IProject project) {
        this.project = project;
    }
}
