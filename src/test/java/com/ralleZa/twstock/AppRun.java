package com.ralleZa.twstock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.fail;

/**
 * Runs the app the way a user does: the launcher, taps on views by their text, dialogs, and the
 * main looper idled while background work (AsyncTask, timers, sockets) finishes on real threads.
 */
class AppRun {
    static StandInServer server;

    static void startServer() throws Exception {
        if (server == null) {
            server = StandInServer.start();
        }
    }

    static void stopServer() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Lets the main looper run what is due, with the clock moved on by a frame. */
    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
    }

    /** Idles the main looper until the condition holds, failing after the timeout. */
    static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** During a session, sits out the last half minute of a 5-minute bar, so that all that a test compares reads one bar. */
    static void clearOfABarChange() throws InterruptedException {
        java.util.Calendar now = standin.Market.now();
        int into = now.get(java.util.Calendar.MINUTE) % 5 * 60 + now.get(java.util.Calendar.SECOND);
        if (standin.Market.sessionMinute() < 270 && into >= 270) {
            Thread.sleep((300 - into) * 1000L + 500);
        }
    }

    /** openVC as the launcher starts it; returns the activity it hands on to, set up and resumed. */
    static <T extends templatevc> T launch(Class<T> expected) {
        openVC open = Robolectric.buildActivity(openVC.class).create().get();
        Intent next = Shadows.shadowOf(open).getNextStartedActivity();
        if (!next.getComponent().getClassName().equals(expected.getName())) {
            fail("launcher opened " + next.getComponent().getClassName());
        }
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return activity;
    }

    /** The phone menu after the first start: disclaimer accepted, refresh and database done. */
    static mainvc menuReady() throws Exception {
        startServer();
        final mainvc menu = launch(mainvc.class);
        acceptDisclaimer();
        waitFor("the database", 20000, () -> menu.app.dbtask != null
                && menu.app.dbtask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return menu;
    }

    /** Starts the activity an intent names, as the system would. */
    static <T extends templatevc> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        return c;
    }

    static Intent nextStarted(android.app.Activity from) {
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    /** The visible view showing this text. */
    static View find(View root, String text) {
        List<View> found = new ArrayList<View>();
        collect(root, text, found);
        if (found.isEmpty()) {
            fail("no view shows " + text);
        }
        return found.get(0);
    }

    static void collect(View v, String text, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    static void tap(View root, String text) {
        find(root, text).performClick();
        idle();
    }

    /** Taps the row of a list that shows this text, as the list reports a tap on a row. */
    static void tapItem(android.widget.AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<View> found = new ArrayList<View>();
            collect(list.getChildAt(i), text, found);
            if (!found.isEmpty()) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        fail("no row shows " + text);
    }

    /** All texts shown under a view, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        addTexts(v, out);
        return out;
    }

    static void addTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                addTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void answer(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    /** Agrees to the showing dialog with this title. */
    static void agree(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle()))) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                return;
            }
        }
        fail("no dialog " + title);
    }

    static void acceptDisclaimer() {
        agree("選股達人");
    }
}
