/*
 * Four distinct int constants, 0 through 3, each used as a CTRL_ index value.
 */
package com.lorretra.tools.network;

public class Constant
{
    public static final int CTRL_SHOW_INDEX = 0;
    public static final int CTRL_DRAWER_INDEX = 1;
    public static final int CTRL_HTTPS_ENABLE = 2;
    public static final int CTRL_POINT_BROADCAST_INSTALL = 3;
}
