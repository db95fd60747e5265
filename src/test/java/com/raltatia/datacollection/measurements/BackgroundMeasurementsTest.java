package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.bundles.NetworkInfoBundle;
import com.raltatia.datacollection.bundles.NetworkStateReader;
import com.raltatia.datacollection.execution.RunMeasurementRunnable;
import com.raltatia.datacollection.helpers.SubscriptionHelper;
import com.raltatia.datacollection.measurements.accounting.AccountingFields;
import com.raltatia.datacollection.measurements.tables.MeasurementDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackgroundMeasurementsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContext.context = app;
        SubscriptionHelper.clearPhoneManagers();
        ReflectionHelpers.setStaticField(MeasurementDatabase.class, "instance", null);
    }

    /**
     * Runs the measurement the way a routine does, on a worker thread until it ends; the run takes
     * its record after the update interval, on the clock Robolectric keeps.
     */
    private static void runAsRoutine(StoredMeasurement measurement, String routine) throws InterruptedException {
        Thread worker = new Thread(new RunMeasurementRunnable(new MeasurementContext(routine, measurement.getState(), measurement, false)));
        worker.start();
        for (int i = 0; i < 100 && worker.isAlive(); i++) {
            ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
            worker.join(100);
        }
        assertFalse(worker.isAlive());
    }

    private static Cursor onlyRow(StoredMeasurement measurement) {
        Cursor cursor = measurement.query();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void cellRunStoresTheSignalAndServiceStateOfTheTelephonyManager() throws Exception {
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager shadow = shadowOf(telephonyManager);
        shadow.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadow.setNetworkOperatorName("Carrier");

        CellMeasurement measurement = new CellMeasurement();
        measurement.attachTelephony(new MeasurementContext("cells", measurement.getState(), measurement, false), null);
        // the monitors record what the phone reports while the measurement watches
        ServiceState serviceState = new ServiceState();
        serviceState.setState(ServiceState.STATE_IN_SERVICE);
        shadow.setServiceState(serviceState);
        CellSignalStrengthLte lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build();
        shadow.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(lte)).build());
        measurement.getRecord();

        Cursor row = onlyRow(measurement);
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, row.getInt(row.getColumnIndex("NETWORK_TYPE_INT")));
        assertEquals("Carrier", row.getString(row.getColumnIndex("NETWORK_NAME")));
        assertEquals(-100, row.getInt(row.getColumnIndex("LTE_RSRP")));
        assertEquals(String.valueOf(ServiceState.STATE_IN_SERVICE), row.getString(row.getColumnIndex("SS_STATE")));

        // the snapshot as the UI service hands it on
        Bundle bundle = new NetworkInfoBundle(new NetworkStateReader((CellInfo) measurement.getCellStates().get(telephonyManager))).getBundle();
        assertEquals(-100, bundle.getInt("signal_dbm"));
        // (40 / 140) * 31 + 1 = 9.86 ASU
        assertEquals(66, bundle.getInt("signal_strength_percent"));
        assertEquals("FOUR_G", bundle.getString("network_generation"));
        assertEquals("FOUR_G", bundle.getString("strength_type"));
        assertEquals("Carrier", bundle.getString("network_name"));
    }

    private TelephonyManager managerOf(int subscriptionId) {
        return ReflectionHelpers.callConstructor(TelephonyManager.class, ClassParameter.from(Context.class, app),
                ClassParameter.from(int.class, subscriptionId));
    }

    @Test
    public void bothSimsAreWatchedThoughTheirSubscriberIdsNeedAPrivilege() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyManager second = managerOf(2);
        shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(1, managerOf(1));
        shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(2, second);
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo());
        // as on recent platform versions, subscriber ids are refused to the app
        shadowOf(telephonyManager).setReadPhoneStatePermission(false);

        assertEquals(Arrays.asList(telephonyManager, second), SubscriptionHelper.getPhoneManagers());
    }

    @Test
    public void networkIdOfTheDataSimKeepsTheLeadingZeroOfItsNetworkCode() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SubscriptionManager subscriptionManager = (SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        shadowOf(subscriptionManager).setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(1).setMcc("234").setMnc("05").buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);

        assertEquals("23405", new AccountingFields().getValue(AccountingFields.AccountingField.TOS_SB_NETWORK_ID));
    }

    @Test
    public void sessionKeepsItsColumnsFromStartToEnd() {
        SessionMeasurement session = new SessionMeasurement();
        session.attach(new MeasurementContext("screen_session", session.getState(), session, false));
        session.finish();

        Cursor row = onlyRow(session);
        assertEquals("screen_session", row.getString(row.getColumnIndex("SESSION_START")));
        assertEquals("screen_session", row.getString(row.getColumnIndex("SESSION_END")));
        long start = row.getLong(row.getColumnIndex("TIME_START"));
        assertTrue(start > 0 && start <= row.getLong(row.getColumnIndex("TIME_END")));
        // the readers of the session table find its time under the START suffix
        assertTrue(session.getDatabaseProvider() instanceof com.raltatia.datacollection.measurements.contracts.IntervalContract);

        // a session that never started stores nothing when it is ended
        session.finish();
        assertEquals(1, session.query().getCount());
    }

    @Test
    public void wifiRunStoresTheConnection() throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("01:02:03:04:05:06");
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(wifiManager).setConnectionInfo(info);
        ScanResult other = new ScanResult();
        other.BSSID = "0a:0b:0c:0d:0e:0f";
        other.capabilities = "[ESS]";
        ScanResult own = new ScanResult();
        own.BSSID = "01:02:03:04:05:06";
        own.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifiManager).setScanResults(Arrays.asList(other, own));

        WifiMeasurement measurement = new WifiMeasurement();
        runAsRoutine(measurement, "wifi");

        Cursor row = onlyRow(measurement);
        assertEquals("home", row.getString(row.getColumnIndex("WF_SSID")));
        assertEquals("01:02:03:04:05:06", row.getString(row.getColumnIndex("WF_BSSID")));
        // WifiInfo's int address holds the first octet in the lowest byte
        assertEquals(20 << 24 | 1 << 16 | 168 << 8 | 192, row.getInt(row.getColumnIndex("WF_IP")));
        assertEquals("[WPA2-PSK-CCMP][ESS]", row.getString(row.getColumnIndex("WF_CAPABILITIES")));
        assertTrue(row.getLong(row.getColumnIndex("TIME")) > 0);
    }
}
