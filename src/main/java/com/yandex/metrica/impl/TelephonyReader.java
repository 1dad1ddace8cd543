/*
 * Takes a one-shot snapshot of cellular state from the telephony service. from binds a context,
 * and read queries the operator code and name, the GSM cell location and the first signal
 * strength, then packs them into an immutable TelephonyInfo. Null in any field stands for a value
 * the device did not report or reported as unknown. Nothing is cached, so every read queries the
 * service again.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.util.List;

/** Reads the device's telephony state through a context's TelephonyManager. */
public class TelephonyReader {
    /**
     * Used only to look up the telephony service on each read, so the reader keeps no telephony
     * state of its own.
     */
    private final Context context;

    private TelephonyReader(Context context) {
        this.context = context;
    }

    public static TelephonyReader from(Context context) {
        return new TelephonyReader(context);
    }

    /** A snapshot of the telephony state at the moment of the call. */
    public TelephonyInfo read() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getNetworkOperator();
        Integer countryCode = null;
        Integer operatorId = null;
        // The operator string is split by position: the first three characters are the country
        // code and the rest the operator id. For example, "25001" gives 250 and 1, losing the
        // leading zero in parsing, and "250" gives 250 and null. Anything shorter than three
        // characters, including an empty string, leaves both null.
        if (operator != null && operator.length() >= 3) {
            countryCode = Integer.parseInt(operator.substring(0, 3));
            operatorId = operator.length() > 3 ? Integer.parseInt(operator.substring(3)) : null;
        }
        String operatorName = telephonyManager.getNetworkOperatorName();
        Integer locationAreaCode = null;
        Integer cellId = null;
        CellLocation cellLocation = telephonyManager.getCellLocation();
        // Only a GSM cell location yields an area code and cell id; a null location or any other
        // type leaves both null.
        if (cellLocation instanceof GsmCellLocation) {
            locationAreaCode = reported(((GsmCellLocation) cellLocation).getLac());
            cellId = reported(((GsmCellLocation) cellLocation).getCid());
        }
        Integer signalStrength = null;
        SignalStrength strength = telephonyManager.getSignalStrength();
        if (strength != null) {
            List<CellSignalStrength> strengths = strength.getCellSignalStrengths();
            // Only the first reported cell strength is used, and an empty list leaves the strength
            // null.
            if (!strengths.isEmpty()) {
                signalStrength = reported(strengths.get(0).getDbm());
            }
        }
        // An empty or null operator name is stored as null, so callers have only one "absent" case
        // to check.
        return new TelephonyInfo(signalStrength, countryCode, operatorId,
                TextUtils.isEmpty(operatorName) ? null : operatorName, locationAreaCode, cellId);
    }

    /** Null for the values that mean the device reports nothing. */
    private static Integer reported(int value) {
        // Both -1 and CellInfo.UNAVAILABLE mean unknown, so a GsmCellLocation whose lac is -1
        // yields a null area code.
        return value == -1 || value == CellInfo.UNAVAILABLE ? null : value;
    }

    public static class TelephonyInfo {
        private final Integer signalStrength;
        private final Integer countryCode;
        private final Integer operatorId;
        private final String operatorName;
        private final Integer locationAreaCode;
        private final Integer cellId;

        TelephonyInfo(Integer signalStrength, Integer countryCode, Integer operatorId, String operatorName,
                      Integer locationAreaCode, Integer cellId) {
            this.signalStrength = signalStrength;
            this.countryCode = countryCode;
            this.operatorId = operatorId;
            this.operatorName = operatorName;
            this.locationAreaCode = locationAreaCode;
            this.cellId = cellId;
        }

        /** Signal strength in dBm. */
        public Integer getSignalStrength() {
            return signalStrength;
        }

        /** Mobile country code. */
        public Integer getCountryCode() {
            return countryCode;
        }

        /** Mobile network code. */
        public Integer getOperatorId() {
            return operatorId;
        }

        public String getOperatorName() {
            return operatorName;
        }

        public Integer getLocationAreaCode() {
            return locationAreaCode;
        }

        public Integer getCellId() {
            return cellId;
        }
    }
}
