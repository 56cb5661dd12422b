package io.selvedex.sdk.component;

/**
 * A part made on first use and kept.
 */
public class Lazy<T> {
    /**
     * It may throw InitException, but Lazy.get hands its callers only ComponentException.
     */
    public interface Maker<T> {
        T make() throws SdkComponents.InitException;
    }

    private final Maker<T> maker;
    private T value;

    public Lazy(Maker<T> maker) {
        this.maker = maker;
    }

    /**
     * Synchronized, so threads asking at once share one value made once. A maker that returns null
     * is run again on the next call, and nothing is kept when it throws.
     */
    public synchronized T get() throws SdkComponents.ComponentException {
        if (value == null) {
            try {
                value = maker.make();
            } catch (SdkComponents.ComponentException e) {
                throw e;
            } catch (SdkComponents.InitException e) {
                throw new SdkComponents.ComponentException(e.getMessage());
            }
        }
        return value;
    }
}
