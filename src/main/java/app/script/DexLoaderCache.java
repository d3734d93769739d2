/*
 * Hands out a DexClassLoader per dex file, caching each behind a weak reference in a shared
 * concurrent map so unused loaders can be collected and rebuilt on demand. loadClass and
 * loadClassFrom get their loader from obtainLoader and wrap lookup failures in ExceptionWrapper.
 * With the current flag, the merged dex file is built first when it has no live loader.
 */
package app.script;

import com.pelvera.android.javascript.XOneJavascript;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import errors.ExceptionWrapper;

public abstract class DexLoaderCache
{
    public static final Map loaders = new ConcurrentHashMap();

    public static DexClassLoader obtainLoader(File jar, boolean current)
    {
        // The file must be made read-only before loading; if that fails, this throws instead of
        // loading.
        if (!jar.setReadOnly())
            throw new IllegalStateException("Cannot set file " + jar.getAbsolutePath() + " as read only");

        // Collecting first lets loaders no longer in use have their weak references cleared before
        // the lookup.
        System.gc();
        File currentFile = XOneJavascript.getMergedDexFile();
        // When the merged file already has a live loader, the given file is looked up, not the
        // merged one.
        if (current && !hasLoader(currentFile)) {
            // Current dex has no live loader yet
            if (XOneJavascript.mergeDexFiles() < 0) {
                return null;
            }
            jar = currentFile;
        }
        Reference dexClref = (WeakReference)loaders.get(jar);
        if (dexClref != null)
        {
            final DexClassLoader dexCl = (DexClassLoader)dexClref.get();
            if (dexCl != null)
                return dexCl;

            else
                loaders.remove(jar);
        }

        // Optimized output goes to an "optimized" folder beside the dex file and is shared by
        // every dex file in that folder.
        final File optimizedDir = new File(jar.getParentFile(), "optimized");
        if (!optimizedDir.exists() && !optimizedDir.mkdirs())
            throw ExceptionWrapper.wrap(new IOException("Cannot create optimized directory for class cache"));

        final DexClassLoader dexCl = new DexClassLoader(jar.getAbsolutePath(), optimizedDir.getAbsolutePath(), null, DexLoaderCache.class.getClassLoader());
        loaders.put(jar, new WeakReference(dexCl));
        return dexCl;
    }

    public static boolean hasLoader(File jar)
    {
        System.gc();
        Reference dexClref = (WeakReference)loaders.get(jar);
        if (dexClref == null)
            return false;

        final DexClassLoader dexCl = (DexClassLoader)dexClref.get();
        if (dexCl != null) {
            return true;
        }
        return false;
    }

    public static Class loadClass(File jar, String name)
    {
        return loadClassFrom(jar, name, true);
    }
    public static Class loadClassFrom(File jar, String name, boolean currentDex)
    {
        final ClassLoader dexCl = obtainLoader(jar, currentDex);
        if (dexCl == null)
            throw ExceptionWrapper.wrap(new ClassNotFoundException("Cannot obtain DEX ClassLoader"));

        try
        {
            return dexCl.loadClass(name);
        }
        catch (ClassNotFoundException ex)
        {
            throw ExceptionWrapper.wrap(ex);
        }
    }
}
