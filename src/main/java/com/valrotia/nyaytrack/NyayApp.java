package com.valrotia.nyaytrack;

import android.app.Application;

/** Sets up notification channels, portal alert scheduling and the GPS keeper at process start. */
public class NyayApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Each step has its own try, so one failure does not stop the rest of startup.
        try { NyayNotify.ensureChannels(this); } catch (Exception ignored) {}
        try {
            PortalNotifyScheduler.ensure(this);
            PortalNotifyAlarm.ensure(this);
        } catch (Exception ignored) {}
        try { FieldDutyGpsKeeper.ensureRunning(this); } catch (Exception ignored) {}
    }
}
