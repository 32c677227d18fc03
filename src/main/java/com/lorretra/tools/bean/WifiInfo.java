/*
 * Plain holder for one Wi-Fi network's addressing details. Every field is a String with a getter
 * and a setter, and toString prints them all.
 */
package com.lorretra.tools.bean;

public class WifiInfo {
    /**
     * 首选DNS
     **/
    private String dns1;
    private String dns2;
    /**
     * wifi名称
     **/
    private String ssid;
    /**
     * Fields have no defaults and stay null until their setters are called.
     */
    private String ip;
    private String gateway;
    private String length;
    /**
     * 是否DHCP模式，表示自动获取ip，dns等信息，若不是DHCP则需要手动设置
     **/
    private String dhcpMode;

    public String getDns1() {
        return dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public String getGateway() {
        return gateway;
    }

    public String getIp() {
        return ip;
    }

    public String getLength() {
        return length;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * The accessors spell the property as DHCPMode, while the field is dhcpMode.
     */
    public String getDHCPMode() {
        return dhcpMode;
    }

    /**
     * Any string is accepted; nothing restricts the value to a fixed set.
     */
    public void setDHCPMode(String dhcpMode) {
        this.dhcpMode = dhcpMode;
    }

    @Override
    public String toString() {
        // Unset fields print as the text null inside quotes, for example ssid='null'.
        return "WifiInfo{" +
                "dns1='" + dns1 + '\'' +
                ", dns2='" + dns2 + '\'' +
                ", ssid='" + ssid + '\'' +
                ", ip='" + ip + '\'' +
                ", gateway='" + gateway + '\'' +
                ", length='" + length + '\'' +
                ", dhcpMode='" + dhcpMode + '\'' +
                '}';
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
