/*
 * Reads and changes the addressing of the Wi-Fi network the device is connected to: IP, prefix
 * length, gateway, DNS servers and DHCP or static mode. It also switches Wi-Fi on and off. Every
 * method is static and shares two cached fields: wifiManager, and wifiConf, the saved
 * configuration whose networkId matches the current connection. The lookup methods fill wifiConf;
 * the string setters, getDNS1 and commitChange then act on it, so a lookup must run first. Above
 * KITKAT the code reaches the StaticIpConfiguration API through reflection; at KITKAT and below it
 * edits the configuration's linkProperties lists directly.
 */
package com.lorretra.tools.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.lorretra.tools.bean.WifiInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * 动态配置IP,DNS工具类
 *
 */
public class DNSSettingUtils {

    private static final int WIFICIPHER_NOPASS = 0x0;
    private static final int WIFICIPHER_WEP = 0x1;
    private static final int WIFICIPHER_WPA = 0x2;

    /**
     * Shared WifiManager. Some methods always overwrite it, while others fetch it only when it is
     * still null.
     */
    static WifiManager wifiManager;
    /**
     * Configuration of the network currently connected, found by networkId. initWifiConfiguration,
     * getDHCPMode and resetWifiConfiguration clear it to null before searching, so it stays null
     * when no saved network matches.
     */
    static WifiConfiguration wifiConf;
    /**
     * Set to a new, empty StaticIpConfiguration by the private setStaticIpConfiguration overload.
     * The public overload builds its own local of the same name and leaves this field as it is.
     */
    private static Object staticIpConfig;

    // 反射调用函数(无参数)
    private static Object callMethod(Object object, String methodName) throws ClassNotFoundException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        // getDeclaredMethod finds only methods declared on the object's runtime class, not
        // inherited ones. No setAccessible call is made, so the method must already be accessible
        // to this caller.
        Method method = object.getClass().getDeclaredMethod(methodName);
        return method.invoke(object);
    }

    /**
     * 反射调用函数(有参数)
     * @param object object
     * @param methodName function name
     * @param parameterTypes form parameter
     * @param params true parameter
     */
    private static void callMethod(Object object, String methodName, String[] parameterTypes, Object[] params) throws ClassNotFoundException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        // Parameter types arrive as fully qualified class names and are resolved with
        // Class.forName. A nested type needs the binary "Outer$Inner" form, as in
        // "android.net.IpConfiguration$IpAssignment".
        Class<?>[] parameterClasses = new Class<?>[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            parameterClasses[i] = Class.forName(parameterTypes[i]);
        }
        // The parameter classes must match the declaration exactly, or NoSuchMethodException is
        // thrown to the caller.
        Method method = object.getClass().getDeclaredMethod(methodName, parameterClasses);
        method.invoke(object, params);
    }

    private static <T> T getField(Object object, String fieldName, Class<T> fieldType) throws IllegalAccessException,
            IllegalArgumentException, NoSuchFieldException {
        // Reads a field declared on the runtime class itself. cast passes a null value through,
        // but throws ClassCastException when the value is of another type.
        return fieldType.cast(object.getClass().getDeclaredField(fieldName).get(object));
    }

    private static Object getEnumValue(String enumClassName, String value) throws ClassNotFoundException {
        // Enum.valueOf throws IllegalArgumentException when value is not the exact name of a
        // constant, for example "Static" instead of "STATIC".
        Class<Enum> enumC = (Class<Enum>) Class.forName(enumClassName);
        return Enum.valueOf(enumC, value);
    }

    public static void setEnumField(Object object, String value, String fieldName) throws SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // getField finds public fields only, including inherited ones. The field's declared type
        // must be an enum for the valueOf on the next line to work.
        Field field = object.getClass().getField(fieldName);
        field.set(object, Enum.valueOf((Class<Enum>) field.getType(), value));
    }

    private static Object newInstance(String className) throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
        // Delegates with empty arrays, which selects the public no-argument constructor.
        return newInstance(className, new Class<?>[0], new Object[0]);
    }

    private static Object newInstance(String className, Class<?>[] parameterClasses, Object[] parameterValues)
            throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, ClassNotFoundException {
        Class<?> clz = Class.forName(className);
        // getConstructor finds only public constructors whose parameter list matches these classes
        // exactly.
        Constructor<?> constructor = clz.getConstructor(parameterClasses);
        return constructor.newInstance(parameterValues);
    }

    public static Object getField(Object object, String fieldName) throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        // Unlike the private getField overload, this one looks up public fields, inherited ones
        // included, and returns the raw Object.
        Field field = object.getClass().getField(fieldName);
        return field.get(object);
    }


    /**
     * 获取目标对象属性
     * @param obj 对象
     * @param prop 属性名
     */
    public static Object getDeclaredField(Object obj, String prop)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Field field = obj.getClass().getDeclaredField(prop);
        // setAccessible lets private fields such as mLinkAddresses or mDnses be read. The field
        // must still be declared on the runtime class itself.
        field.setAccessible(true);
        return field.get(obj);
    }


    private static void setField(Object object, String targetFieldName, Object targetFieldValue) throws IllegalAccessException,
            IllegalArgumentException, NoSuchFieldException {
        // There is no setAccessible call here, so the target field must already be accessible, or
        // IllegalAccessException is thrown.
        Field field =  object.getClass().getDeclaredField(targetFieldName);
        field.set(object, targetFieldValue);
    }

    public static void commitChange() {
        // Pushes the cached wifiConf back to the system and persists it. Both wifiManager and
        // wifiConf must have been set by an earlier lookup. The return values of both calls are
        // ignored.
        wifiManager.updateNetwork(wifiConf);
        wifiManager.saveConfiguration();
    }


    /**
     * 获取ip地址和网关
     * @param context context
     * @param info info
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void getIpAndGateway(Context context, WifiInfo info) {

        // Uses the passed context directly, not the application context, and replaces the shared
        // manager.
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }

        // DhcpInfo holds each address as an int with the first octet in the lowest byte. long2ip
        // decodes it.
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        String dns1 = long2ip(dhcpInfo.dns1);
        info.setDns1(dns1 == null? "":dns1);
        info.setDns2(long2ip(dhcpInfo.dns2));
        info.setIp(long2ip(dhcpInfo.ipAddress));
        info.setGateway(long2ip(dhcpInfo.gateway));
        // Fallback prefix length. The DHCP info gives no mask length, so 24 is stored unless a
        // configuration below supplies one.
        info.setLength("24");
        // 掩码长度无法通过上面接口获取
        try {
            // Any exception in this block, reflection failures included, is printed by the catch
            // below. info then keeps whatever values were set before the failure.
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            for (WifiConfiguration conf : configuredNetworks) {

                // Only the saved configuration whose networkId equals the current connection's is
                // examined.
                if (conf.networkId == wifiInfo.getNetworkId()) {
                    wifiConf = conf;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        // If the network has no static configuration, obj is null and the next
                        // getField throws a NullPointerException into the catch. info then keeps
                        // the DHCP values and length "24".
                        Object obj = callMethod(wifiConf,"getStaticIpConfiguration");
                        LinkAddress linkAddress = getField(obj, "ipAddress", LinkAddress.class);
                        InetAddress gateway = getField(obj, "gateway", InetAddress.class);
                        ArrayList dnsServer = getField(obj, "dnsServers", ArrayList.class);

                        // The static gateway replaces the DHCP gateway set above.
                        info.setGateway(gateway.getHostAddress());

                        if (dnsServer != null) {
                            // Only lists of one or two servers are copied. An empty list, or one
                            // with more than two entries, leaves the DHCP DNS values in place.
                            if (dnsServer.size() == 1) {
                                info.setDns1(((InetAddress)dnsServer.get(0)).getHostAddress());
                            } else if (dnsServer.size() == 2) {
                                info.setDns1(((InetAddress)dnsServer.get(0)).getHostAddress());
                                info.setDns2(((InetAddress)dnsServer.get(1)).getHostAddress());
                            }
                        }

                        String addrStr = linkAddress.toString();

                        if (!TextUtils.isEmpty(addrStr)) {
                            String[] addrs = addrStr.split("/");
                            if (addrs.length > 1) {
                                info.setLength(addrs[1]);
                                info.setIp(addrs[0]);
                            }
                        }
                        // Stops at the first matching configuration once the static values have
                        // been read.
                        break;
                    }
                    else {
                        // At KITKAT and below, the configuration exposes linkProperties as a
                        // public field. If it is null, the loop ends with the DHCP values and
                        // length 24.
                        Object obj = getField(conf,"linkProperties");
                        if (obj == null) {
                            break;
                        }

                        // Only the first link address is used, and only its prefix length is
                        // taken. The IP stays the one reported by DHCP.
                        ArrayList<LinkAddress> linkAddresses = (ArrayList<LinkAddress>)getDeclaredField(obj, "mLinkAddresses");

                        if (linkAddresses != null && linkAddresses.size() > 0) {
                            LinkAddress linkAddress = linkAddresses.get(0);
                            String addrStr = linkAddress.toString();

                            if (!TextUtils.isEmpty(addrStr)) {
                                String[] addrs = addrStr.split("/");
                                if (addrs.length > 1) {
                                    info.setLength(addrs[1]);
                                }
                            }
                            // The break sits inside the non-empty check, so an empty address list
                            // lets the loop go on to the remaining configurations.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取WIFI状态
     */
    static public int getWIFIStatus(Context context) {
        if (wifiManager == null) {
            // Fetched lazily from the application context when no earlier call has set it.
            wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        // Returns one of the WifiManager WIFI_STATE_* constants, for example WIFI_STATE_ENABLED.
        return wifiManager.getWifiState();
    }

    /**
     * 初始化WifiConfiguration
     * @param context context
     */
    public static boolean initWifiConfiguration(Context context) {

        boolean ret = false;
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Unless Wi-Fi is enabled, the method returns false without touching wifiConf.
        if (getWIFIStatus(context) != WifiManager.WIFI_STATE_ENABLED) {
            return false;
        }

        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // Cleared first so that a configuration from an earlier call is never reused. If no
        // network matches, it stays null, and the calls below then fail into their catch, giving
        // false.
        wifiConf = null;
        for (WifiConfiguration conf : configuredNetworks) {
            if (conf.networkId == wifiInfo.getNetworkId()) {
                wifiConf = conf;
                break;
            }
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {


            try {
                // Above KITKAT this only switches assignment to STATIC and creates a fresh
                // StaticIpConfiguration in staticIpConfig. Nothing is persisted here; commitChange
                // is what saves wifiConf.
                setStaticIpConfiguration(wifiConf);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
        } else {
            try {
                // At KITKAT and below, STATIC is written to the public ipAssignment field. Success
                // is judged by linkProperties being present, because the KITKAT setters below edit
                // its lists.
                setIpAssignment("STATIC", wifiConf); // 设置ip

                // 验证静态Ip配置设置
                Object linkProperties = getField(wifiConf,"linkProperties");
                if (null != linkProperties) {
                    ret = true;
                }
            } catch (Exception e) {
                ret = false;
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 判断此时打开wifi以后是否是小助手连接的
     *
     * @return the value of equality
     */
    public static boolean isAssistantConnected(Context context) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // A null list counts as not connected by the assistant.
        if (configuredNetworks == null) {
            return false;
        }

        // True only when no networks are saved at all. Any saved network gives false.
        if (configuredNetworks.size() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Caches the current network's configuration and stores its DHCP mode in info
     *
     * @param context context
     * @param info    info
     */
    public static void getDHCPMode(Context context, WifiInfo info) {
        // Always replaces the shared manager, then returns early, leaving info unchanged, unless
        // Wi-Fi is enabled.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (getWIFIStatus(context) != WifiManager.WIFI_STATE_ENABLED) {
            return;
        }

        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // Cleared so that a stale configuration cannot decide the mode when no saved network
        // matches.
        wifiConf = null;
        for (WifiConfiguration conf : configuredNetworks) {
            if (conf.networkId == wifiInfo.getNetworkId()) {
                wifiConf = conf;
                break;
            }
        }

        String isDhcp;
        if (wifiConf == null) {
            isDhcp = "";
        } else {
            // The mode is detected by whether the configuration's text form contains "DHCP".
            isDhcp = String.valueOf(wifiConf.toString().contains("DHCP"));
        }
        // isDhcp is empty only when no configuration matched, which gives "error". Otherwise
        // "true" maps to "auto" and "false" maps to "static".
        if (TextUtils.isEmpty(isDhcp)) {
            info.setDHCPMode("error");
        } else {
            info.setDHCPMode(isDhcp.equals("true") ? "auto" : "static");
        }
    }

    /**
     * Whether the device has network or not
     */
    public static boolean isNetworkAvaliable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null array is treated as no network.
        NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();

        if (allNetworkInfo != null) {
            for (int i = 0; i < allNetworkInfo.length; i++) {
                // True as soon as any network of any type reports CONNECTED.
                if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 将long类型的数据转换成字符串的ip格式
     * @param longIp long类型的ip地址
     * @return String型的ip地址
     */
    public static String long2ip(long longIp) {
        StringBuffer sb = new StringBuffer("");
        sb.append(String.valueOf((int) (longIp & 0x000000FF)));
        sb.append('.');
        sb.append(String.valueOf((int) ((longIp >> 8) & 0x000000FF)));
        sb.append('.');
        sb.append(String.valueOf((int) ((longIp >> 16 )& 0x000000FF)));
        sb.append('.');
        // Only the low 32 bits matter, because every part is masked to one byte after the shift.
        sb.append(String.valueOf((int) ((longIp >> 24 )& 0x000000FF)));
        return sb.toString();
    }

    public static String isExist(String ssid, Context context){
        if (wifiManager == null) {
            // Fetched lazily when no earlier call has set the shared manager.
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // Returns null both when the list is unavailable and when no saved network matches.
        if (configuredNetworks == null) {
            return null;
        }

        if  (configuredNetworks.size() == 0) {
            // "reset" means there are no saved networks at all.
            return "reset";
        }

        for (WifiConfiguration conf : configuredNetworks) {
            // WifiConfiguration stores plain SSIDs wrapped in double quotes, so the name is quoted
            // before comparing. For example, Home is compared as "\"Home\"".
            if (conf.SSID.equals("\"" + ssid + "\"")) {
                return "completed";
            }
        }

        return null;
    }

    public static void reconnectNetwork(Context context, Handler handler){
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        // Turns Wi-Fi off and straight back on. Both calls only request the change, so the message
        // below is sent without waiting for Wi-Fi to come back.
        wifiManager.setWifiEnabled(false);
        wifiManager.setWifiEnabled(true);
        if  (handler !=  null) {
            // Message code 2 marks a reconnect. A null handler just skips the notification.
            handler.sendEmptyMessage(2); // RECONNECT
        }
    }

    public static void resetWifi(Context context, Handler handler, String state){
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        // state must be non-null. Only "on" and "off" act, and any other value does nothing. The
        // handler must be non-null in both cases.
        if (state.equals("on")) { //打开WIFI
            wifiManager.setWifiEnabled(true);
            // Sends code 0 after the on request, and code 1 after the off request.
            handler.sendEmptyMessage(0);//ON WIFI
        } else if (state.equals("off")) { //关闭WIFI
            wifiManager.setWifiEnabled(false);
            handler.sendEmptyMessage(1);//OFF WIFI
        }

    }

    /**
     * 重置网络
     * @param context context
     */
    public static void resetWifiConfiguration(Context context) {
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // Without a list of saved networks, nothing is changed or committed.
        if (configuredNetworks == null) {
            return;
        }
        // Cleared so that only the currently connected network is switched back to DHCP.
        wifiConf = null;
        for (WifiConfiguration conf : configuredNetworks) {
            if (conf.networkId == wifiInfo.getNetworkId()) {
                wifiConf = conf;
                break;
            }
        }

        try {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                // Above KITKAT the enum is nested in IpConfiguration and set through its setter.
                // At KITKAT and below, the public ipAssignment field is written instead.
                Object enumValue = getEnumValue("android.net.IpConfiguration$IpAssignment", "DHCP"); // 动态获取IP
                callMethod(wifiConf, "setIpAssignment", new String[]{"android.net.IpConfiguration$IpAssignment"}, new Object[]{enumValue});
            }
            else {
                setIpAssignment("DHCP", wifiConf);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the try, so the configuration is committed even when switching to DHCP threw.
        commitChange();
    }


    /**
     * 设置IP
     * @param ip ip address
     */
    public static void setIP(String ip, int len) {

        try {
            // Acts only at KITKAT and below, on the cached wifiConf. Above KITKAT the call does
            // nothing. len is the prefix length, for example 24.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // getByName parses a literal address without a lookup, but a host name would be
                // resolved. Any failure is printed and ignored.
                setIpAddress(InetAddress.getByName(ip), len, wifiConf);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setGateway(String gateway) {


        try {
            // Acts only at KITKAT and below, on the cached wifiConf. Above KITKAT nothing changes.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                setGateway(InetAddress.getByName(gateway), wifiConf);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置DNS地址
     * @param dns dns
     */
    public static void setDNS1(String dns) {
        try {

            // Acts only at KITKAT and below. setDNSSingle replaces the whole DNS list, so this
            // call should come before setDNS2.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                setDNSSingle(InetAddress.getByName(dns), wifiConf);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置DNS地址
     * @param dns dns
     */
    public static void setDNS2(String dns) {
        try {

            // Acts only at KITKAT and below. It adds or replaces the second DNS entry of the
            // cached wifiConf.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                setDNSSecond(InetAddress.getByName(dns), wifiConf);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getDNS1(WifiInfo info) {
        // Fills both DNS fields of info from the cached wifiConf, reading the static configuration
        // above KITKAT and linkProperties below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

            try {
                // If the configuration has no static part, the next getField throws into the
                // catch, and info is left unchanged.
                Object staticIpConfiguration = callMethod(wifiConf,"getStaticIpConfiguration");
                ArrayList dnsServerList = getField(staticIpConfiguration, "dnsServers",ArrayList.class);
                if (dnsServerList.size() == 1) {
                    info.setDns1(((InetAddress) dnsServerList.get(0)).getHostAddress());
                } else if (dnsServerList.size() == 2) {
                    info.setDns1(((InetAddress) dnsServerList.get(0)).getHostAddress());
                    info.setDns2(((InetAddress) dnsServerList.get(1)).getHostAddress());
                } else {
                    info.setDns1("error");
                    info.setDns2("error");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            ArrayList<InetAddress> dnses = null;
            try {
                Object linkProperties = getField(wifiConf,"linkProperties");
                if (linkProperties != null) {
                    dnses = (ArrayList<InetAddress>)getDeclaredField(linkProperties,"mDnses");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // dnses stays null when linkProperties is missing or reflection failed, which gives
            // "error" in both fields.
            if (dnses == null) {
                info.setDns1("error");
                info.setDns2("error");
            } else if (dnses.size() == 1) {
                info.setDns1(dnses.get(0).getHostAddress());
            } else if (dnses.size() == 2) {
                info.setDns1(dnses.get(0).getHostAddress());
                info.setDns2(dnses.get(1).getHostAddress());
            } else {
                info.setDns1("error");
                info.setDns2("error");
            }

        }
    }

    private static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    public static void setIpAddress(InetAddress local, int prefixLength, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException, NoSuchMethodException,
            ClassNotFoundException, InstantiationException,
            InvocationTargetException, InstantiationException {
        Object linkProperties =  getField(wifiConf,"linkProperties");
		// A configuration without linkProperties is left unchanged.
		if(linkProperties == null) {
			return;
		}

        Class laClass = Class.forName("android.net.LinkAddress");
        // Builds a LinkAddress through its public (InetAddress, int) constructor.
        Constructor laConstructor = laClass.getConstructor(new Class[] { InetAddress.class, int.class });
        Object linkAddress = laConstructor.newInstance(local, prefixLength);

        ArrayList mLinkAddresses =  (ArrayList)getDeclaredField(linkProperties,"mLinkAddresses");
        // Replaces every existing address with this single one. Nothing is saved here;
        // commitChange persists it.
        mLinkAddresses.clear();
        mLinkAddresses.add(linkAddress);
    }

    public static void setGateway(InetAddress gateway, WifiConfiguration wifiConf) throws SecurityException, IllegalArgumentException,
             NoSuchFieldException, IllegalAccessException, ClassNotFoundException,
            NoSuchMethodException, InstantiationException, InvocationTargetException, InstantiationException {
        Object linkProperties =  getField(wifiConf,"linkProperties");
		if(linkProperties == null) {
			return;
		}
        Class routeInfoClass = Class.forName("android.net.RouteInfo");
        // RouteInfo(InetAddress) makes a route whose gateway is the given address.
        Constructor routeInfoConstructor = routeInfoClass.getConstructor(new Class[] { InetAddress.class });
        Object routeInfo = routeInfoConstructor.newInstance(gateway);

        ArrayList mRoutes =  (ArrayList)getDeclaredField(linkProperties,"mRoutes");
        // All existing routes are replaced by this single gateway route.
        mRoutes.clear();
        mRoutes.add(routeInfo);
    }

    public static void setDNSSingle(InetAddress dns, WifiConfiguration wifiConf) throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException, UnknownHostException {
        Object linkProperties =  getField(wifiConf,"linkProperties");
        if(linkProperties == null) {
            return;
        }

        ArrayList mDnses =  (ArrayList)getDeclaredField(linkProperties,"mDnses");
        // Replaces every DNS entry with this one server, so it must run before setDNSSecond.
        mDnses.clear();
        mDnses.add(dns);

        // Unlike the other setters, this one saves at once through the shared wifiManager, which
        // must already be set.
        wifiManager.saveConfiguration();
    }

    public static void setDNSSecond(InetAddress dns2, WifiConfiguration wifiConf) throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException, UnknownHostException {
        Object linkProperties =  getField(wifiConf,"linkProperties");
		if(linkProperties == null) {
			return;
		}

        ArrayList mDnses =  (ArrayList)getDeclaredField(linkProperties,"mDnses");

        // With two or more entries, the second is overwritten. Otherwise dns2 is appended, so on
        // an empty list it becomes the only entry. For example, [] becomes [dns2].
        if (mDnses.size() > 1) {
            mDnses.set(1, dns2);
        } else {
            mDnses.add(dns2);
        }

    }

    public static void setIpAssignment(String assign, WifiConfiguration wifiConf) throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException {
        // ipAssignment is a public enum field. assign must be a constant name such as "STATIC" or
        // "DHCP".
        setEnumField(wifiConf, assign, "ipAssignment");
    }

    /**
     * android 5.0以上用来设置静态IP的接口
     * @param ip ip
     * @param prefixLength prefixLength
     * @param gateway gateway
     * @param dns1 dns1
     * @param dns2 dns2
     * @throws ClassNotFoundException ClassNotFoundException
     * @throws IllegalAccessException IllegalAccessException
     * @throws IllegalArgumentException IllegalArgumentException
     * @throws InvocationTargetException InvocationTargetException
     * @throws NoSuchMethodException NoSuchMethodException
     * @throws NoSuchFieldException NoSuchFieldException
     * @throws InstantiationException InstantiationException
     */
    public static void setStaticIpConfiguration(InetAddress ip, int prefixLength, InetAddress gateway, InetAddress dns1, InetAddress dns2)
            throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, NoSuchFieldException, InstantiationException {

        // First set up IpAssignment to STATIC.
        Object ipAssignment = getEnumValue("android.net.IpConfiguration$IpAssignment", "STATIC");
        // Works on the shared wifiConf, not on a parameter, so a lookup must have set it first.
        // Assignment is switched to STATIC before the new static settings are attached.
        callMethod(wifiConf, "setIpAssignment", new String[] { "android.net.IpConfiguration$IpAssignment" }, new Object[] { ipAssignment });

        Object staticIpConfig = newInstance("android.net.StaticIpConfiguration");
        Object linkAddress = newInstance("android.net.LinkAddress", new Class<?>[] { InetAddress.class, int.class }, new Object[] { ip, prefixLength });
        setField(staticIpConfig, "ipAddress", linkAddress);
        setField(staticIpConfig, "gateway", gateway);
        // The server list is cleared and then filled with exactly dns1 and dns2, in that order.
        getField(staticIpConfig, "dnsServers", ArrayList.class).clear();
        getField(staticIpConfig, "dnsServers", ArrayList.class).add(dns1);
        getField(staticIpConfig, "dnsServers", ArrayList.class).add(dns2);

        // Attaches the new static settings through the hidden setter, which takes the
        // StaticIpConfiguration type.
        callMethod(wifiConf, "setStaticIpConfiguration", new String[] { "android.net.StaticIpConfiguration" }, new Object[] { staticIpConfig });

        // Unlike the KITKAT setters, this overload pushes and saves the configuration itself, so
        // no commitChange is needed afterwards.
        wifiManager.updateNetwork(wifiConf);
        wifiManager.saveConfiguration();
    }

    /**
     * android 5.0以上将IP获取方式设为静态并创建StaticIpConfiguration
     */
    private static void setStaticIpConfiguration(WifiConfiguration wifiConf) throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, NoSuchFieldException, InstantiationException {

        // 先设置IP获取方式是手动设置的
        Object ipAssignment = getEnumValue("android.net.IpConfiguration$IpAssignment", "STATIC");
        // Switches the given configuration to STATIC through the hidden setter.
        callMethod(wifiConf, "setIpAssignment", new String[] { "android.net.IpConfiguration$IpAssignment" }, new Object[] { ipAssignment });

        // Stores a fresh, empty StaticIpConfiguration in the shared field. Nothing here attaches
        // it to the configuration or saves it.
        staticIpConfig = newInstance("android.net.StaticIpConfiguration");
    }


}
