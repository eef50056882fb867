package com.syritix.vocabularybuilder;

import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.fcm.Config;
import com.syritix.vocabularybuilder.fcm.ConfigListener;
import com.syritix.vocabularybuilder.fcm.NotificationObserver;
import com.syritix.vocabularybuilder.notification.NotificationHelper;

import java.lang.reflect.Field;

/**
 * Test helper (named in robolectric.properties): Robolectric keeps the app's classes loaded from
 * one test to the next, while Android starts each app in a new process. This clears the app's
 * static state, as a new process would have it, then starts MyApplication as usual.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        clear(Utility.class, "database", null);
        clear(Utility.class, "cipher", null);
        clear(Config.class, "instance", null);
        clear(ConfigListener.class, "instance", null);
        clear(NotificationObserver.class, "instance", null);
        clear(HomeAsyncLoader.class, "initialLoad", true);
        clear(FragmentDrawer.class, "drawerTitles", null);
        for (String field : new String[] {"dailyAlarmManager", "dailyAlarmIntent", "reminderAlarmManager", "reminderIntent"}) {
            clear(NotificationHelper.class, field, null);
        }
        Utility.config = Config.getInstance();
        super.onCreate();
    }

    private static void clear(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
