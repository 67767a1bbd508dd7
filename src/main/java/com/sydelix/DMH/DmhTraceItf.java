package com.sydelix.DMH;

/**
 * DMH module trace interface definition
 * 
 */

public interface DmhTraceItf
{
    public void dmhTrace(DmhClientItf itf, String line);
}
