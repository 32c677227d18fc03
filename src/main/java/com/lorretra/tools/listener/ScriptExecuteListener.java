/*
 * Two-method callback: execute receives a package name with an int type, and cancel takes nothing.
 */
package com.lorretra.tools.listener;

public interface ScriptExecuteListener
{
    void execute(String packageName, int type);

    void cancel();
}
