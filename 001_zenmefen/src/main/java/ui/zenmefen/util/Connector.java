/*
 * Holds, as given, the values the connector wizards collect: name, package, traversal, hook
 * instances, behaviour entries, combination strategy and the static flag. Nothing is checked or
 * derived, and the getters return the stored references, so the arrays a caller changes are the
 * ones this object holds.
 */
package ui.zenmefen.util;

/**
 * What the connector wizards collect. A traversal (not null) makes it a traversal connector in
 * package parent.
 */
public class Connector
{
	private String name;
	private String parent;
	private String traversal;
	private String[] instances;
	/**
	 * Typed Object[] so that entries of different kinds can be held; callers cast each entry
	 * themselves.
	 */
	private Object[] behavior;
	private String combinationStrategy;
	private boolean isStatic;

	public Connector(String name, String parent, String traversal, String[] instances, Object[] behavior,
					 String combinationStrategy, boolean isStatic)
	{
		this.name = name;
		this.parent = parent;
		this.traversal = traversal;
		this.instances = instances;
		this.behavior = behavior;
		this.combinationStrategy = combinationStrategy;
		this.isStatic = isStatic;
	}

	public String getName()
	{
		return name;
	}

	public String getParent()
	{
		return parent;
	}

	public String getTraversal()
	{
		return traversal;
	}

	public String[] getInstances()
	{
		return instances;
	}

	public Object[] getBehavior()
	{
		return behavior;
	}

	public String getCombinationStrategy()
	{
		return combinationStrategy;
	}

	public boolean isStatic()
	{
		return isStatic;
	}
}
