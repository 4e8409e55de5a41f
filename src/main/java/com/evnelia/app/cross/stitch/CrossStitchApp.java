package com.evnelia.app.cross.stitch;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.config.WatchAdConfig;
import com.evnelia.app.cross.stitch.dao.DaoMaster;
import com.evnelia.app.cross.stitch.dao.DaoSession;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.kotlin.DailyEventManager;
import com.evnelia.app.cross.stitch.receiver.LocaleChangeReceiver;
import com.ixtafen.abstractadlib.AdManager;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;
import com.ixtafen.util.DebugConfig;

/**
 * The application. It holds the process-wide context and the one database session that every
 * repository shares, loads the config state and starts the SDKs.
 */
public class CrossStitchApp extends Application {
    public static CrossStitchApp instances;
    public static Context context;
    private DaoSession daoSession;

    public static CrossStitchApp c() {
        return instances;
    }

    public static Context getContext() {
        return context;
    }

    public DaoSession b() {
        return daoSession;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: the Kotlin objects (AppSettings, Item, ...) read instances when they load.
        instances = this;
        context = this;
        DebugConfig.init(this);
        daoSession = DaoMaster.newDevSession(this, "cross_stitch");
        AppConfig.configVersion = SharedPreferencesUtil.getInt(this, "version", 0);
        // Takes the device language and loads the names from language.json, as on a locale change.
        new LocaleChangeReceiver().onReceive(this, new Intent(Intent.ACTION_LOCALE_CHANGED));
        AdManager.INSTANCE.initSdk(this, null);
        Adjust.onCreate(new AdjustConfig(this, getString(R.string.adjust_token), AdjustConfig.ENVIRONMENT_PRODUCTION));

        // Day bookkeeping: the first day is kept for the day-1 and day-7 events, and on the first
        // start of a day the daily flags and the video count start again.
        int today = AppSettings.INSTANCE.getPolicyValue();
        if (AppSettings.INSTANCE.getFirstDate().b() == 0) {
            AppSettings.INSTANCE.getFirstDate().c(today);
        }
        if (AppSettings.INSTANCE.getLastOpenDate().b() != today) {
            AppSettings.INSTANCE.getLastOpenDate().c(today);
            AppSettings.INSTANCE.getDailyState().h();
            WatchAdConfig.INSTANCE.getWatchTimes().c(0);
        }
        DailyEventManager.INSTANCE.updateLastEventDate();
    }
}
