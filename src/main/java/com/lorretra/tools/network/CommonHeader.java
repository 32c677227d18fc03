package com.lorretra.tools.network;

/**
 * Fields shared by every report; Gson writes them together with subclass fields.
 */
public class CommonHeader
{
    String action;
    String channelId;
    String mac; //host 机器 mac
    String marketVersion;
    String version; //pc memu 版本
    String userName;
}
