// Stand-in for Google Maps' BitmapDescriptor (play-services-maps): the image of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
