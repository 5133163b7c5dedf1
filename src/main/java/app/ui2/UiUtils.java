/*
 * Static UI helpers fall into three groups. Layout direction and text gravity follow the stored
 * control side, which loadUiSettings reads from two SharedPreferences files. Null checks throw a
 * NullPointerException whose stack trace trimStackTrace cuts so it starts at the caller rather
 * than inside this class. The rest are null-safe equality and a pooling-container release hook.
 */
package app.ui2;

import app.ui.ControlSide;
import app.ui.StartBehavior;
import app.ui.ThemeMode;
import app.ui.UiSettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.customview.poolingcontainer.PoolingContainer;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;

public abstract class UiUtils {
    public static long timestamp;
    public static Method cachedMethod;

    public static void applyLayoutDirection(Context context, View view) {
        if (view == null) return;
        // A LEFT control side switches the view to right-to-left, swapping start and end;
        // otherwise the view is forced to left-to-right.
        view.setLayoutDirection(isLeftHanded(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    public static void applyGravity(Context context, TextView... views) {
        // Horizontal gravity follows the same rule: RIGHT for a left control side, LEFT otherwise.
        int direction = isLeftHanded(context) ? Gravity.RIGHT : Gravity.LEFT;
        for (TextView view : views) {
            if (view != null) {
                // Only the vertical bits are kept, so CENTER_VERTICAL|LEFT becomes
                // CENTER_VERTICAL|RIGHT under a left setting; null entries in the varargs are
                // skipped.
                int vertical = view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                view.setGravity(direction | vertical);
            }
        }
    }

    public static boolean areEqual(Object a, Object b) {
        // Two nulls are equal, and null never equals a non-null value; otherwise a.equals(b)
        // decides.
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    public static final void notifyPoolingContainers(View view) {
        PoolingContainer.callPoolingContainerOnRelease(view);
    }

    public static void checkNotNull(Object obj) {
        if (obj == null) {
            NullPointerException e = new NullPointerException();
            trimStackTrace(e, UiUtils.class.getName());
            throw e;
        }
    }

    public static void checkNotNullWithMessage(Object obj, String message) {
        if (obj == null) {
            NullPointerException e = new NullPointerException(message);
            trimStackTrace(e, UiUtils.class.getName());
            throw e;
        }
    }

    public static void checkNotNullSerializable(Serializable obj, String name) {
        if (obj == null) {
            NullPointerException e = new NullPointerException(name.concat(" must not be null"));
            trimStackTrace(e, UiUtils.class.getName());
            throw e;
        }
    }

    public static void checkParameterNotNull(Object obj, String name) {
        if (obj == null) {
            // The walk skips earlier frames that are not of this class, then the UiUtils frames
            // themselves, and lands on the caller. A null source in copyLongs therefore names
            // app.array.CopyArraysKt.copyLongs and parameter <this>.
            StackTraceElement[] frames = Thread.currentThread().getStackTrace();
            String className = UiUtils.class.getName();
            int index = 0;

            // skip to the first frame of this class, then past it to its caller
            while (!frames[index].getClassName().equals(className)) {
                index++;
            }
            while (frames[index].getClassName().equals(className)) {
                index++;
            }

            StackTraceElement frame = frames[index];
            String message = "Parameter specified as non-null is null: method " + frame.getClassName() + "." + frame.getMethodName() + ", parameter " + name;
            NullPointerException e = new NullPointerException(message);

            trimStackTrace(e, UiUtils.class.getName());
            throw e;
        }
    }

    /**
     * A stored side of LEFT is what counts as left-handed.
     */
    public static boolean isLeftHanded(Context context) {
        return loadUiSettings(context).controlSide == ControlSide.LEFT;
    }

    /**
     * Missing or unknown stored values fall back to their defaults.
     */
    public static UiSettings loadUiSettings(Context context) {
        SharedPreferences uiPrefs = context.getSharedPreferences("ui_settings", Context.MODE_PRIVATE);
        // Start behavior defaults from a boolean in sorting_settings, true giving START_ONLY and
        // false NEVER; a stored start_behavior name overrides it.
        StartBehavior startBehavior = context.getSharedPreferences("sorting_settings", Context.MODE_PRIVATE)
                .getBoolean("always_start_favorites", false)
                ? StartBehavior.START_ONLY : StartBehavior.NEVER;
        String startValue = uiPrefs.getString("start_behavior", null);
        String sideValue = uiPrefs.getString("control_side", null);
        String themeValue = uiPrefs.getString("theme_mode", null);
        // An unknown stored name makes valueOf throw IllegalArgumentException, which is swallowed
        // so the default stays.
        if (startValue != null) {
            try {
                startBehavior = StartBehavior.valueOf(startValue);
            } catch (IllegalArgumentException e) {
            }
        }
        // With nothing valid stored, the side is RIGHT and the theme SYSTEM.
        ControlSide controlSide = ControlSide.RIGHT;
        if (sideValue != null) {
            try {
                controlSide = ControlSide.valueOf(sideValue);
            } catch (IllegalArgumentException e) {
            }
        }
        ThemeMode themeMode = ThemeMode.SYSTEM;
        if (themeValue != null) {
            try {
                themeMode = ThemeMode.valueOf(themeValue);
            } catch (IllegalArgumentException e) {
            }
        }
        UiSettings settings = new UiSettings(startBehavior, controlSide, themeMode);
        return settings;
    }

    public static void trimStackTrace(RuntimeException exception, String targetClass) {
        StackTraceElement[] stack = exception.getStackTrace();
        // index stays -1 when the class never appears, so copyOfRange starts at 0 and the trace is
        // kept whole. Frames [UiUtils.checkNotNull, Caller.run, …] become [Caller.run, …].
        int index = -1;
        int length = stack.length;

        // drop every frame up to and including the last one of the target class
        for (int i = 0; i < length; i++) {
            if (targetClass.equals(stack[i].getClassName())) {
                index = i;
            }
        }

        StackTraceElement[] trimmed = Arrays.copyOfRange(stack, index + 1, stack.length);
        exception.setStackTrace(trimmed);
    }
}
