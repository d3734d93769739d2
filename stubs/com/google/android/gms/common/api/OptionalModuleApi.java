// Stand-in for com.google.android.gms.common.api.OptionalModuleApi: marks an API served by an optional module.
package com.google.android.gms.common.api;

public interface OptionalModuleApi {
}
