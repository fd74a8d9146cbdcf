// Stand-in for Google Play services (not the real library): where the camera is to be sent.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    // the map draws nothing, so the zoom is not kept
    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
