/*
 * Factory methods that build click and crash payloads for NetworkRequest.sendPointEvent. Each
 * creates a header, fills the shared fields through initCommonHeader, then sets its own fields.
 * Any click field that is not taken as a parameter gets the placeholder "-1", except clickId,
 * which is set only by the eight-argument overload. The overloads differ only in which fields come
 * from arguments.
 */
package com.lorretra.tools.network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorretra.tools.MyApplication;

public class PointEventUtils
{
    /**
     * Only module comes from the caller. Every other click field is "-1", and clickId stays null,
     * so Gson leaves it out.
     */
    public static ClickHeader getClickHeader(String module)
    {
        ClickHeader clickHeader = new ClickHeader();
        initCommonHeader(clickHeader);
        clickHeader.module = module;
        clickHeader.resourceType = "-1";
        clickHeader.appName = "-1";
        clickHeader.packageAppName = "-1";
        clickHeader.appId = "-1";
        clickHeader.appFrom = "-1";
        clickHeader.position = "-1";
        return clickHeader;
    }

    /**
     * Same as the one-argument form, except resourceType comes from the caller.
     */
    public static ClickHeader getClickHeader(String module, String resourceType)
    {
        ClickHeader clickHeader = new ClickHeader();
        initCommonHeader(clickHeader);
        clickHeader.module = module;
        clickHeader.resourceType = resourceType;
        clickHeader.appName = "-1";
        clickHeader.packageAppName = "-1";
        clickHeader.appId = "-1";
        clickHeader.appFrom = "-1";
        clickHeader.position = "-1";
        return clickHeader;
    }

    /**
     * Argument order here is packageAppName before appName, the reverse of the longer overloads.
     * Swapping them compiles fine but mislabels the report.
     */
    public static ClickHeader getClickHeader(String module, String packageAppName, String appName)
    {
        ClickHeader clickHeader = new ClickHeader();
        initCommonHeader(clickHeader);
        clickHeader.module = module;
        clickHeader.resourceType = "-1";
        clickHeader.appName = appName;
        clickHeader.packageAppName = packageAppName;
        clickHeader.appId = "-1";
        clickHeader.appFrom = "-1";
        clickHeader.position = "-1";
        return clickHeader;
    }

    public static ClickHeader getClickHeader(String module, String resourceType, String appName, String packageAppName, String appFrom)
    {
        ClickHeader clickHeader = new ClickHeader();
        initCommonHeader(clickHeader);
        clickHeader.module = module;
        clickHeader.resourceType = resourceType;
        clickHeader.appName = appName;
        clickHeader.packageAppName = packageAppName;
        clickHeader.appId = "-1";
        clickHeader.appFrom = appFrom;
        clickHeader.position = "-1";
        return clickHeader;
    }

    /**
     * position is an int turned into text, so 3 becomes "3"; appId stays "-1".
     */
    public static ClickHeader getClickHeader(String module, String resourceType, String appName, String packageAppName, String appFrom, int position)
    {
        ClickHeader clickHeader = new ClickHeader();
        initCommonHeader(clickHeader);
        clickHeader.module = module;
        clickHeader.resourceType = resourceType;
        clickHeader.appName = appName;
        clickHeader.packageAppName = packageAppName;
        clickHeader.appId = "-1";
        clickHeader.appFrom = appFrom;
        clickHeader.position = position + "";
        return clickHeader;
    }

    /**
     * Every click field except clickId comes from the caller, and position is passed as text.
     */
    public static ClickHeader getClickHeader(String module, String resourceType, String appName, String packageAppName, String appId, String appFrom, String position)
    {
        ClickHeader clickHeader = new ClickHeader();
        initCommonHeader(clickHeader);
        clickHeader.module = module;
        clickHeader.resourceType = resourceType;
        clickHeader.appName = appName;
        clickHeader.packageAppName = packageAppName;
        clickHeader.appId = appId;
        clickHeader.appFrom = appFrom;
        clickHeader.position = position;
        return clickHeader;
    }

    /**
     * The only overload that fills clickId; all eight values come from the caller.
     */
    public static ClickHeader getClickHeader(String module, String resourceType, String appName, String packageAppName, String appId, String appFrom, String position, String clickId)
    {
        ClickHeader clickHeader = new ClickHeader();
        initCommonHeader(clickHeader);
        clickHeader.module = module;
        clickHeader.resourceType = resourceType;
        clickHeader.appName = appName;
        clickHeader.packageAppName = packageAppName;
        clickHeader.appId = appId;
        clickHeader.appFrom = appFrom;
        clickHeader.position = position;
        clickHeader.clickId = clickId;
        return clickHeader;
    }

    /**
     * op and module come from the CrashHeader constructor. Note the parameter order appName,
     * packageAppName, packageAppVer, crashType.
     */
    public static CrashHeader getCrashHeader(String appName, String packageAppName, String packageAppVer, String crashType)
    {
        CrashHeader crashHeader = new CrashHeader();
        initCommonHeader(crashHeader);
        crashHeader.crashType = crashType;
        crashHeader.packageAppName = packageAppName;
        crashHeader.appName = appName;
        crashHeader.packageAppVer = packageAppVer;
        return crashHeader;
    }



    /**
     * Fills the fields every payload shares. action is a constant, channel and MAC come from
     * Property, and marketVersion is "tools_" followed by the versionName of com.lorretra.tools.
     * For example, versionName "1.2" gives "tools_1.2". It relies on MyApplication.getInstance()
     * being ready.
     */
    public static void initCommonHeader(CommonHeader commonHeader)
    {
        commonHeader.action = "postpcmanagementop";
        commonHeader.channelId = Property.getChannel();
        commonHeader.mac = Property.getHostMacProp();
        String version = "";
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = MyApplication.getInstance().getPackageManager()
                    .getPackageInfo("com.lorretra.tools",
                            0);
            version = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            // If com.lorretra.tools is not installed, marketVersion becomes "tools_-1".
            version = "-1";
        }
        commonHeader.marketVersion = "tools_" + version;
        commonHeader.version = Property.getMemuVersion();
        // userName is always the placeholder "-1"; no builder here takes it as an argument.
        commonHeader.userName = "-1";
    }


}
