/*
 * Click event payload on top of the common header fields. The constructor fixes op to "click", and
 * PointEventUtils fills the rest.
 */
package com.lorretra.tools.network;

public class ClickHeader extends CommonHeader
{
    String op;
    String module;
    String resourceType;
    String appName;
    String packageAppName;
    String appId;
    String appFrom;
    String position;
    String clickId;

    public ClickHeader()
    {
        op = "click";
    }
}
