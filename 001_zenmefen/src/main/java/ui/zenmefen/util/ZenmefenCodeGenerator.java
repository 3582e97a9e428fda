/*
 * Builds Zenmefen source text by concatenating fixed keyword and punctuation strings; the class
 * keeps no state beyond these constants. createAspect combines the package, behavior-method, hook
 * and class builders for an Aspect. createConnector(Connector) joins instances, behavior lines and
 * an optional combination strategy into either a traversal or a plain connector.
 * createCombinationStrategy emits a Java class skeleton, and the remaining helpers produce
 * fragments such as hook instances, contexts and method labels.
 */
package ui.zenmefen.util;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

public class ZenmefenCodeGenerator
{
	private static String HOOK   = "hook ";
	private static String CLASS  = "class ";
	private static String CONN   = "connector ";
	private static String TCONN  = "traversalconnector ";	
	private static String NEW    = "new ";
	private static String PKG    = "package ";
	private static String STATIC = "static ";
	private static String METHOD = "method";
	private static String EXEC   = "execute";
	private static String IMPORT = "import ";

	
	/**
	 * Indices into bMethods, passed as the type argument of createBehaviorMethod and
	 * createInvocation.
	 */
	public static int BEFORE = 0;
	public static int REPLACE = 1;
	public static int AFTER = 2;
	
	private static String[] bMethods = {"before()", "replace()", "after()"};
	
	private static String SC = ";";
	/**
	 * Generated text uses the host platform's line separator.
	 */
	private static String NL = System.getProperty("line.separator");
	private static String TAB = "	";
	private static String LB = " {";
	private static String RB = "}";
	private static String SP = " ";
	private static String IS = "=";
	private static String DOT = ".";
	private static String LC = "(";
	private static String RC = ")";
	private static String COM = ",";
	private static String ASS = "=";
	private static String VAR = "*";
	private static String SEP = "-";
	private static String VIS = "visiting";
	/**
	 * Default argument pattern that createHookInstance and createDefaultHook use when no context
	 * is given.
	 */
	private static String ARG = "* *.*(*)";     
	private static String CON_ARG = "method(..args)";
	private static String CON_BODY = "execute(method)";
	
	private static String RET = "return proceed()";

	public static String createPackage(String pkg)
	{
		String result = "";
		
		// Example: "a.b" yields "package a.b;" followed by two line separators.
		result += PKG + pkg + SC + NL + NL;
		return result;
	}
	
	public static String createImport(String theimport)
	{
		String result = "";
		
		result += IMPORT + theimport + SC + NL;
		return result;
	}

	/**
	 * type must be BEFORE, REPLACE or AFTER; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String createBehaviorMethod(int type)
	{
		String result = "";
		
		// For REPLACE the body is "return proceed();" at three tabs; BEFORE and AFTER get an empty
		// body at two-tab indent.
		if (type == REPLACE)
		{
			// replace functions need to call proceed()
			result += TAB + TAB + bMethods[type] + LB + NL + TAB + TAB + TAB + RET + SC + NL + TAB + TAB + RB + NL + NL;
		} else
		{
			result += TAB + TAB + bMethods[type] + LB + NL + TAB + TAB + RB + NL + NL;
		}
		
		
		return result;
	}

	public static String createHookConstructor(String name)
	{
		String result = "";
		// Example: "H" yields "H(method(..args)) {", then "execute(method);", then "}", each on
		// its own line.
		result += TAB + TAB + name + LC + CON_ARG + RC + LB + NL + TAB + TAB + TAB + CON_BODY + SC + NL + TAB + TAB + RB + NL + NL;
		return result;
	}

	public static String createHook(String hookName, String content)
	{
		String result = "";
		
		// A hook is its header, then the generated constructor, then the caller's content, then a
		// closing brace.
		result += TAB + HOOK + hookName + LB + NL + NL;

		result += createHookConstructor(hookName);
		result += content;		
		result += TAB + RB + NL + NL;
		
		return result;
	}

	public static String createClass(String className, String content)
	{
		String result = "";
		
		result = CLASS + className + LB + NL + NL;
		result += content;
		result += RB + NL + NL;
		
		return result;
	}

	public static String createHookInstance(String name, String instance)
	{
		String result = "";
		
		// Example: ("H", "h") yields a tab, then "H h = new H(* *.*(*));", then a blank line.
		result = TAB + name + SP + instance + SP + IS + SP + NEW + name + LC + ARG + RC + SC + NL + NL;
	
		return result;
	}

	public static String createInvocation(String instance, int type)
	{
		String result = "";
		
		// Example: ("h", AFTER) yields a tab, then "h.after();", with no line separator.
		result = TAB + instance + DOT + bMethods[type] + SC;
		
		return result;
	}

	public static String createConnector(String name, String content, boolean isStatic)
	{
		String result = "";

		if (isStatic)
			result += STATIC;
			
		result += CONN + name + LB + NL + NL;
		result += content + NL + NL;
		result += RB + NL + NL;
	
		return result;
	}

	public static String createTraversalConnector(String name, String traversal, String content, String packagename)
	{
		String result = "";

		// This variant writes its own package line and never adds the static modifier.
		result	+= "package " + packagename + ";" + NL + NL;
		result += TCONN + name + LC + traversal + RC + LB + NL + NL;
		result += content + RB + NL + NL;
	
		return result;
	}
	
	/**
	 * Returns the code as given; createAspect and createConnector pass their output through here.
	 */
	public static String formatCode(String code)
	{
		return code;
	}

	// globalhooks	
	public static String createDefaultHook(String name, String var)
	{
	    String result = "";
	    
	    // Returns a bare expression with no tab, semicolon or line separator.
	    result += name + SP + var + SP + ASS + SP + NEW + SP + name + LC + ARG + RC;
	    
	    return result;
	}

	public static String createReturnTypeContext(String returnType)
	{
	    String result = "";
	    
	    // Example: "int" yields "int *.*(*)".
	    result = returnType + SP + VAR + DOT + VAR + LC + VAR + RC;
	    
	    return result;
	}

	public static String createObjectContext(String object)
	{
	    String result = "";
	    
	    // Example: "Foo" yields "* Foo.*(*)".
	    result = VAR + SP + object + DOT + VAR + LC + VAR + RC;
	    
	    return result;
	}

	public static String createVisitingContext(String object)
	{
	    String result = "";
	    
	    result = VIS + SP + object;
	    
	    return result;
	}

	public static String createObjectContext(String object, String returnType)
	{
	    String result = "";

	    result = returnType + SP + object + DOT + VAR + LC + VAR + RC;

	    return result;
	}

	/**
	 * Three cases. An empty context uses ARG, a single entry is used as is, and two or more are
	 * comma-joined inside braces. For example, ["x","y"] gives "new H({ x,y });". Entries must be
	 * Strings, and unlike the two-argument overload no line separator is added.
	 */
	public static String createHookInstance(String name, String instance, Vector context)
	{
		String result = "";
		
		result = TAB + name + SP + instance + SP + IS + SP + NEW + name + LC;
		
		if (context.isEmpty())	
			result += ARG;
			
		if (context.size()==1)
		{
			result += (String) context.get(0);
		}
		
		if (context.size()>1)
		{
			String argms = "";
			// add braces
			Iterator it = context.iterator();
			while (it.hasNext())
			{
				String arg = (String)it.next();			
				argms += arg + COM;
			}
			
			// cut the last (superfluous) comma
			argms = argms.substring(0, argms.length()-1);		

			result += LB + SP + argms + SP + RB;		
		}
		
		result += RC + SC;
		
		return result;
	}

	public static String createMethod(Method method)
	{
		String result = "";
		
		// Example: int foo(String, int) declared in a.B yields "int
		// a.B.foo(java.lang.String,int)", using Class.getName names.
		String returnType = method.getReturnType().getName();
		String name = method.getName();
		String declaringClass = method.getDeclaringClass().getName();
		Class[] args = method.getParameterTypes();
		
		result += returnType + SP + declaringClass + DOT + name + LC;
		
		if (args.length != 0)	
		{
			// All parameters but the last are followed by a comma, so the list never ends with
			// one.
			for (int i=0; i<args.length-1; i++)
				result += args[i].getName() + COM;
				
			result += args[args.length-1].getName();
		}

		result += RC;
	
		return result;
	}
	
	/**
	 * Example: "java.lang.String" gives "String"; a name with no dot gives lastIndexOf -1 + 1 = 0,
	 * so the whole name is kept.
	 */
	private static String getSimpleName(String className)
	{
		// cut off everything before the last '.'
		
		// NOTE: this is wrong! It does not work with arrays
		int idx = className.lastIndexOf(".") + 1;
		return className.substring(idx, className.length());
	}


	/**
	 * Example: void foo(String, int) in a.B yields "void  foo( String int )  - B", a display label
	 * rather than compilable code.
	 */
	public static String createMethodDeclaration(Method method)
	{
		String result = "";
		
		result += getSimpleName(method.getReturnType().getName()) + SP + SP;
		result += method.getName();
		result += LC + SP;
		
		Class[] parTypes = method.getParameterTypes();
		for (int i=0; i<parTypes.length; i++)
			result += getSimpleName(parTypes[i].getName()) + SP;
		result += RC + SP + SP + SEP + SP + getSimpleName(method.getDeclaringClass().getName());
	
		return result;
	}
	
	/**
	 * Behavior methods are added in the order before, replace, after. The package comes from
	 * getParent(), and the class named getName() wraps the hook named getHook().
	 */
	public static String createAspect(Aspect aspect)
	{
		String result = "";
		
		result += createPackage(aspect.getParent());
		
		String content = "";
		
		if (aspect.isBefore())
			content += createBehaviorMethod(BEFORE);

		if (aspect.isReplace())
			content += createBehaviorMethod(REPLACE);

		if (aspect.isAfter())
			content += createBehaviorMethod(AFTER);

		result += createClass(aspect.getName(), createHook(aspect.getHook(), content));
		
		return formatCode(result);
	}
	
	
	
	public static String createConnector(Connector conn)	
	{
		String content = "";
		
		// Each instance goes on its own line, then a blank line, then each behavior entry (these
		// must be Strings), then a blank line.
		String[] instances = conn.getInstances();
		for (int i=0; i<instances.length; i++)
			content += instances[i] + NL;
			
		content += NL;

		Object[] behavior = conn.getBehavior();
		for (int j=0; j<behavior.length; j++)
			content += (String)behavior[j] + NL;
			
		content += NL;
		
		if (conn.getCombinationStrategy() != null)
			content += TAB + conn.getCombinationStrategy();
		
		String result = "";
		
		// A non-null traversal selects createTraversalConnector, which writes the package from
		// getParent() and ignores isStatic. A plain connector gets no package line.
		if (conn.getTraversal() != null)
		{
			// can not be static
			result = createTraversalConnector(conn.getName(), conn.getTraversal(), content, conn.getParent());
		}
		else
		{
			result = createConnector(conn.getName(), content, conn.isStatic());
		}
			
		return formatCode(result);
	}
	
	
	/**
	 * Example: numberOfHooks 2 gives fields hook0 and hook1, a constructor taking (Object
	 * inputHook0, Object inputHook1) that assigns each field, and a validateCombinations stub
	 * returning its list. With 0 there are no fields and the constructor takes no arguments.
	 */
	public static String createCombinationStrategy(String thepackage, String name, int numberOfHooks)
	{
		String content = createPackage(thepackage);
		content += createImport("zenmefen.runtime.connector.CombinationStrategy");
		content += createImport("zenmefen.runtime.connector.HookList");		
		content += NL;

		content += "public " + CLASS + name + " implements CombinationStrategy" + LB + NL + NL;
		
		for (int i=0; i<numberOfHooks; i++)
		{
			content += TAB + "Object hook" + i + SC + NL;
		}
		
		content += NL;

		content += TAB + "public " + name + LC;
		for (int i=0; i<numberOfHooks; i++)
		{
			content = content + "Object inputHook" + i;
			
			// The comma and space go only between parameters, never after the last.
			if (i < numberOfHooks-1)
				content = content + COM + " "; 
		}
		
		content += RC + LB + NL;

		for (int i=0; i<numberOfHooks; i++)
		{
			content += TAB + TAB + "hook" + i + " " + IS + " " + "inputHook" + i + SC + NL;
		}
		
		content = content + TAB + RB + NL + NL;
		
		content = content + TAB + "public HookList validateCombinations(HookList list) {" + NL;
		content = content + TAB + TAB + "// TODO Implement concrete Combination Strategy" + NL;
		content = content + TAB + TAB + "return list;" + NL;
		
		content = content + TAB + RB + NL + NL;
		
		content = content + RB;
		
		return content;
	}
}
