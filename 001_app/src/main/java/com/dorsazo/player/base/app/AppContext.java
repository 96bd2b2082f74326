package com.dorsazo.player.base.app;

import app.core.StringUtils;
import app.runtime.AppRuntime;
import ashy.earl.common.task.TaskExecutor;

import android.app.Application;
import android.content.pm.Signature;

/**
 * Process-wide static holder filled once by init; until then the getters return null, 0 or false.
 */
public abstract class AppContext
{
    private static String mainProcess;
    private static String currentProcess;
    private static int processType;
    private static int versionCode;
    private static String appKey;
    private static boolean debugFlag;

    private static TaskExecutor zipLoop;

    /**
     * Certificate supplied as one hex string; the pieces are joined at compile time, so every
     * fragment must stay in order with nothing added between them.
     */
    public static final Signature signature = new Signature(
            "308202c5308201ada003020102020443db4709300d06092a864886f7" +
                    "0d01010b05003013311130" +
                    "0f06035504031308417368794561726c301e170d3133303730313131343832315a17" +
                    "0d3433303632343131343832" +
                    "315a3013311130" +
                    "0f06035504031308417368794561726c30820122300d06092a864886f70d0101010500" +
                    "0382010f003082010a0282" +
                    "010100a77c543657afb5ca9cf9e9196c0713e64ce1eb543741006aaf903015afd6cb2" +
                    "c57b6bef911fd6f1650868" +
                    "857c0d3bbd392dd996f59d7df0ac36f70b66a3694b4a41200a9806b28effd13dae53" +
                    "6b0de2de35187b87637035" +
                    "adb5d4c5c6c2b01992db0ef51b6e505729c4ce956a6085c7fcfc943beec03909c87bb" +
                    "cd14b166e31c3164592f88" +
                    "8d3540de3f294beb6b9b9e5f7ed6f2837cba1d3276dab94eb993e15baef8fd3891f2" +
                    "60b22a7165be8538e5e6433e" +
                    "e2c46310901b4dfeeffed70f4d338b27b9d3dc2d1dd3664960ac716d0ec7655062a3" +
                    "61f1d1118ea7b4ac8ec09fca" +
                    "b17ae7a7b0a57904ebeeeda7ca393176e7dc60d8027bbdcf3833644ef41fc7020301" +
                    "0001a321301f301d0603551d" +
                    "0e041604" +
                    "14abccf01721577f9d6b4ebf278281dbb268f96a7d300d06092a864886f70d01010b05" +
                    "000382010100" +
                    "29e02678748d5c4d9acccbe6adf5e6db0d7e491d78aa50945319f6621d9b05f53883c6" +
                    "77c195fb851ec6962e1bdc" +
                    "818882ca2b29171e2567499184c7e9eee8531013f17aa9def74107f983816802907f7f" +
                    "043f925802966f92dda5bd75" +
                    "d766ca62069ebf8de62d8999cca7f6801670b00457aec344bc617092012e74b62e714e" +
                    "6c8ecb78a62626687e4829" +
                    "c451a40ab6ae8008d375b08567b56488b927ee661c2b629a402efafd41513614d4b2f7" +
                    "5a9a66e3fdcc7bc097b686" +
                    "d2247cf32ba9e9efa9e70be81acbd93289616660cab6e36e1eac528bd0f89c6524cf2" +
                    "3bc9a60243e3b5e7cd6531" +
                    "523684eafe7f981f6b42378959d1e15d53de44dad0428d84ab0");

    /**
     * main must not be null, since equals is called on it. The process name is compared with main
     * plus the suffixes ":background", ":web" and ":hdmi"; any other name leaves processType
     * unchanged, so it stays 0 after a first call.
     */
    public static void init(Application application, String main, String key, int version, boolean isDebug)
    {
        mainProcess = main;
        appKey = key;
        versionCode = version;
        currentProcess = StringUtils.getProcessName();
        debugFlag = isDebug;
        // 进程类型：1 主进程，2 后台进程，3 web进程，4 hdmi进程
        if (mainProcess.equals(currentProcess)) {
            processType = 1;
        } else if ((mainProcess + ":background").equals(currentProcess)) {
            processType = 2;
        } else if ((mainProcess + ":web").equals(currentProcess)) {
            processType = 3;
        } else if ((mainProcess + ":hdmi").equals(currentProcess)) {
            processType = 4;
        }
        // The runtime is initialised only after the process fields are set, so anything it
        // triggers can already read them.
        AppRuntime.init(application);
    }

    public static Application getApplication()
    {
        return (Application) AppRuntime.getContext();
    }

    /**
     * Loop ids are 1 to 6; any other value throws IllegalArgumentException.
     */
    public static TaskExecutor getLoop(int loop)
    {
        switch (loop) {
            case 1: return AppRuntime.getMainLoop();
            case 2: return AppRuntime.getBackgroundLoop();
            case 3: return AppRuntime.getWebLoop();
            case 4: return AppRuntime.getHdmiLoop();
            case 5:
            {
                // Created on the first request for id 5 and reused for later calls.
                if (zipLoop == null) {
                    zipLoop = TaskExecutor.create("zip");
                }
                return zipLoop;
            }
            case 6: return AppRuntime.getHevcLoop();
        }
        throw new IllegalArgumentException("getLoop unknow loop:" + loop);
    }

    public static String getMainProcess()
    {
        return mainProcess;
    }

    public static String getCurrentProcess()
    {
        return currentProcess;
    }

    /**
     * 1 main, 2 background, 3 web, 4 hdmi, 0 when the process name matched none of these or before
     * init.
     */
    public static int getProcessType()
    {
        return processType;
    }

    public static int getVersionCode()
    {
        return versionCode;
    }

    public static String getAppKey()
    {
        return appKey;
    }

    public static boolean isDebug()
    {
        return debugFlag;
    }

}
