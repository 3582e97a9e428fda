package ui.zenmefen.util;

import java.util.Vector;

/**
 * A hook instance made in the connector wizards: its hook type, its variable "h" + number and its
 * contexts. toString gives the instance line of the connector.
 */
public class Hook
{
	private String name;
	private String instance;
	private Vector contexts = new Vector();

	public Hook(String name, int number)
	{
		this.name = name;
		this.instance = "h" + number;
	}

	/**
	 * The elements are the method strings made by ZenmefenCodeGenerator.createMethod.
	 */
	public void addMethodContext(Object[] methods)
	{
		for (int i=0; i<methods.length; i++)
			contexts.add(methods[i]);
	}

	public void addObjectContext(String[] objects)
	{
		for (int i=0; i<objects.length; i++)
			addObjectContext(objects[i]);
	}

	public void addObjectContext(String object)
	{
		contexts.add(ZenmefenCodeGenerator.createObjectContext(object));
	}

	public void addObjectContext(String object, String returnType)
	{
		contexts.add(ZenmefenCodeGenerator.createObjectContext(object, returnType));
	}

	public void addReturnTypeContext(String returnType)
	{
		contexts.add(ZenmefenCodeGenerator.createReturnTypeContext(returnType));
	}

	public void addVisitingContext(String object)
	{
		contexts.add(ZenmefenCodeGenerator.createVisitingContext(object));
	}

	public String toString()
	{
		return ZenmefenCodeGenerator.createHookInstance(name, instance, contexts);
	}
}
