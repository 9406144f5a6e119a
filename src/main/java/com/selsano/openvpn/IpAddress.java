/*
 * Stores an address as bytes, least significant first, parsed from dotted IPv4 or colon IPv6 text
 * or built as a mask from a prefix length. and, or, complement and increment change the bytes in
 * place, so callers copy first with the copy constructor. compare works from the most significant
 * byte down, which gives numeric order.
 */
package com.selsano.openvpn;

import androidx.annotation.NonNull;

public final class IpAddress implements Comparable {
    /**
     * One int per byte, each kept in 0..255. Index 0 is the last octet. There are 4 entries for
     * IPv4 and 16 for IPv6.
     */
    private int[] words;

    @Override
    public final int compareTo(@NonNull Object obj) {
        return compare((IpAddress) obj);
    }

    public IpAddress(String ipAddress) {
        if (ipAddress.contains(":")) {
            this.words = new int[16];
            // A limit of -1 keeps empty leading and trailing pieces, so "::1" splits into "", "",
            // "1".
            String[] hextets = ipAddress.split(":", -1);
            int groups = 0;
            for (String hextet : hextets) {
                if (!hextet.isEmpty()) {
                    groups++;
                }
            }
            // Example: "::1" has one written group. The first empty piece adds seven zero groups
            // and the second adds none, giving 32 digits.
            StringBuilder hexIpBuilder = new StringBuilder();
            boolean filled = false;
            for (String hextet : hextets) {
                if (!hextet.isEmpty()) {
                    // Left-pads each hextet to four digits; "1" becomes "0001".
                    hexIpBuilder.append("0000".substring(hextet.length())).append(hextet);
                } else if (!filled) {
                    // The first empty piece left by "::" is filled with zero groups, one for each
                    // hextet the address does not write.
                    filled = true;
                    for (int i = 0; i < 8 - groups; i++) {
                        hexIpBuilder.append("0000");
                    }
                }
            }
            String hexIp = hexIpBuilder.toString();
            for (int i = 0; i < 16; i++) {
                // Byte i is read from the end of the 32-digit hex string, so i = 0 takes the
                // last two digits. Each hextet has been padded to four digits.
                this.words[i] = Integer.parseInt(hexIp.substring(30 - (i * 2), 32 - (i * 2)), 16);
            }
            return;
        }
        String[] octets = ipAddress.split("\\.");
        StringBuilder hexIpBuilder = new StringBuilder();
        for (String octet : octets) {
            String hex = Integer.toHexString(Integer.parseInt(octet));
            if (hex.length() == 1) {
                hexIpBuilder.append("0");
            }
            hexIpBuilder.append(hex);
        }
        String hexIp = hexIpBuilder.toString();
        this.words = new int[4];
        for (int i = 0; i < 4; i++) {
            this.words[i] = Integer.parseInt(hexIp.substring(6 - (i * 2), 8 - (i * 2)), 16);
        }
    }

    /**
     * Builds a four-byte mask whatever isIpV4 says. It sets bits 32-prefixLen through 31; with 24,
     * bytes 1 to 3 become 255 and byte 0 stays 0. Prefix 0 leaves all zeros.
     */
    public IpAddress(int prefixLen, boolean isIpV4) {
        this.words = new int[4];
        for (int i = 0; i < 4; i++) {
            this.words[i] = 0;
        }
        if (prefixLen > 0) {
            int prefixBits = 32 - prefixLen;
            setBits(prefixBits, 31, true);
        }
    }

    public IpAddress(IpAddress ipAddress) {
        // Clones the array so later in-place changes do not reach the source.
        this.words = ipAddress.words.clone();
    }

    public final void and(IpAddress otherIp) {
        int index = 0;
        while (true) {
            if (index >= this.words.length) {
                return;
            }
            // Loops over this address's length and reads the same index from the other.
            this.words[index] = this.words[index] & otherIp.words[index];
            index++;
        }
    }

    public final void or(IpAddress otherIp) {
        int index = 0;
        while (true) {
            if (index >= this.words.length) {
                return;
            }
            this.words[index] = this.words[index] | otherIp.words[index];
            index++;
        }
    }

    // Always adds one, carrying into the higher bytes; the argument is not used
    public final void increment(int delta) {
        int carry = 1;
        int pos = 0;
        while (true) {
            this.words[pos] = this.words[pos] + carry;
            if (this.words[pos] > 255) {
                carry = this.words[pos] >> 8;
                this.words[pos] = this.words[pos] & 255;
                pos++;
            } else {
                return;
            }
        }
    }

    public final void complement() {
        int index = 0;
        while (true) {
            if (index >= this.words.length) {
                return;
            }
            // The mask drops the high bits that ~ sets, keeping the byte in 0..255.
            this.words[index] = (~this.words[index]) & 255;
            index++;
        }
    }

    @Override
    public final String toString() {
        StringBuilder ipAddressStringBuilder = new StringBuilder();
        // Prints decimal bytes from most significant to least, joined by dots.
        for (int i = this.words.length - 1; i >= 0; i--) {
            ipAddressStringBuilder.append(Integer.toString(this.words[i]));
            if (i > 0) {
                ipAddressStringBuilder.append(".");
            }
        }
        return ipAddressStringBuilder.toString();
    }

    /**
     * Returns only -1, 0 or 1, and callers test for those exact values.
     */
    public final int compare(@NonNull IpAddress other) {
        for (int i = this.words.length - 1; i >= 0; i--) {
            if (this.words[i] > other.words[i]) {
                return 1;
            }
            if (this.words[i] < other.words[i]) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Bit n is bit n%8 of byte n/8. Bits are only ever set, never cleared.
     */
    private void setBits(int start, int end, boolean value) {
        for (int ptr = start; ptr <= end; ptr++) {
            int word = ptr / 8;
            this.words[word] = this.words[word] | (1 << (ptr % 8));
        }
    }
}
