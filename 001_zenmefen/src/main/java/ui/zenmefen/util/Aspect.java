package ui.zenmefen.util;

/**
 * What the New Aspect wizard asks for: package, aspect class, hook and its behaviour methods.
 */
public class Aspect
{
	private String parent;
	private String name;
	private String hook;
	private boolean before, replace, after;

	public Aspect(String parent, String name, String hook, boolean before, boolean replace, boolean after)
	{
		this.parent = parent;
		this.name = name;
		this.hook = hook;
		this.before = before;
		this.replace = replace;
		this.after = after;
	}

	public String getParent()
	{
		return parent;
	}

	public String getName()
	{
		return name;
	}

	public String getHook()
	{
		return hook;
	}

	public boolean isBefore()
	{
		return before;
	}

	public boolean isReplace()
	{
		return replace;
	}

	public boolean isAfter()
	{
		return after;
	}
}
