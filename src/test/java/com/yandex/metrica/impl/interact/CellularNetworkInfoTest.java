/*
 * Checks CellularNetworkInfo against device states held in Robolectric shadows of the connectivity
 * and telephony services. There are three states: every value reported, nothing reported, and cell
 * and signal carrying unknown values. Each test fills the shadows first, then constructs the
 * object and checks its public fields. The application context is set up fresh for every test.
 */
package com.yandex.metrica.impl.interact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CellularNetworkInfoTest {
    private Context context;
    private ShadowTelephonyManager telephony;
    private ShadowConnectivityManager connectivity;

    /**
     * Runs before each test. The shadows wrap the same service instances the application context
     * hands out, so values set on them are what the code under test sees.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Test
    public void readsEveryReportedValue() {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name by reflection so that getTypeName returns MOBILE, which the first
        // assertion expects.
        ReflectionHelpers.setField(network, "mTypeName", "MOBILE");
        connectivity.setActiveNetworkInfo(network);
        telephony.setNetworkOperator("25001");
        telephony.setNetworkOperatorName("Operator");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7, 12345);
        telephony.setCellLocation(cell);
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build()))
                .build());

        CellularNetworkInfo info = new CellularNetworkInfo(context);

        assertEquals("MOBILE", info.networkType);
        assertEquals("Operator", info.operatorName);
        // "25001" splits into its first three digits, 250, and the rest, "01", which is expected
        // as 1 because parsing drops the leading zero.
        assertEquals(Integer.valueOf(250), info.countryCode);
        assertEquals(Integer.valueOf(1), info.operatorId);
        assertEquals(Integer.valueOf(7), info.locationAreaCode);
        assertEquals(Integer.valueOf(12345), info.cellId);
        assertEquals(Integer.valueOf(-75), info.signalStrength);
    }

    @Test
    public void nothingReportedGivesNulls() {
        // Clears every source: no active network, an empty operator code and name, no cell
        // location and no signal strength. Each must come back as null rather than an empty value.
        connectivity.setActiveNetworkInfo(null);
        telephony.setNetworkOperator("");
        telephony.setNetworkOperatorName("");
        telephony.setCellLocation(null);
        telephony.setSignalStrength(null);

        CellularNetworkInfo info = new CellularNetworkInfo(context);

        assertNull(info.networkType);
        assertNull(info.operatorName);
        assertNull(info.countryCode);
        assertNull(info.operatorId);
        assertNull(info.locationAreaCode);
        assertNull(info.cellId);
        assertNull(info.signalStrength);
    }

    @Test
    public void unknownCellAndSignalValuesGiveNulls() {
        // A fresh GsmCellLocation and a GSM strength built without values carry the unknown
        // markers, which must map to null. The other fields keep their defaults and are not
        // checked.
        telephony.setCellLocation(new GsmCellLocation());
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().build()))
                .build());

        CellularNetworkInfo info = new CellularNetworkInfo(context);

        assertNull(info.locationAreaCode);
        assertNull(info.cellId);
        assertNull(info.signalStrength);
    }
}
