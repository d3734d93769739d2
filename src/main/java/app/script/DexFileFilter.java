/*
 * Accepts only files directly in one fixed directory whose names start with "js_", the ScriptHash
 * cache-name prefix, and end with ".dex".
 */
package app.script;

import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;

public class DexFileFilter implements FilenameFilter
{
    public final File dir;

    public DexFileFilter(File dir)
    {
        this.dir = dir;
    }

    @Override
    public boolean accept(File dir, String name)
    {
        // File.equals compares paths as written.
        if (!this.dir.equals(dir)) {
            return false;
        }
        if (TextUtils.isEmpty(name))
            return false;

        if (!name.startsWith("js_"))
            return false;

        return name.endsWith(".dex");
    }
}
