/*
 * String constants for request URLs: a base host, the event-posting path with its action query,
 * and a test-server host.
 */
package com.lorretra.tools.network;

public class NetworkConstant
{

    public static final String BASE_URL = "http://www.toolsvendor.example/";

    /**
     * 发送埋点
     */
    public static final String SEND_EVENT_URL = "new_market/index.php?action=PostMarketStats";

    /**
     * 测试服的域名
     */
    public static final String TEST_URL = "http://192.168.1.88/";

}
