// Stand-in for Google Play services (not the real library): the map's controls. Nothing is drawn,
// so no control shows.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
