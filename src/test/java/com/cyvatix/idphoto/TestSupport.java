package com.cyvatix.idphoto;

import java.lang.reflect.Field;

/**
 * The app's singletons live as long as the process; each Robolectric test starts a new
 * Application, so tests drop the ones that hold the previous Application's files or database.
 */
public final class TestSupport {

    public static void resetSingleton(Class<?> type) {
        try {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
