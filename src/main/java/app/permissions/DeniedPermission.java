/*
 * Immutable pair of a permission name and a permanent-denial flag, as built by
 * findDeniedPermissions; the constructor rejects null or empty names.
 */
package app.permissions;

import android.text.TextUtils;

public final class DeniedPermission {
    public final String name;
    public final boolean deniedPermanently;
    public DeniedPermission(String name, boolean deniedPermanently){

        if (TextUtils.isEmpty(name)){
            throw new IllegalArgumentException("Empty permission name");
        }
        this.name = name;
        this.deniedPermanently = deniedPermanently;
    }

    public String getName() {
        return name;
    }

    public boolean isDeniedPermanently() {
        return deniedPermanently;
    }

    @Override
    public String toString(){
        return name + ", denied permanently = " + deniedPermanently;
    }
}
