// Stand-in for the Google Play services class com.google.android.gms.maps.GoogleMapOptions.
package com.google.android.gms.maps;

/**
 * Options for a new map fragment. The stand-in's map does not depend on them.
 */
public final class GoogleMapOptions {

    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycleInFragment) {
        return this;
    }
}
