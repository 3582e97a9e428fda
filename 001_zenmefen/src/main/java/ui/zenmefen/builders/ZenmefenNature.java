package ui.zenmefen.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Puts the ZenmeFen builder on a project, after the builders it already has.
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
        List commands = new ArrayList(Arrays.asList(description.getBuildSpec()));
        ICommand command = description.newCommand();
        command.setBuilderName(ZenmefenBuilder.ID);
        commands.add(command);
        description.setBuildSpec((ICommand[])commands.toArray(new ICommand[commands.size()]));
        project.setDescription(description, null);
    }


    public void deconfigure()
        throws CoreException
    {
        IProjectDescription description = project.getDescription();
        List commands = new ArrayList(Arrays.asList(description.getBuildSpec()));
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
