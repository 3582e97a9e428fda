package ui.zenmefen.util;

import java.lang.reflect.Method;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Shows a Method in MethodSelectionDialog as ZenmefenCodeGenerator.createMethodDeclaration writes it.
 */
public class MethodInfoLabelProvider extends LabelProvider
{
	public String getText(Object element)
	{
		if (element instanceof Method)
			return ZenmefenCodeGenerator.createMethodDeclaration((Method) element);
		return super.getText(element);
	}
}
