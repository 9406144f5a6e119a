/*
 * Collects the tunnel settings from setIfconfig and the route and DNS adders, together with
 * per-app rules. applyTo writes them into a VpnService.Builder: address, MTU, app filters,
 * resolved routes, DNS servers and extra routes. Routes are copied per call, so applyTo can be
 * called more than once without the app rules piling up.
 */
package com.selsano.openvpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VpnConfig {
    /**
     * Stays null until setIfconfig is called; applyTo then returns null.
     */
    private IpPrefix localAddress;
    private int mtu;
    private List<String> dnsServers = new CopyOnWriteArrayList();
    private List<String> extraRoutes = new CopyOnWriteArrayList();
    /**
     * Each rule is "type@value". +A and -A include or exclude one address as a /32; +P and -P
     * allow or disallow a package.
     */
    private List<String> appRules = new CopyOnWriteArrayList();
    private RouteSet routes = new RouteSet();

    public VpnConfig() {
    }

    public VpnConfig(List<String> appRules) {
        this.appRules.addAll(appRules);
    }

    public final void setIfconfig(String ifconfig) {
        String[] tokens = ifconfig.split(" ");
        this.localAddress = new IpPrefix(tokens[0], tokens[1]);
        this.mtu = Integer.parseInt(tokens[2]);
    }

    /**
     * Expects "network mask"; an empty string is ignored.
     */
    public final void addIncludedRoute(String route) {
        if ("".equals(route)) {
            return;
        }
        String[] tokens = route.split(" ");
        this.routes.add(new IpPrefix(tokens[0], tokens[1]), true);
    }

    public final void addExcludedRoute(String network, int prefixLen) {
        this.routes.add(new IpPrefix(network, prefixLen), false);
    }

    public final void addDnsServer(String ip) {
        this.dnsServers.add(ip);
    }

    /**
     * Keeps only the first token, which applyTo later splits as "address/length".
     */
    public final void addExtraRoute(String route) {
        if ("".equals(route)) {
            return;
        }
        String[] tokens = route.split(" ");
        this.extraRoutes.add(tokens[0]);
    }

    /**
     * Appends the pieces with no separators.
     */
    public final String describe() {
        StringBuilder description = new StringBuilder();
        description.append("mtu ").append(this.mtu);
        if (this.localAddress != null) {
            description.append("ip ").append(this.localAddress.toString());
        }
        if (this.dnsServers != null) {
            for (String dnsServer : this.dnsServers) {
                description.append("dns ").append(dnsServer);
            }
        }
        if (this.routes != null) {
            description.append("routes ").append(this.routes.describeRoutes());
        }
        return description.toString();
    }

    public final VpnService.Builder applyTo(VpnService.Builder builder) {
        if (this.localAddress == null) {
            return null;
        }
        builder.addAddress(this.localAddress.getAddress(), this.localAddress.getPrefixLength());
        String release = Build.VERSION.RELEASE;
        // On API 19 releases other than 4.4.3 to 4.4.6, an MTU below 1280 is raised to 1280;
        // everywhere else the given value is used.
        if (Build.VERSION.SDK_INT == 19 && !release.startsWith("4.4.3") && !release.startsWith("4.4.4") && !release.startsWith("4.4.5") && !release.startsWith("4.4.6") && this.mtu < 1280) {
            builder.setMtu(1280);
        } else {
            builder.setMtu(this.mtu);
        }
        // Works on a copy so /32 app rules never reach this.routes.
        RouteSet localRoutes = this.routes.copy();
        // The per-app builder methods exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            for (String appRule : this.appRules) {
                try {
                    String[] tokens = appRule.split("@");
                    if (tokens[0].equals("+A")) {
                        localRoutes.add(new IpPrefix(tokens[1], 32), true);
                    } else if (tokens[0].equals("-A")) {
                        localRoutes.add(new IpPrefix(tokens[1], 32), false);
                    } else if (tokens[0].equals("-P")) {
                        String appId = tokens[1];
                        builder.addDisallowedApplication(appId);
                    } else if (tokens[0].equals("+P")) {
                        String appId = tokens[1];
                        builder.addAllowedApplication(appId);
                    }
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        }
        List<CidrBlock> includedRoutes = localRoutes.getIncludedRoutes();
        for (String dnsServer : this.dnsServers) {
            // On Samsung devices at API 21 or later, a DNS server gets its own /32 route unless an
            // included route contains it.
            if ("samsung".equals(Build.BRAND) && Build.VERSION.SDK_INT >= 21) {
                CidrBlock dnsRoute = new CidrBlock(new IpPrefix(dnsServer, 32), true);
                boolean serverInRoutes = false;
                for (CidrBlock route : includedRoutes) {
                    if (route.overlaps(dnsRoute)) {
                        serverInRoutes = true;
                    }
                }
                if (!serverInRoutes) {
                    includedRoutes.add(dnsRoute);
                }
            }
            builder.addDnsServer(dnsServer);
        }
        CidrBlock multicastBlock = new CidrBlock(new IpPrefix("224.0.0.0", 3), false);
        for (CidrBlock includedRoute : includedRoutes) {
            if (!multicastBlock.overlaps(includedRoute)) {
                // Adds each route by its network address, so host bits are cleared.
                builder.addRoute(includedRoute.getNetworkAddress().toString(), includedRoute.getPrefixLength());
            }
        }
        // Extra routes bypass exclusion and multicast filtering.
        for (String route : this.extraRoutes) {
            String[] parts = route.split("/");
            builder.addRoute(parts[0], Integer.parseInt(parts[1]));
        }
        if (Build.VERSION.SDK_INT >= 22) {
            // null lets the system use its default network.
            builder.setUnderlyingNetworks(null);
        }
        return builder;
    }
}
