package com.ralverio.magiczither;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalritec.blepiano.PianoConnector;
import com.welranix.piano.standin.StandInPiano;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts MagicZither_Android under Robolectric, prints its screen and reads commands from
 * standard input (see README). Run through JUnit only because Robolectric sets up its sandbox in
 * its runner; it is named so that surefire does not take it for a test.
 */
@RunWith(RobolectricTestRunner.class)
public class MagicZitherLauncher {
    private static final String HELP = "commands: tree | click <id-name> [row] | call <method> [args] | idle [ms]"
            + " | pause | resume | piano | press <key> [velocity] | release <key> | pitch <value>"
            + " | mod <value> | quit";

    private ActivityController<MagicZither_Android> controller;
    private PianoConnector connector;
    private StandInPiano piano;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(MagicZitherLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // a phone whose Bluetooth is on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(MagicZither_Android.class).create().start().resume();
        settle(200);
        printScreen();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while (true) {
            System.out.print("> ");
            System.out.flush();
            if ((line = in.readLine()) == null || line.trim().equals("quit")) {
                break;
            }
            String[] words = line.trim().split("\\s+");
            try {
                if (execute(words)) {
                    printScreen();
                }
            } catch (Exception e) {
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    /** Runs one command; true when the screen should be printed after it. */
    private boolean execute(String[] words) throws Exception {
        switch (words[0]) {
            case "tree":
                return true;
            case "click":
                click(words[1], words.length > 2 ? Integer.parseInt(words[2]) : -1);
                settle(300);
                return true;
            case "call":
                call(words[1], Arrays.copyOfRange(words, 2, words.length));
                settle(300);
                return true;
            case "idle":
                if (words.length > 1) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                }
                settle(200);
                return true;
            case "pause":
                controller.pause();
                return true;
            case "resume":
                controller.resume();
                return true;
            case "piano":
                if (piano == null) {
                    piano = new StandInPiano("LeXueQin", "78:A5:04:8E:3A:37", 7);
                }
                piano.appear(controller.get());
                settle(200);
                return true;
            case "press":
                piano.press(Integer.parseInt(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 100);
                settle(200);
                return false;
            case "release":
                piano.release(Integer.parseInt(words[1]));
                settle(200);
                return false;
            case "pitch":
                piano.pitchWheel(Integer.parseInt(words[1]));
                settle(200);
                return false;
            case "mod":
                piano.modulationWheel(Integer.parseInt(words[1]));
                settle(200);
                return false;
            default:
                System.out.println(HELP);
                return false;
        }
    }

    /**
     * Gives the app's threads time and runs what they posted to the main looper, moving the looper
     * clock along with real time (the app's background loopers post delayed work on it).
     */
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View topWindow() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return controller.get().getWindow().getDecorView();
    }

    private void click(String idName, int row) {
        View top = topWindow();
        Resources res = top.getResources();
        int id = res.getIdentifier(idName, "id", top.getContext().getPackageName());
        if (id == 0) {
            id = res.getIdentifier(idName, "id", "android");
        }
        View view = top.findViewById(id);
        if (view == null) {
            System.out.println("no view " + idName + " on the top window");
        } else if (row >= 0) {
            AdapterView<?> list = (AdapterView<?>) view;
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        } else {
            view.performClick();
        }
    }

    private void call(String name, String[] args) throws Exception {
        if (connector == null) {
            connector = new PianoConnector();
        }
        for (Object target : new Object[] {controller.get(), connector}) {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = types[i] == int.class ? Integer.valueOf(args[i])
                                : types[i] == float.class ? Float.valueOf(args[i])
                                : types[i] == boolean.class ? Boolean.valueOf(args[i]) : (Object) args[i];
                    }
                    Object back = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, values);
                    if (method.getReturnType() != void.class) {
                        System.out.println(name + " returned " + back);
                    }
                    return;
                }
            }
        }
        System.out.println("no public method " + name + " with " + args.length + " arguments");
    }

    private void printScreen() {
        System.out.println("== " + controller.get().getClass().getSimpleName());
        print(controller.get().getWindow().getDecorView(), 1);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog " + dialog.getClass().getSimpleName());
                print(dialog.getWindow().getDecorView(), 1);
            }
        }
    }

    private void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        line.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append('#').append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append('#').append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }
}
