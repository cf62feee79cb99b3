/*
 * Sets up the built-in analytics and forwards events to it. init creates the provider once and
 * saves the channel pair once per process. log, count and getUserId pass their calls to the
 * ChannelManager singleton. When Util.analysisSdkExists finds its class, init returns at once and
 * sets up nothing, so callers should run init before logging.
 */
package com.beldedor.channel;

import android.content.Context;
import android.text.TextUtils;

import com.beldedor.ads.tool.ToolLog;

import java.util.Map;

public class BeldedorAnalysis
{
    /**
     * Takes the result of ProviderHelper.init, so a failed init is tried again on the next call.
     */
    private static boolean sProviderCreated;
    /**
     * Becomes true only after saveChannel succeeds; until then every init call tries to save the
     * channel again.
     */
    private static boolean sChannelInited;

    public static void init(Context context, String channel, String sub_channel)
    {
        // Later calls in init get the application context, not the caller's context.
        context = context.getApplicationContext();

        if (Util.analysisSdkExists()) {
            ToolLog.print("已经单独接入了统计SDK，不使用内部统计");
            return;
        }

        ToolLog.print("没有单独接入统计SDK，使用内部统计");
        if (!sProviderCreated) {
            ProviderHelper helper = ProviderHelper.getInstance();
            sProviderCreated = helper.init();
        }

        if (!sChannelInited) {
            ChannelManager manager = ChannelManager.getInstance();

            // A saved channel wins. The stored source and sub-source replace the caller's
            // arguments, so a later call can't overwrite the first pair that was saved.
            final String savedChannel = manager.getSavedChannel(context);
            if (!TextUtils.isEmpty(savedChannel)) {
                channel = manager.getSavedSource(context);
                sub_channel = manager.getSavedSubSource(context);
            }

            // Both values must be non-empty. If either is empty, nothing is saved or recorded and
            // the flag stays false.
            if (!(TextUtils.isEmpty(channel) || TextUtils.isEmpty(sub_channel))) {
                sChannelInited = manager.saveChannel(context, channel, sub_channel, Util.getVersionCode(context));
                manager.record(context, "_CI");
            }
        }
    }

    public static void log(Context context, String action, String tag)
    {
        ChannelManager manager = ChannelManager.getInstance();
        manager.log(context, action, tag);
    }

    public static void log(Context context, String action, Map<String, String> maps)
    {
        ChannelManager manager = ChannelManager.getInstance();
        manager.log(context, action, maps);
    }

    public static void count(Context context, String action)
    {
        ChannelManager manager = ChannelManager.getInstance();
        manager.count(context, action);
    }

    public static String getUserId(Context context)
    {
        ChannelManager manager = ChannelManager.getInstance();
        return manager.getUserId(context);
    }

    public static void enableDebugMode(boolean debug)
    {
        ChannelManager manager = ChannelManager.getInstance();
        manager.setDebug(debug);

        String message;
        // The debug flag is still passed to the manager, but the message reports debug as off
        // whenever the separate SDK is present.
        if (Util.analysisSdkExists()) {
            message = "聚合广告内置统计包，关闭debug模式！！！";
        } else {
            message = "聚合广告内置统计包，" + ((debug) ? "开启debug模式！！！" : "关闭debug模式！！！");
        }

        ToolLog.print(message);
    }
}
