package zenmefen.runtime.cache;

import zenmefen.options.Options;
import zenmefen.util.logging.ErrorOutputLogger;
import zenmefen.util.logging.Logger;
import zenmefen.util.logging.OutputLogger;

/**
 * Transforms classes inside the target VM as its patched ClassLoader defines them, for the
 * connectors that the target's own registry knows. The patched code loads this class by name and
 * looks its method up among the declared ones.
 */
public class TheHotSwapInVM extends HotSwapInVM {

    /**
     * Set while this thread transforms, so the classes that the transforming itself defines are
     * defined as they are.
     */
    private static ThreadLocal busy = new ThreadLocal();

    static {
        // The target VM logs as HotSwap.main chose for the first VM.
        Logger.setInstance(Options.showDebugOutput() ? (Logger) new OutputLogger(" (VM2)") : new ErrorOutputLogger());
    }

    /**
     * Returns the bytes to define: the transformed class, or the given bytes when no connector
     * targets it or transforming fails. It never throws, since it runs inside defineClass.
     */
    public byte[] transformLoadedClassInsideVM(String classname, byte[] code) {
        if (busy.get() != null) {
            return code;
        }
        busy.set(Boolean.TRUE);
        try {
            byte[] res = HotSwap.transformForConnectors(classname);
            return res == null ? code : res;
        } catch (Throwable t) {
            Logger.getInstance().showError("Transforming class failed: " + classname);
            Logger.getInstance().showError(t);
            return code;
        } finally {
            busy.set(null);
        }
    }
}
