package zenmefen.runtime;

/**
 * Implemented by the callback class the bean transformer generates for a trapped class: runs the
 * original body of the method with the given id on the object, with the boxed arguments.
 */
public interface ZenmeFenBeanCallback {

    public Object dispatch(int i, Object objectA, Object[] v) throws Exception;
}
