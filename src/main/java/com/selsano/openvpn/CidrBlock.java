/*
 * Holds an IPv4 block with an include or exclude flag. The mask comes from the prefix length, and
 * the network and broadcast addresses are derived by masking the stored address, so that address
 * need not be aligned. split halves a block into two blocks one bit longer. compareTo orders by
 * network address, and RouteSet uses that order when it sorts blocks in a priority queue.
 */
package com.selsano.openvpn;

import androidx.annotation.NonNull;

/**
 * An IPv4 block. netmask is built from prefixLength.
 */
public final class CidrBlock implements Comparable {
    private IpAddress address;
    private boolean included;
    private int prefixLength;
    private IpAddress netmask;

    // Orders by network address, more specific blocks first
    @Override
    public final int compareTo(@NonNull Object obj) {
        CidrBlock other = (CidrBlock) obj;
        int compared = getNetworkAddress().compare(other.getNetworkAddress());
        if (compared == 0) {
            if (this.prefixLength > other.prefixLength) {
                return -1;
            }
            if (this.prefixLength < other.prefixLength) {
                return 1;
            }
            return 0;
        }
        return compared;
    }

    public CidrBlock(IpPrefix source, boolean included) {
        this.included = included;
        this.prefixLength = source.getPrefixLength();
        this.address = new IpAddress(source.getAddress());
        // The mask is always four bytes; prefix 24 gives 255.255.255.0.
        this.netmask = new IpAddress(this.prefixLength, true);
    }

    private CidrBlock(IpAddress address, int prefixLength, boolean included) {
        this.address = address;
        this.prefixLength = prefixLength;
        this.netmask = new IpAddress(prefixLength, true);
        this.included = included;
    }

    public final String toCidrString() {
        return this.address.toString() + "/" + this.prefixLength;
    }

    public final IpAddress getNetworkAddress() {
        IpAddress networkAddress = new IpAddress(this.address);
        networkAddress.and(this.netmask);
        return networkAddress;
    }

    public final IpAddress getBroadcastAddress() {
        IpAddress broadcastAddress = getNetworkAddress();
        IpAddress invertedMask = new IpAddress(this.netmask);
        invertedMask.complement();
        broadcastAddress.or(invertedMask);
        return broadcastAddress;
    }

    public final int getPrefixLength() {
        return this.prefixLength;
    }

    public final boolean isIncluded() {
        return this.included;
    }

    public final CidrBlock[] split() {
        CidrBlock leftBlock = new CidrBlock(getNetworkAddress(), this.prefixLength + 1, this.included);
        IpAddress rightAddress = leftBlock.getBroadcastAddress();
        rightAddress.increment(1);
        return new CidrBlock[]{leftBlock, new CidrBlock(rightAddress, this.prefixLength + 1, this.included)};
    }

    /**
     * Compares the stored address and prefix only, and ignores the included flag.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof CidrBlock)) {
            return false;
        }
        CidrBlock otherBlock = (CidrBlock) obj;
        if (otherBlock.address.compare(this.address) != 0) {
            return false;
        }
        return this.prefixLength == otherBlock.prefixLength;
    }

    public final boolean overlaps(CidrBlock otherBlock) {
        IpAddress ourStart = getNetworkAddress();
        IpAddress ourEnd = getBroadcastAddress();
        IpAddress theirStart = otherBlock.getNetworkAddress();
        IpAddress theirEnd = otherBlock.getBroadcastAddress();
        return (ourStart.compare(theirStart) != 1) && (ourEnd.compare(theirEnd) != -1);
    }
}
