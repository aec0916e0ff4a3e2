/*
 * Runs the app inside the Robolectric sandbox as an interactive session on standard input. run
 * prepares Bluetooth and volume, calls launch, and then handles each line. execute performs the
 * command, followStartedActivities turns intents the app started into new screens or printed
 * lines, printSounds and printPianoMessages report what the command caused, and printScreen prints
 * the view tree when the screen may have changed. launch sets controller, the main activity at the
 * bottom of screens, and most commands use it. call makes connector when first needed, while piano
 * and pianoMessagesShown outlive restart.
 */
package com.ralverio.magiczither;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalritec.blepiano.PianoConnector;
import com.jalritec.blepiano.PianoMacKeeper;
import com.umeng.analytics.MobclickAgent;
import com.welranix.piano.BluetoothConnectProxy;
import com.welranix.piano.standin.StandInPiano;
import com.welranix.piano.util.FileUtils;
import com.welranix.piano.util.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MagicZither_Android under Robolectric, prints its screen and reads commands from
 * standard input (see README). Run through JUnit only because Robolectric sets up its sandbox in
 * its runner; it is named so that surefire does not take it for a test.
 */
@RunWith(RobolectricTestRunner.class)
public class MagicZitherLauncher {
    /**
     * Printed after the first screen and again for any unknown word, so it should list the same
     * commands as execute.
     */
    private static final String HELP = "commands: tree | click <id-name> [row] | call <method> [args] | idle [ms]"
            + " | pause | resume | piano | press <key> [velocity] | release <key> | pitch <value>"
            + " | mod <value> | vanish | bluetooth on|off | online <key> <value> | restart | quit";

    /**
     * The app's main activity: pause, resume, online and piano act on it even when another screen
     * is on top, and call uses it for every Context parameter.
     */
    private ActivityController<MagicZither_Android> controller;
    /** the activities on screen, the app's first and the top one last */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * Made by the first call command and cleared by launch, so after restart call gets a new one.
     */
    private PianoConnector connector;
    /**
     * Made by the first piano command and kept across restart; press, release, pitch and mod throw
     * while it is null, and run shows that as an error.
     */
    private StandInPiano piano;
    /**
     * How many received piano messages have been printed; it is kept across restart like piano, so
     * no message prints twice.
     */
    private int pianoMessagesShown;

    /**
     * JUnitCore runs the one test so that Robolectric's runner builds the sandbox; after each
     * failure's trace is printed, the exit code is 0 only when the test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(MagicZitherLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // a phone whose Bluetooth is on and whose media volume is half way up
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        launch();
        printScreen();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while (true) {
            System.out.print("> ");
            System.out.flush();
            // readLine gives null at end of input, which ends the loop the same way quit does.
            if ((line = in.readLine()) == null || line.trim().equals("quit")) {
                break;
            }
            // An empty line splits into one empty word, which execute answers with the help text.
            String[] words = line.trim().split("\\s+");
            try {
                boolean screenChanged = execute(words);
                // Runs whatever execute returned, so an activity started by any command becomes
                // the screen; |= keeps either reason to print.
                screenChanged |= followStartedActivities();
                printSounds();
                printPianoMessages();
                if (screenChanged) {
                    printScreen();
                }
            } catch (Exception e) {
                // Method.invoke wraps what the app's method threw, so its cause is what gets
                // printed; a missing word or a bad number also lands here, and the loop goes on.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    /** Starts MagicZither_Android as a new launch of the app and waits until its sounds are loaded. */
    private void launch() throws InterruptedException {
        // Counts the initSound log entries before launching, so on restart the wait below needs a
        // new entry and does not stop on the previous launch's.
        int loaded = ShadowLog.getLogsForTag("initSound").size();
        controller = Robolectric.buildActivity(MagicZither_Android.class).create().start().resume();
        screens.clear();
        screens.add(controller);
        connector = null;
        // Polls in 10 ms steps, at least once, until that count grows.
        do {
            settle(10);
        } while (ShadowLog.getLogsForTag("initSound").size() == loaded);
    }

    private ActivityController<? extends Activity> top() {
        return screens.get(screens.size() - 1);
    }

    /** Runs one command; true when the screen should be printed after it. */
    private boolean execute(String[] words) throws Exception {
        // Commands that may change views settle and return true; press, release, pitch, mod,
        // bluetooth and online return false, and their effect shows in the sound and piano lines
        // instead.
        switch (words[0]) {
            case "tree":
                return true;
            case "click":
                // Without a row, -1 makes click tap the view; with a row, click clicks that list
                // item.
                click(words[1], words.length > 2 ? Integer.parseInt(words[2]) : -1);
                settle(300);
                return true;
            case "call":
                call(words[1], Arrays.copyOfRange(words, 2, words.length));
                settle(300);
                return true;
            case "idle":
                settle(words.length > 1 ? Long.parseLong(words[1]) : 200);
                return true;
            case "pause":
                controller.pause();
                return true;
            case "resume":
                controller.resume();
                return true;
            case "piano":
                if (piano == null) {
                    // Built once and reused, so later piano commands make the same piano appear
                    // again.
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
            case "vanish":
                piano.vanish();
                settle(300);
                return true;
            case "bluetooth":
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(words[1].equals("on"));
                return false;
            case "online":
                // Stores the remaining words, joined by single spaces, under the key in
                // MobclickAgent.CONFIG_PREFS; with no words the value is an empty string, and
                // commit writes it before the next command.
                controller.get().getSharedPreferences(MobclickAgent.CONFIG_PREFS, Context.MODE_PRIVATE).edit()
                        .putString(words[1], String.join(" ", Arrays.copyOfRange(words, 2, words.length))).commit();
                return false;
            case "restart":
                // Closes from the top down, each screen before the one under it.
                for (int i = screens.size() - 1; i >= 0; i--) {
                    screens.get(i).close();
                }
                // Forgets earlier dialogs, so topWindow and printScreen see only those of the new
                // launch.
                ShadowDialog.reset();
                launch();
                return true;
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
        // Each step moves the looper clock 10 ms and sleeps 10 ms, keeping both clocks together;
        // settle(300) takes about 30 steps, and settle(0) still takes one.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Follows what the last command started: an activity of this app is created with its intent and
     * becomes the screen (the one under it paused), any other intent is printed. A screen that
     * finished is closed and the one under it resumed. True when the screen changed.
     */
    private boolean followStartedActivities() throws Exception {
        boolean changed = false;
        Intent intent;
        // Takes each intent the app started since the last command until none are left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            // Only an intent whose component is in this app's package opens a screen; every other
            // intent, including one with no component, is printed.
            if (component != null && component.getPackageName().equals(controller.get().getPackageName())) {
                top().pause();
                // setup runs the new activity's lifecycle through resume with the intent it was
                // started by, so its extras are there; an unknown class name throws, and run
                // prints it.
                screens.add(Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup());
                changed = true;
            } else {
                System.out.println("started: " + intent.getAction() + (intent.getData() != null ? " " + intent.getDataString() : "")
                        + (component != null ? " " + component.flattenToShortString() : ""));
            }
        }
        // Only screens above the main activity are closed, and the one below each is resumed.
        while (screens.size() > 1 && top().get().isFinishing()) {
            screens.remove(screens.size() - 1).close();
            top().resume();
            changed = true;
        }
        return changed;
    }

    /** Each sound played since the last command, by its resource name, from what SoundPool recorded. */
    private void printSounds() throws Exception {
        // Reads the app's static SoundPool field sp through its shadow.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getStaticField(MagicZither_Android.class, "sp"));
        // Only sounds loaded from raw resources are printed, each by its field name in R.raw; the
        // volume shown is the left channel.
        for (Field raw : R.raw.class.getFields()) {
            for (ShadowSoundPool.Playback play : sounds.getResourcePlaybacks(raw.getInt(null))) {
                System.out.println(String.format(Locale.ROOT, "sound: %s volume %.2f rate %s", raw.getName(), play.leftVolume, play.rate));
            }
        }
        // Clearing the record keeps the next command's output to its own plays.
        sounds.clearPlayed();
    }

    /** Each message the stand-in piano received since the last command. */
    private void printPianoMessages() {
        if (piano != null) {
            List<byte[]> received = piano.received();
            // Continues from the last printed index, so each message is printed once.
            for (; pianoMessagesShown < received.size(); pianoMessagesShown++) {
                System.out.println("piano: " + Utils.toHexString(received.get(pianoMessagesShown)));
            }
        }
    }

    private View topWindow() {
        // Dialogs count only while the main activity is on top; the newest dialog still showing
        // takes the tap, or else the activity's own window does.
        if (top() == controller) {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                if (dialogs.get(i).isShowing()) {
                    return dialogs.get(i).getWindow().getDecorView();
                }
            }
        }
        return top().get().getWindow().getDecorView();
    }

    private void click(String idName, int row) {
        View top = topWindow();
        Resources res = top.getResources();
        // The app's package is searched first, then android's for framework ids; getIdentifier
        // returns 0 when the name is not found there.
        int id = res.getIdentifier(idName, "id", top.getContext().getPackageName());
        if (id == 0) {
            id = res.getIdentifier(idName, "id", "android");
        }
        View view = top.findViewById(id);
        if (view == null) {
            System.out.println("no view " + idName + " on the top window");
        } else if (row >= 0) {
            AdapterView<?> list = (AdapterView<?>) view;
            // The row's view comes fresh from the adapter, so the row need not be on screen;
            // position and id are both the row.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        } else {
            // a tap, as a finger gives it: some buttons act on the touch rather than on the click
            long now = SystemClock.uptimeMillis();
            // A down and an up at (1, 1) with one time make a tap that touch listeners see as well
            // as click listeners.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }

    /**
     * Calls the first public method of that name whose parameters the words fit, on the app, the
     * PianoConnector, the account store, the piano SDK's proxy, or statically on PianoMacKeeper
     * and FileUtils.
     */
    private void call(String name, String[] args) throws Exception {
        if (connector == null) {
            connector = new PianoConnector();
        }
        MagicZither_Android app = controller.get();
        // The order of these targets decides which method runs when several have a fitting method
        // of that name.
        for (Object target : new Object[] {app, connector, AccountInfoManager.sharedManager(),
                BluetoothConnectProxy.getConnectProxyInstance(app), PianoMacKeeper.class, FileUtils.class}) {
            // A Class target offers its own public methods, static ones included, and an object
            // offers those of its runtime class.
            for (Method method : (target instanceof Class ? (Class<?>) target : target.getClass()).getMethods()) {
                // Only methods of that name are tried; a word that does not parse as its
                // parameter's type throws out of call rather than moving on to the next method.
                Object[] values = method.getName().equals(name) ? arguments(method.getParameterTypes(), args) : null;
                if (values != null) {
                    Object back = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, values);
                    if (method.getReturnType() != void.class) {
                        System.out.println(name + " returned " + describe(back));
                    }
                    return;
                }
            }
        }
        System.out.println("no public method " + name + " with " + args.length + " arguments");
    }

    /**
     * The values for these parameters, or null when the words do not fit them: a Context is the
     * running activity and an interface a listener that prints its callbacks, neither taking a word.
     */
    private Object[] arguments(Class<?>[] types, String[] words) throws Exception {
        // For (Context, int, an interface) and the words [5], the values are the activity, 5 and a
        // printing listener; [5, 6] gives null because a word is left over, and no words gives
        // null because the int has none.
        Object[] values = new Object[types.length];
        int word = 0;
        for (int i = 0; i < types.length; i++) {
            if (Context.class.isAssignableFrom(types[i])) {
                values[i] = controller.get();
            } else if (types[i].isInterface()) {
                values[i] = listener(types[i]);
            } else if (word == words.length || (values[i] = value(types[i], words[word++])) == null) {
                return null;
            }
        }
        return word == words.length ? values : null;
    }

    /** A typed word as a value of the type, or null for a type that no word gives. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Class<?> type, String word) throws Exception {
        if (type == int.class) {
            return Integer.valueOf(word);
        } else if (type == float.class) {
            return Float.valueOf(word);
        } else if (type == boolean.class) {
            // Boolean.valueOf gives true only for true in any letter case, and false for any other
            // word.
            return Boolean.valueOf(word);
        } else if (type == String.class) {
            return word;
        } else if (type == byte[].class) {
            return word.getBytes(StandardCharsets.UTF_8);
        } else if (type == String[].class) {
            return word.split(",");
        } else if (type == JSONObject.class) {
            // The JSON must be one word, since the line was split on whitespace.
            return new JSONObject(word);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, word);
        }
        return null;
    }

    /** A listener of the interface that prints each callback as "callback <method> <args>". */
    private static Object listener(final Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // equals, hashCode and toString are answered here, so the listener behaves in sets
                // and maps and prints as launcher plus the interface name.
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return "launcher " + type.getSimpleName();
                    }
                }
                StringBuilder line = new StringBuilder("callback ").append(method.getName());
                for (Object arg : args == null ? new Object[0] : args) {
                    line.append(' ').append(arg);
                }
                System.out.println(line);
                return null;
            }
        });
    }

    /** A returned value as it reads, arrays and the arrays a map holds with their elements. */
    private static String describe(Object value) {
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        } else if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // text.length() > 1 is false only right after the opening brace, so the separator
                // comes before every entry but the first; values are described again so that
                // arrays inside the map show their elements.
                text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(describe(entry.getValue()));
            }
            return text.append('}').toString();
        }
        return String.valueOf(value);
    }

    private void printScreen() {
        System.out.println("== " + top().get().getClass().getSimpleName());
        print(top().get().getWindow().getDecorView(), 1);
        // Dialogs are printed only under the main activity, as topWindow reaches them only there.
        if (top() != controller) {
            return;
        }
        // a dialog shown again is listed again: print it once
        for (Dialog dialog : new LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                System.out.println("== dialog " + dialog.getClass().getSimpleName());
                print(dialog.getWindow().getDecorView(), 1);
            }
        }
    }

    private void print(View view, int depth) {
        // A view that is not visible is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        line.append(view.getClass().getSimpleName());
        // An id prints as #name; an id with no resource entry, such as one made in code, throws
        // NotFoundException and prints as its number.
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
        if (view instanceof WebView) {
            // The last URL loaded, as Robolectric's WebView shadow records it.
            line.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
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
