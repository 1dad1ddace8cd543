/*
 * Runs the whole read path under Robolectric. It loads sample values into the shadow connectivity
 * and telephony services, constructs a CellularNetworkInfo from the application context, and
 * prints each field. It asserts nothing, so it only shows the output for these inputs; the checks
 * live in CellularNetworkInfoTest.
 */
package com.yandex.metrica.impl.interact;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * The short example: Robolectric plays the host app and the device. It sets a sample device state,
 * then does what an app does: creates a CellularNetworkInfo and reads its fields.
 * Run it with: mvn -q test -Dtest=CellularNetworkInfoExample
 */
@RunWith(RobolectricTestRunner.class)
public class CellularNetworkInfoExample {
    @Test
    public void printCellularState() {
        Context context = RuntimeEnvironment.getApplication();
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name by reflection so that getTypeName reports MOBILE, which is what
        // networkType is expected to print.
        ReflectionHelpers.setField(network, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network);
        ShadowTelephonyManager telephony =
                shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // By the split the test asserts for "25001", this is expected to print country code 262
        // and operator id 1.
        telephony.setNetworkOperator("26201");
        telephony.setNetworkOperatorName("Sample Mobile");
        GsmCellLocation cell = new GsmCellLocation();
        // These are expected back as locationAreaCode 4012 and cellId 20731, just as the test
        // expects 7 and 12345 back.
        cell.setLacAndCid(4012, 20731);
        telephony.setCellLocation(cell);
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(-81).build()))
                .build());

        // The shadows are filled before this call, in the same order the tests use, because the
        // fields are then read with no further call.
        CellularNetworkInfo info = new CellularNetworkInfo(context);

        System.out.println("networkType: " + info.networkType);
        System.out.println("operatorName: " + info.operatorName);
        System.out.println("countryCode: " + info.countryCode);
        System.out.println("operatorId: " + info.operatorId);
        System.out.println("cellId: " + info.cellId);
        System.out.println("locationAreaCode: " + info.locationAreaCode);
        System.out.println("signalStrength: " + info.signalStrength);
    }
}
