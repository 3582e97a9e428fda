package ui.zenmefen.resourcevisitors;

import zenmefen.util.RegexpMatcher;

import java.util.Vector;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.internal.core.JavaProject;

/**
 * Collects the methods of the project's Java sources whose signature matches a cutpoint pattern,
 * e.g. "* p.C.*(*)".
 */
public class JoinpointVisitor implements IResourceVisitor {

	private String pattern = null;
	private IJavaProject project = null;
	private Vector results = new Vector();

	public JoinpointVisitor(String pattern){
		this.pattern = pattern;
	}

	public void init(JavaProject jp){
		project = JavaCore.create(jp.getProject());
	}

	public boolean visit(IResource resource) throws CoreException {
		IMethod[] methods = getMethods(project, resource);
		for (int i = 0; i < methods.length; i++){
			if (RegexpMatcher.matches(pattern, getSignature(methods[i]))) results.add(methods[i]);
		}
		return true;
	}

	/**
	 * The matching methods (IMethod elements), in the order visited.
	 */
	public Vector getResults(){
		return results;
	}

	/**
	 * The methods, constructors left out, of all types in the resource when it is a Java source
	 * file on the project's class path; none for any other resource.
	 */
	static IMethod[] getMethods(IJavaProject project, IResource resource) throws JavaModelException {
		Vector methods = new Vector();
		IJavaElement element = JavaCore.create(resource);
		if (element instanceof ICompilationUnit && project.isOnClasspath(element)){
			IType[] types = ((ICompilationUnit)element).getAllTypes();
			for (int i = 0; i < types.length; i++){
				IMethod[] typemethods = types[i].getMethods();
				for (int j = 0; j < typemethods.length; j++){
					if (!typemethods[j].isConstructor()) methods.add(typemethods[j]);
				}
			}
		}
		return (IMethod[])methods.toArray(new IMethod[methods.size()]);
	}

	/**
	 * The signature in the runtime's form, e.g. "void p.C.m(int, java.lang.String)", with nested
	 * classes named like "p.C$D".
	 */
	static String getSignature(IMethod method) throws JavaModelException {
		IType type = method.getDeclaringType();
		String result = getTypeName(type, method.getReturnType()) + " " + type.getFullyQualifiedName('$') + "." + method.getElementName() + "(";
		String[] parameters = method.getParameterTypes();
		for (int i = 0; i < parameters.length; i++){
			if (i > 0) result += ", ";
			result += getTypeName(type, parameters[i]);
		}
		return result + ")";
	}

	/**
	 * Resolves a type signature as written in the source of the given type, e.g. "QString;" to
	 * "java.lang.String" and "[QList<QString;>;" to "java.util.List[]".
	 */
	private static String getTypeName(IType type, String signature) throws JavaModelException {
		String erasure = Signature.getTypeErasure(signature);
		String element = Signature.getElementType(erasure);
		String result = Signature.toString(element);
		if (Signature.getTypeSignatureKind(element) != Signature.BASE_TYPE_SIGNATURE){
			String[][] resolved = type.resolveType(result);
			if (resolved != null) result = (resolved[0][0].length() == 0 ? "" : resolved[0][0] + ".") + resolved[0][1].replace('.', '$');
		}
		for (int i = 0; i < Signature.getArrayCount(erasure); i++){
			result += "[]";
		}
		return result;
	}
}
