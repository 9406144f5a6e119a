package com.renlalin.api;

import com.google.gson.annotations.SerializedName;
import com.renlalin.vpnsdk.rest.ApiClient;

import java.util.Map;

/**
 * This Object will store the details of the VPN servers
 */

public final class ServerInfo {

    @SerializedName("name")
    String name;
    @SerializedName("flag")
    String flag;
    @SerializedName("country")
    String country;
    @SerializedName("country_name")
    String countryName;
    @SerializedName("ip")
    String ip;
    @SerializedName("hostname")
    String hostname;
    @SerializedName("cipher")
    String[] cipher;
    @SerializedName("cipher_tcp_ports")
    String[] cipherTcpPorts;
    @SerializedName("cipher_udp_ports")
    String[] cipherUdpPorts;
    @SerializedName("non_comp_port")
    String[] nonCompPort;
    @SerializedName("xor")
    boolean xor;
    @SerializedName("xor_ports")
    String[] xorPorts;
    @SerializedName("smart_dns_id")
    String smartDnsId;
    @SerializedName("lat")
    String lat;
    @SerializedName("lon")
    String lon;
    @SerializedName("distance")
    Double distance;
    @SerializedName("protocols")
    Map<String, Boolean> protocols;

    /**
     * This will return ip we set previously
     *
     * @return an IP
     */
    public final String getIp() {
        return ip;
    }

    /**
     * This will return the name we set previously
     *
     * @return a server name
     */
    public final String getName() {
        return name;
    }

    /**
     * This will return the country we set previously
     *
     * @return a country shortcode
     */
    public final String getCountry() {
        return country;
    }

    public final String[] getCipherTcpPorts() {
        return cipherTcpPorts;
    }

    public final String[] getCipherUdpPorts() {
        return cipherUdpPorts;
    }

    /**
     * This will return the URL address of the country flag
     *
     * @return a URL string
     */
    public final String getFlagUrl() {
        StringBuilder flag_url = new StringBuilder();
        flag_url.append(ApiClient.baseUrl);
        flag_url.append("serverlist/flags/new_res/");
        flag_url.append(this.country.toLowerCase());
        flag_url.append(".png");

        return String.valueOf(flag_url);

    }

    @Override
    public final String toString() {
        return this.name;
    }


}
