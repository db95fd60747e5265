package com.raltatia.datacollection.bundles;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.CellInfo;
import com.raltatia.datacollection.measurements.checks.CellInfoProvider;
import com.raltatia.datacollection.measurements.checks.ServiceStateRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignalConversionTest {

    @Test
    public void asuGivesPercentAndBars() {
        assertEquals(0, SignalMath.toSignalPercent(0.5f));
        assertEquals(60, SignalMath.toSignalPercent(8f));
        assertEquals(100, SignalMath.toSignalPercent(32f));
        assertEquals(100, SignalMath.toSignalPercent(56f));
        assertEquals(0, SignalMath.toStrengthBars(-1f));
        assertEquals(0, SignalMath.toStrengthBars(1.9f));
        assertEquals(1, SignalMath.toStrengthBars(2f));
        assertEquals(5, SignalMath.toStrengthBars(15f));
        assertEquals(6, SignalMath.toStrengthBars(18f));
    }

    @Test
    public void neighbourCellDbmComesFromItsTechnology() {
        MeasurementCellInfo lte = new MeasurementCellInfo(new CellInfoProvider(CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(7).setCi(1234).setPci(99).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build()).build()));
        assertEquals(-100, lte.getSignalDbm());
        // (-100 + 113) / 2 = 6.5 ASU
        assertEquals(54, lte.getSignalStrengthPercent());
        assertEquals(3, lte.getStrengthBars());
        assertEquals(7, lte.getLac());
        assertEquals(99, lte.getPsc());
        assertEquals("LTE", lte.getNetworkType());

        // a WCDMA cell's dBm follows its ASU, -93 dBm is 10 ASU, not a full signal
        MeasurementCellInfo wcdma = new MeasurementCellInfo(new CellInfoProvider(CellInfoWcdmaBuilder.newBuilder()
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setLac(3).setCid(44).build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(-93).build()).build()));
        assertEquals(-93, wcdma.getSignalDbm());
        assertEquals(66, wcdma.getSignalStrengthPercent());
        assertEquals(4, wcdma.getStrengthBars());
        assertEquals(-1, wcdma.getPsc());
    }

    @Test
    public void unknownSignalGivesNoPercentAndNoBars() {
        // no cell source: the dBm getter falls back to -1
        MeasurementCellInfo unknown = new MeasurementCellInfo(null);
        assertEquals(-1, unknown.getSignalDbm());
        assertEquals(0, unknown.getSignalStrengthPercent());
        assertEquals(0, unknown.getStrengthBars());

        // a snapshot in service that has no network info
        Context context = AppContext.context = RuntimeEnvironment.getApplication();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        ServiceStateRecorder.record(inService, telephonyManager);
        NetworkStateReader reader = new NetworkStateReader(new CellInfo(telephonyManager, context));
        reader.networkInfo = null;
        Bundle bundle = new NetworkInfoBundle(reader).getBundle();
        assertEquals(0, bundle.getInt("signal_dbm", -1));
        assertEquals(0, bundle.getInt("signal_strength_percent", -1));
        assertEquals(0, bundle.getInt("strength_bars", -1));
        assertEquals("", bundle.getString("network_type_detailed"));
    }
}
