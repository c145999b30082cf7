/*
 * Abstract base whose one duty is writing a debug dump under a prefix.
 */
package loaders;

import java.io.PrintWriter;

/**
 * The part of androidx LoaderManager that LoaderManagerImpl implements here.
 */
public abstract class BaseLoaderManager {
    public abstract void dump(String prefix, PrintWriter writer);
}
