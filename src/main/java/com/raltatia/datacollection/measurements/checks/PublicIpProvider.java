/*
 * Scans the local network interfaces once, in the constructor, for an address outside private and
 * special ranges, and writes the result as the PUBLIC_IP column. No outside service is contacted,
 * so a device that sees only private addresses gets null. The order in which interfaces and
 * addresses are scanned decides which address wins.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.contracts.MeasurementComponent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The device's public address: the first address of an active interface that is neither loopback,
 * link-local nor private, IPv4 before IPv6. Null when the device only has private addresses.
 */
public class PublicIpProvider implements MeasurementComponent {

    /**
     * Null when no qualifying address was found or the interface list could not be read.
     */
    private final String publicIp;

    public PublicIpProvider() {
        publicIp = findPublicAddress();
    }

    private static String findPublicAddress() {
        // Holds the first qualifying IPv6 address seen, which is returned only if no IPv4 address
        // turns up later in the scan.
        String ipv6 = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null; an empty list is used in that case, so the
            // method then returns null.
            for (NetworkInterface networkInterface : interfaces == null ? Collections.<NetworkInterface>emptyList() : Collections.list(interfaces)) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                            || address.isAnyLocalAddress() || address.isMulticastAddress()) {
                        continue;
                    }
                    if (address instanceof Inet4Address) {
                        // Returns at once, so the first IPv4 address wins even if an IPv6 address
                        // was seen on an earlier interface.
                        return address.getHostAddress();
                    }
                    if (ipv6 == null) {
                        ipv6 = address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failure mid-scan still returns any IPv6 address found before it.
            Logger.logError("PublicIpProvider", e);
        }
        return ipv6;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        return SqlHelper.putValue(values, PublicIpField.PUBLIC_IP.getColumnName(), publicIp);
    }

    public enum PublicIpField implements ColumnDefinition {
        PUBLIC_IP(String.class, 3000000);

        final Class type;
        final int version;

        PublicIpField(Class type, int version) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getValueType() {
            return type;
        }

        @Override
        public int getAddedInVersion() {
            return version;
        }
    }
}
