/*
 * Crash report payload built on the common header. Its fields are public so
 * PointEventUtils.getCrashHeader can fill them, and Gson serializes each under its field name.
 */
package com.lorretra.tools.network;

public class CrashHeader extends CommonHeader
{
    public String op;
    /**
     * 模块
     */
    public String module;

    /**
     * app名字
     */
    public String appName;
    /**
     * 包名
     */
    public String packageAppName;
    /**
     * app的版本号
     */
    public String packageAppVer;
    /**
     * 错误类型
     */
    public String crashType;
    /**
     * 崩溃信息
     */
    public String crashInfo;

    /**
     * op and module are fixed here. getCrashHeader never sets crashInfo, so it stays null and Gson
     * leaves it out of the JSON.
     */
    public CrashHeader()
    {
        op = "crash";
        module = "launcher-app_crash";
    }
}
