package zenmefen.runtime.cache;

/**
 * The part of HotSwap that works inside the target VM. HotSwap creates one once it has patched
 * the target's ClassLoader; the patched code loads the subclass TheHotSwapInVM by name.
 */
public class HotSwapInVM {
}
