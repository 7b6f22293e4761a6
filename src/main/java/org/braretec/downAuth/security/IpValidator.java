/*
 * Decides whether a connecting address may reuse a cached session. Disabled strict checking
 * accepts anything, a null address rejects, an exact string match accepts, and otherwise an
 * optional prefix comparison is made. The prefix length comes from the policy per address family.
 */
package org.braretec.downAuth.security;

import java.net.Inet4Address;
import java.net.InetAddress;

public class IpValidator {

    public boolean validateIp(String cachedIp, String currentIp, SecurityPolicy policy) {
        if (!policy.isStrictIpCheck()) {
            return true;
        }
        if (cachedIp == null || currentIp == null) {
            return false;
        }
        if (cachedIp.equals(currentIp)) {
            return true;
        }
        if (!policy.isAllowIpRangeMatch()) {
            return false;
        }

        try {
            // getByName parses address literals and may do a DNS lookup for a host name. Any parse
            // or lookup exception makes the method return false.
            InetAddress a = InetAddress.getByName(cachedIp);
            InetAddress b = InetAddress.getByName(currentIp);
            // An IPv4 address never matches an IPv6 one, even when range matching is on.
            if (a.getClass() != b.getClass()) {
                return false;
            }

            int prefix = (a instanceof Inet4Address)
                    ? policy.getIpv4RangePrefix()
                    : policy.getIpv6RangePrefix();

            return samePrefix(a.getAddress(), b.getAddress(), prefix);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean samePrefix(byte[] a, byte[] b, int prefixBits) {
        if (a.length != b.length) {
            return false;
        }
        if (prefixBits <= 0) {
            return true;
        }
        int fullBytes = prefixBits / 8;
        int remBits = prefixBits % 8;

        for (int i = 0; i < fullBytes; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        if (remBits == 0) {
            return true;
        }

        int mask = (0xFF << (8 - remBits));
        int ai = a[fullBytes] & 0xFF;
        int bi = b[fullBytes] & 0xFF;
        return (ai & mask) == (bi & mask);
    }
}
