/*
 * Collects the methods declared by the given types and shows them in a two-pane selector so that
 * one can be picked. open() loads each type's class through a shared ProjectClassLoader, after
 * extending it with that type's Java project, and keeps the methods that ZenmefenMethodFilter
 * accepts. Only then does it hand the list to the superclass dialog. TypeFilterMatcher tests
 * Method elements against a typed pattern by name, and StringComparator orders list labels.
 * computeResult turns the lower-pane selection into the dialog result.
 */
package ui.zenmefen.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.internal.corext.util.Strings;
import org.eclipse.jdt.internal.ui.util.StringMatcher;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredList;
import org.eclipse.ui.dialogs.FilteredList.FilterMatcher;
import org.eclipse.ui.dialogs.TwoPaneElementSelector;

/*
 * Used to select a method from the methods declared by the given types.
 */
public class MethodSelectionDialog extends TwoPaneElementSelector
{

	private IRunnableContext fRunnableContext;
	private IJavaSearchScope fScope;
	private int fElementKinds;
	/**
	 * Types whose declared methods open() lists, in array order; this must be non-null by the time
	 * open() runs.
	 */
	private IType[] objects;

    /**
     * StringMatcher-based class to check if the string can be matched.
     */
    private static class TypeFilterMatcher implements FilterMatcher
    {
        /**
         * A trailing '<' ends the pattern: adjustPattern strips it, so no wildcard is added and
         * the name must match exactly.
         */
        private final static char END_SYMBOL= '<';
        private final static char ANY_STRING= '*';
        
        private StringMatcher fMatcher;
        private StringMatcher fQualifierMatcher;

        TypeFilterMatcher()
        {
        }
                
        public void setFilter(String pattern, boolean ignoreCase, boolean ignoreWildCards)
        {
            fQualifierMatcher= null;
                
            // match() dereferences fMatcher, so setFilter must run before any element is tested.
            fMatcher= new StringMatcher(adjustPattern(pattern), ignoreCase, ignoreWildCards);
        }
        
        /**
         * Any element that is not a Method is rejected; otherwise only the method's simple name is
         * matched, not its declaring class or parameters.
         */
        public boolean match(Object element)
        {
        	if (!(element instanceof Method))
        		return false;
        	
        	Method m = (Method) element;
        	
        	if (!fMatcher.match(m.getName()))
        		return false;
            
            if (fQualifierMatcher == null)
                return true;
            else
            	return true;
        }
        
        /**
         * Example: "get" becomes "get*", "get*" stays as is, and "get<" becomes "get"; an empty
         * pattern is returned unchanged.
         */
        private String adjustPattern(String pattern)
        {
            int length= pattern.length();
            if (length > 0){
                switch(pattern.charAt(length - 1)){
                    case ANY_STRING:
                        break;
                    case END_SYMBOL:
                        pattern= pattern.substring(0, length - 1);
                        break;
                    default:
                        pattern= pattern + ANY_STRING;
                        break;
                }
            }
            return pattern;
        }
    }
    
	/**
	 * Labels starting with an uppercase or non-letter character sort before lowercase ones, then
	 * case-insensitively, with case-sensitive order breaking ties. For example "Foo" comes before
	 * "bar", and "aB" comes before "ab" because 'B' (66) is less than 'b' (98). Both elements must
	 * be non-empty Strings.
	 */
	private static class StringComparator implements Comparator
	{
		StringComparator() {}

		public int compare(Object left, Object right)
		{
			String leftString= (String)left;
			String rightString= (String)right;

			if (Strings.isLowerCase(leftString.charAt(0))){
				if (!Strings.isLowerCase(rightString.charAt(0)))
					return 1;
			} else
			{
				if (Strings.isLowerCase(rightString.charAt(0)))
					return -1;
			}

			int result= leftString.compareToIgnoreCase(rightString);
			if (result == 0)
				result= leftString.compareTo(rightString);

			return result;
		}
	}

    private String title = "search error";
    private String message = "a search error has occured";
    private String sep = System.getProperty("file.separator");
    private String MethodErrortitle = "Error";
    private String MethodErrormessage = "No methods could be displayed";
    
    /**
     * One loader serves every open() call; it is extended with each type's project before that
     * type's class is requested.
     */
    private ProjectClassLoader cl; 
    
	public MethodSelectionDialog(Shell parent, IRunnableContext context, int elementKinds, IType[] objects)
	{
		super(parent, new MethodInfoLabelProvider(), new MethodInfoLabelProvider());
				
		// A null context fails here, at construction, rather than later when the dialog runs.
		Assert.isNotNull(context);
		
		fRunnableContext= context;
				
		this.objects = objects;
		
		setUpperListLabel("upperlabel");
		setLowerListLabel("lowerlabel");
		
		cl = new ProjectClassLoader();
	}
	
	protected FilteredList createFilteredList(Composite parent)
	{
		FilteredList list = super.createFilteredList(parent);
		// The comparator goes on fFilteredList once the superclass has created the list.
		fFilteredList.setComparator(new StringComparator());
		return list;		
	}    
		    
	/**
	 * Only declared methods that pass ZenmefenMethodFilter are listed, not inherited ones. A type
	 * whose class fails to load is reported on stderr and skipped.
	 */
	public int open()
	{
		ArrayList results = new ArrayList();
		for (int i=0; i<objects.length; i++)
		{
			IType type = objects[i];
			Class c = null;
			try
			{		
				IJavaProject jp = type.getJavaProject();		
				cl.extendClassLoader(jp);
		
				c = cl.getClass(type.getFullyQualifiedName());		
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			if (c != null)
			{
				Method[] methods = c.getDeclaredMethods();
				for (int j=0; j<methods.length; j++)
				{
					Method m = methods[j];
					if (ZenmefenMethodFilter.filter(m))
						results.add(m);
				}
			}
		}
		
		// With nothing to show, the dialog is never opened: an information box appears and CANCEL
		// is returned.
		if (results.isEmpty())
		{
			MessageDialog.openInformation(getShell(), MethodErrortitle, MethodErrormessage);
			return TwoPaneElementSelector.CANCEL;			
		}
		
		// Elements must be set before super.open() builds the panes.
		Method[] resultingMethods = (Method[])results.toArray(new Method[results.size()]);
		setElements(resultingMethods);

		return super.open();
	}
	
	/**
	 * The result holds at most the one method selected in the lower pane. If nothing is selected
	 * there, setResult is not called.
	 */
	protected void computeResult()
	{
		Method method= (Method) getLowerSelectedElement();
		if (method == null)
			return;
		
		List result= new ArrayList(1);
		result.add(method);		
		setResult(result);
	}


}
