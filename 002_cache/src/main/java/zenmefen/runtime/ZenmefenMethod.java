package zenmefen.runtime;

/**
 * A trapped method: its signature, the arguments and object of the current call, and the callback
 * that runs its original body.
 */
public class ZenmefenMethod {

    private String signature;
    private Object[] arguments;
    private String name;
    private String className;
    private int id;
    private ZenmeFenBeanCallback callback;
    private int modifiers;
    private Object calledObject = null;

    public ZenmefenMethod(String signature, String unused, Object[] arguments, String name, String className,
                          int id, ZenmeFenBeanCallback callback, int modifiers) {
        this.signature = signature;
        this.arguments = arguments;
        this.name = name;
        this.className = className;
        this.id = id;
        this.callback = callback;
        this.modifiers = modifiers;
    }

    /**
     * A copy that keeps the arguments and object of the current call, so that a nested call of the
     * same method does not change them.
     */
    public ZenmefenMethod(ZenmefenMethod method) {
        this(method.signature, "", method.arguments, method.name, method.className, method.id, method.callback,
             method.modifiers);
        this.calledObject = method.calledObject;
    }

    public String getSignature() {
        return signature;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public int getModifiers() {
        return modifiers;
    }

    public Object[] getArgumentsArray() {
        return arguments;
    }

    public void setArgumentsArray(Object[] arguments) {
        this.arguments = arguments;
    }

    public Object getCalledObject() {
        return calledObject;
    }

    public void setCalledObject(Object calledObject) {
        this.calledObject = calledObject;
    }

    /**
     * Runs the original body of the method on the called object with the current arguments.
     */
    public Object invokeOriginal() throws Exception {
        return callback.dispatch(id, calledObject, arguments);
    }

    public String toString() {
        return signature;
    }
}
