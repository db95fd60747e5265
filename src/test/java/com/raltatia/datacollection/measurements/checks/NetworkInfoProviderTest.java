/*
 * Feeds NetworkInfoProvider a shadowed telephony manager on LTE with a set operator, names and
 * roaming, and checks the values it fills in. The registered cell in the cell info list, not the
 * first one, supplies the LTE cell columns, and with no cells at all the cell columns stay empty
 * and CI_POPULATED is false.
 */
package com.raltatia.datacollection.measurements.checks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.checks.NetworkInfoProvider.RoamingField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkInfoProviderTest {

    private TelephonyManager telephonyManager;
    private ShadowTelephonyManager shadow;

    @Before
    public void setUp() {
        // Both permissions are granted so reading the phone state and the cell list is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        telephonyManager = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadow = shadowOf(telephonyManager);
        shadow.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // The operator code is passed through unchanged as NETWORK_ID.
        shadow.setNetworkOperator("310260");
        shadow.setNetworkOperatorName("Carrier");
        shadow.setSimOperatorName("Home Carrier");
        shadow.setIsNetworkRoaming(true);
    }

    @Test
    public void fillsTheNetworkAndTheRegisteredCell() {
        // The neighbour comes first in the list so the test shows that list order does not choose
        // the cell.
        CellInfo neighbour = CellInfoLteBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(9).setCi(9).build()).build();
        CellInfo serving = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(100).setPci(7).setCi(12345).build()).build();
        shadow.setAllCellInfo(Arrays.asList(neighbour, serving));

        // toContentValues fills the given values and returns them, so one call gives every column
        // checked below.
        ContentValues values = new NetworkInfoProvider(telephonyManager).toContentValues(new ContentValues());

        assertEquals("LTE", values.getAsString("NETWORK_TYPE"));
        assertEquals(Integer.valueOf(TelephonyManager.NETWORK_TYPE_LTE), values.getAsInteger("NETWORK_TYPE_INT"));
        assertEquals("310260", values.getAsString("NETWORK_ID"));
        assertEquals("Carrier", values.getAsString("NETWORK_NAME"));
        assertEquals("Home Carrier", values.getAsString("NETWORK_NAME_SIM"));
        // The shadow was set to roaming in setUp.
        assertEquals(Boolean.TRUE, values.getAsBoolean("IS_NETWORK_ROAMING"));
        assertEquals(Boolean.TRUE, values.getAsBoolean("CI_POPULATED"));
        // TAC, PCI and CI all come from the registered cell; the neighbour's 9s appear nowhere.
        assertEquals(Integer.valueOf(100), values.getAsInteger("LTE_TAC"));
        assertEquals(Integer.valueOf(7), values.getAsInteger("LTE_PCI"));
        assertEquals(Integer.valueOf(12345), values.getAsInteger("LTE_CI"));
    }

    @Test
    public void withoutARegisteredCellTheCellInfoIsNotPopulated() {
        // An empty cell list means no registered cell can be found.
        shadow.setAllCellInfo(Collections.<CellInfo>emptyList());

        NetworkInfoProvider provider = new NetworkInfoProvider(telephonyManager);

        // getValue reads a single field without building the whole set of values.
        assertEquals(Boolean.FALSE, provider.getValue(RoamingField.CI_POPULATED));
        // Cell fields have no value at all when no cell was found, rather than zero.
        assertEquals(null, provider.getValue(RoamingField.LTE_TAC));
    }
}
