/*
 * Gives each test a fresh MainActivity under Robolectric and drives its dialogs through the static
 * Dialogs.dialog field, which the helpers read as the dialog now open. Before every test, each
 * public AppSettings field is restored to the value it had when this class loaded, and the default
 * locale is set to US. After every test the activity is torn down. Helpers run the main looper
 * after each simulated tap, because dialog changes are posted rather than done at once. waitFor
 * polls for results that arrive later.
 */
package com.calrelia.calrelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.common.AppSettings;

/** Starts MainActivity with default settings and walks its dialogs as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** The settings' start values, taken before any test changes them. */
    private static final java.util.Map<Field, Object> DEFAULTS = new java.util.HashMap<>();

    static
    {
        try
        {
            // getFields returns only public fields, and get(null) reads them as statics.
            for (Field f : AppSettings.class.getFields())
                DEFAULTS.put(f, f.get(null));
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    @Before
    public void resetSettings() throws Exception
    {
        Locale.setDefault(Locale.US);
        for (java.util.Map.Entry<Field, Object> e : DEFAULTS.entrySet())
            e.getKey().set(null, e.getValue());
    }

    @After
    public void stopActivity()
    {
        // Null when the test never called start().
        if (controller != null)
            controller.pause().stop().destroy();
        Locale.setDefault(Locale.US);
    }

    protected MainActivity start()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // setup() has already run the lifecycle to resumed; idling then runs anything the activity
        // posted while starting.
        idle();
        return activity;
    }

    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            // The sleep gives worker threads time to post their results; the idle after the loop
            // runs whatever the last post queued.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        idle();
    }

    protected static AlertDialog dialog()
    {
        return Dialogs.dialog;
    }

    /** Taps row `row` of the current list dialog. */
    protected static void tapRow(int row)
    {
        shadowOf(Dialogs.dialog).clickOnItem(row);
        idle();
    }

    protected static void press(int button)
    {
        Dialogs.dialog.getButton(button).performClick();
        idle();
    }

    protected static void cancel()
    {
        press(DialogInterface.BUTTON_NEGATIVE);
    }

    /** Opens the main menu with the button, then the given rows in turn. */
    protected void menu(int... rows)
    {
        activity.findViewById(R.id.btMenu).performClick();
        idle();
        // Each tap reads Dialogs.dialog anew, so every row is tapped in whatever dialog the
        // previous tap opened.
        for (int row : rows)
            tapRow(row);
    }

    protected static String title()
    {
        return shadowOf(Dialogs.dialog).getTitle().toString();
    }

    protected static <T extends View> T find(int id)
    {
        return Dialogs.dialog.findViewById(id);
    }

    protected static View row(ListView list, int position)
    {
        // Builds a fresh row view from the adapter rather than reading a visible child, so it
        // works even when the list has not been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    protected static void tap(ListView list, int position)
    {
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    protected static void longTap(ListView list, int position)
    {
        // Calls the listener directly; with no long-click listener set this throws
        // NullPointerException.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        idle();
    }

    protected static String string(int id)
    {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
