package com.yandex.metrica.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Reads the device's active network through a context's ConnectivityManager. */
public class ae {
    private ae() {
    }

    /** The active network, or null when there is none. */
    public static a d(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null ? new a(activeNetwork.getTypeName()) : null;
    }

    public static class a {
        /** The network's type name, such as MOBILE or WIFI. */
        public final String b;

        a(String typeName) {
            this.b = typeName;
        }
    }
}
