/*
 * Takes a one-time snapshot of cellular and network state from a Context and turns it into a
 * key/value string. The constructor reads telephony data once through TelephonyReader and the
 * active network once through ConnectivityReader, and copies each value into a final field.
 * toString maps decrypted key strings to those values and joins only the non-empty pairs.
 */
package com.yandex.metrica.impl.interact;

import android.content.Context;
import android.text.TextUtils;

import com.yandex.metrica.impl.ConnectivityReader;
import com.yandex.metrica.impl.TelephonyReader;

import java.util.HashMap;
import java.util.Map;

public class CellularNetworkInfo {
    public final Integer signalStrength;
    public final Integer locationAreaCode;
    public final Integer cellId;
    public final Integer countryCode;
    public final Integer operatorId;
    public final String operatorName;
    public final String networkType;

    public CellularNetworkInfo(Context context) {
        TelephonyReader.TelephonyInfo telephonyInfo = TelephonyReader.from(context).read();
        final ConnectivityReader.ActiveNetwork networkInfo = ConnectivityReader.getActiveNetwork(context);
        // With no active network, networkType stays null, and toString then leaves it out.
        this.networkType = networkInfo != null ? networkInfo.typeName : null;
        this.operatorName = telephonyInfo.getOperatorName();
        this.operatorId = telephonyInfo.getOperatorId();
        this.countryCode = telephonyInfo.getCountryCode();
        this.cellId = telephonyInfo.getCellId();
        this.locationAreaCode = telephonyInfo.getLocationAreaCode();
        this.signalStrength = telephonyInfo.getSignalStrength();
    }

    @Override
    public String toString() {
        HashMap<String, String> params = new HashMap<>();
        params.put(StringDecryptor.decrypt(""),         this.networkType);
        params.put(StringDecryptor.decrypt(""),      this.operatorName);
        // Numeric fields are boxed, so a missing reading stays null instead of becoming a number;
        // a null maps to a null value here, and the join loop skips it.
        params.put(StringDecryptor.decrypt(""),      this.countryCode != null ? String.valueOf(this.countryCode) : null);
        params.put(StringDecryptor.decrypt(""),      this.operatorId != null ? String.valueOf(this.operatorId) : null);
        params.put(StringDecryptor.decrypt(""),        this.cellId != null ? String.valueOf(this.cellId) : null);
        params.put(StringDecryptor.decrypt(""), this.locationAreaCode != null ? String.valueOf(this.locationAreaCode) : null);
        params.put(StringDecryptor.decrypt(""), this.signalStrength != null ? String.valueOf(this.signalStrength) : null);
        StringBuilder builder = new StringBuilder();
        String delimiter = "";

        // HashMap gives no fixed iteration order, so pairs can come out in a different order from
        // the one they were put in.
        for (Map.Entry<String, String> item : params.entrySet()) {
            String value = item.getValue();
            if (!TextUtils.isEmpty(value)) {
                builder.append(delimiter);
                builder.append(item.getKey()).append(StringDecryptor.decrypt("")).append(value);
                // The delimiter is empty for the first appended pair and is set only after it, so
                // it falls between pairs and never before the first.
                delimiter = StringDecryptor.decrypt("");
            }
        }
        return builder.toString();
    }
}
