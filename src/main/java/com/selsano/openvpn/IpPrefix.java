/*
 * Holds an address as text with its prefix length; the length is given directly or counted from a
 * dotted mask.
 */
package com.selsano.openvpn;

public final class IpPrefix {
    private String address;
    private int prefixLength;

    public IpPrefix(String address, String subnet) {
        this.address = address;
        this.prefixLength = Long.bitCount(dottedToLong(subnet));
    }

    public IpPrefix(String address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }

    public final int getPrefixLength() {
        return this.prefixLength;
    }

    public final String getAddress() {
        return this.address;
    }

    private static long dottedToLong(String dottedAddr) {
        String hex = "";
        for (String octet : dottedAddr.split("\\.")) {
            hex = hex + Integer.toHexString(Integer.parseInt(octet));
        }
        return Long.parseLong(hex, 16);
    }

    @Override
    public final String toString() {
        return this.address + "/" + Integer.toString(this.prefixLength);
    }
}
