package com.fennevio.biom.commanderlink;

import com.fennevio.biom.commanderlink.controller.AppInfoManager;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.util.HttpClientHelper;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new application for every test while static fields live on: the process-wide
 * singletons of the previous test's application are forgotten before the app starts again.
 */
public class TestCommanderApplication extends CommanderApplication {

    @Override
    public void onCreate() {
        clear(AppInfoManager.class, "db_Info");
        clear(CentralDataEngine.class, "mEngine");
        HttpClientHelper.resetHttpClientHelper();
        super.onCreate();
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
