/*
 * Builds and launches an Android share intent for text, an image or a video, optionally aimed at
 * one app. shareByChannel maps a button id to a package-name key and a not-installed message, logs
 * an analytics event and calls startShare. startShare sets the MIME type and extras, resolves
 * matching activities, then either shows a toast or opens a chooser.
 */
package com.evnelia.app.cross.stitch.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.ixtafen.util.DebugConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public class ShareHelper {

    /**
     * Sends no video; the text reaches startShare only for the share_more id, since the other
     * channels pass null content.
     */
    public static boolean share(int id, Context context, String imgPath, String text) {
        return shareByChannel(id, context, imgPath, null, text);
    }


    public static boolean shareByChannel(int id, Context context, String imgPath, String videoPath, String text) {
        boolean isSuccess = false;
        // An id matching no case returns false without logging or sharing.
        switch (id) {
            case R.id.share_wechat:
                MobclickAgent.onEvent(context, "share_wechat");
                isSuccess = startShare("com.tencent.mm", R.string.wechat_not_install, context, imgPath, videoPath, null);
                break;
            case R.id.share_tiktok:
                MobclickAgent.onEvent(context, "share_tiktok");
                isSuccess = startShare("com.ss.android.ugc.aweme", R.string.tiktok_not_install, context, imgPath, videoPath, null);
                break;
            case R.id.share_sina:
                MobclickAgent.onEvent(context, "share_sina");
                isSuccess = startShare("com.sina.weibo", R.string.sina_not_install, context, imgPath, videoPath, null);
                break;
            case R.id.share_more:
                MobclickAgent.onEvent(context, "share_more");
                isSuccess = startShare(null, 0, context, imgPath, videoPath, text);
                break;
        }
        return isSuccess;
    }

    /**
     * A null channelKey means no target app; otherwise this returns false and toasts channelTipId
     * when no resolved activity's package or class name contains the key.
     */
    public static boolean startShare(String channelKey, int channelTipId, Context context, String imgPath, String video, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        // Video takes priority over image; with text and a file the two types are joined, e.g. an
        // image with text gives "image/png;text/plain".
        if (imgPath == null && video == null) intent.setType("text/plain");
        else if (content == null) {
            if (video != null) {
                intent.setType("video/mp4");
            } else {
                intent.setType("image/png");
            }
        } else {
            if (video != null) {
                intent.setType("video/mp4;text/plain");
            } else {
                intent.setType("image/png;text/plain");
            }
        }

        if (imgPath != null || video != null) {
            // The file goes through the app's FileProvider authority, package name plus
            // ".fileprovider"; when both paths are set only the video is attached.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, DebugConfig.packageName + ".fileprovider", new File(video == null ? imgPath : video)));
        }

        if (content != null) {
            intent.putExtra(Intent.EXTRA_TEXT, content);
        }

        boolean installed = true;
        if (channelKey != null) {
            installed = false;
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    // A substring test on lowercased names, so the key must be lowercase to match;
                    // the first matching activity wins.
                    if (info.activityInfo.packageName.toLowerCase().contains(channelKey) || info.activityInfo.name.toLowerCase().contains(channelKey)) {
                        intent.setPackage(info.activityInfo.packageName);
                        installed = true;
                        break;
                    }
                }
            }
        }
        if (!installed) {
            Toast.makeText(context, channelTipId, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // The chooser title depends only on imgPath, so a video without an image gets the link
            // title.
            context.startActivity(Intent.createChooser(intent, context.getString(imgPath == null ? R.string.share_link : R.string.share_work)));
            return true;
        }
    }
}
