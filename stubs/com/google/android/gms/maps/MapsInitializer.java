// Stand-in for Google Maps' MapsInitializer (play-services-maps): there is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns 0, the real one's "success" code. */
    public static int initialize(Context context) {
        return 0;
    }
}
