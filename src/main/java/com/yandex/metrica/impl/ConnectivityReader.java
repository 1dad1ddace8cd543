/*
 * Wraps the system connectivity service's active network in a small value holding only its type
 * name. Callers use the static getActiveNetwork and never create the reader.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Reads the device's active network through a context's ConnectivityManager. */
public class ConnectivityReader {
    private ConnectivityReader() {
    }

    /** The active network, or null when there is none. */
    public static ActiveNetwork getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null result, rather than an empty ActiveNetwork, is how callers learn there is no
        // connection.
        return activeNetwork != null ? new ActiveNetwork(activeNetwork.getTypeName()) : null;
    }

    public static class ActiveNetwork {
        /** The network's type name, such as MOBILE or WIFI. */
        public final String typeName;

        ActiveNetwork(String typeName) {
            this.typeName = typeName;
        }
    }
}
