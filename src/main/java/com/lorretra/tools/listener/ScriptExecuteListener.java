package com.lorretra.tools.listener;

public interface ScriptExecuteListener
{
    void execute(String str, int type);

    void cancel();
}
