/*
 * Runs the whole app in one Robolectric test driven by system properties: it may start a local
 * audio server on port 8000, marks external storage as mounted, may copy a given playlist file
 * into the app's files, and launches the screen. It then performs each semicolon-separated step,
 * lets the app settle through AppHost.run, and prints a text snapshot of the screen, toasts,
 * dialogs, started activities and default sounds after the start and after each step.
 */
package com.garlevex.remixamo.djterbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would, with the stream stand-in on port 8000, and prints what the
 * screen shows. Its name keeps it out of the plain test run; README.md tells how to start it and
 * how to give it steps: -Dapp.steps="tap 2; press pause; wait 3".
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private AppHost host;
    private ActivityController<Audio567650> controller;
    /**
     * Set to null by the "server off" step; every use checks for null first.
     */
    private StreamServer server;
    /**
     * Kept between snapshots so a toast is printed once and a dialog seen before is not marked
     * new.
     */
    private String lastToast;
    private Dialog lastDialog;

    @Test
    public void run() throws Exception {
        server = StreamServer.startIfFree(8000, "src/main/assets/sunrise.wav");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        String playlist = System.getProperty("app.playlist");
        if (playlist != null) {
            // The copy is made before launch so the screen finds the playlist when it starts.
            java.nio.file.Files.copy(java.nio.file.Paths.get(playlist), host.app.getFileStreamPath("Audio567650_playlist.json").toPath());
        }
        controller = host.launch(null);
        print("start");
        // With no steps given the split yields one empty string, which the isEmpty check skips.
        for (String step : System.getProperty("app.steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                // Splits into the verb and the rest at the first run of blanks, e.g. "hold 2 Set
                // as ringtone" gives "hold" and "2 Set as ringtone".
                perform(step.trim().split("\\s+", 2));
                host.run();
                print(step.trim());
            }
        }
        if (server != null) {
            server.close();
        }
    }

    /**
     * Steps count rows from 1, the host counts list positions from 0, hence the minus one.
     */
    private void perform(String[] step) throws Exception {
        Audio567650 screen = controller.get();
        String argument = step.length > 1 ? step[1] : "";
        switch (step[0]) {
            case "tap":
                AppHost.row(screen, Integer.parseInt(argument) - 1).performClick();
                break;
            case "hold": {
                String[] parts = argument.split("\\s+", 2);
                // The position comes first and the menu title is the rest, so a title may contain
                // spaces.
                host.hold(screen, Integer.parseInt(parts[0]) - 1, parts[1]);
                break;
            }
            case "press":
                // The argument is an id resource name such as "play", turned into its id by id().
                screen.findViewById(id(argument)).performClick();
                break;
            case "menu":
                shadowOf((Activity) screen).clickMenuItem(id(argument));
                break;
            case "button":
                // The latest dialog is taken as a support AlertDialog; "ok" picks the positive
                // button (-1), any other word the negative one (-2).
                Dialog dialog = ShadowDialog.getLatestDialog();
                ((android.support.v7.app.AlertDialog) dialog).getButton(argument.equals("ok") ? -1 : -2).performClick();
                break;
            case "seek": {
                String[] time = argument.split(":");
                SeekBar bar = screen.findViewById(R.id.seekbar);
                // "seek 1:30" gives (1*60+30)*1000 = 90000 ms; the listener is then called
                // directly with fromUser true, as a drag by the user would report it.
                bar.setProgress((Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1])) * 1000);
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar,
                        (Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1])) * 1000, true);
                break;
            }
            case "wait":
                // "wait 2.5" lets 2500 ms pass, which the host runs in slices of at most 100 ms.
                host.pass(Duration.ofMillis((long) (Double.parseDouble(argument) * 1000)));
                break;
            case "allow":
            case "deny":
                host.answer(screen, step[0].equals("allow"));
                break;
            case "restart":
                // The screen is torn down fully and launched again, while the host, its services
                // and the app's files stay.
                controller.pause().stop().destroy();
                controller = host.launch(null);
                break;
            case "saved":
                System.out.println(new String(java.nio.file.Files.readAllBytes(
                        host.app.getFileStreamPath("Audio567650_playlist.json").toPath()), "UTF-8"));
                break;
            case "server":
                if (argument.equals("off") && server != null) {
                    server.close();
                    server = null;
                }
                break;
            default:
                System.out.println("unknown step: " + step[0]);
        }
    }

    /**
     * getIdentifier gives 0 for a name with no such id.
     */
    private int id(String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    /**
     * The decor view is measured and laid out at 1080×1920 so that views such as the list have a
     * size and the list lays out its rows before they are read.
     */
    private void print(String step) {
        Audio567650 screen = controller.get();
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder out = new StringBuilder("\n=== " + step + " ===\n");
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        out.append("[").append(toolbar.getTitle()).append("]");
        Menu menu = toolbar.getMenu();
        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            // Each toolbar item is listed by title, with "(spinning)" while its action view is
            // expanded.
            out.append("  ").append(item.getTitle()).append(item.isActionViewExpanded() ? " (spinning)" : "");
        }
        TextView current = screen.findViewById(R.id.time_current);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The current time prints as blanks while hidden; the seek bar is shown in seconds with
        // "off" when disabled, Play or Pause follows the play button, and shuffle and repeat come
        // from the saved preferences with their defaults.
        out.append("\nNow playing: ").append(AppHost.text(screen, R.id.track_title))
                .append("\n").append(current.getVisibility() == View.VISIBLE ? current.getText() : "    ")
                .append(" [").append(bar.getProgress() / 1000).append("s of ").append(bar.getMax() / 1000)
                .append("s").append(bar.isEnabled() ? "" : ", off").append("] ").append(AppHost.text(screen, R.id.time_total))
                .append("   ").append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "(Play)" : "(Pause)")
                .append("   shuffle ").append(setting(screen, "PLAYLIST_MODE", "SEQUENTIAL"))
                .append(", repeat ").append(setting(screen, "REPEAT_MODE", "OFF")).append("\n");
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows present as children are listed, numbered by child order; an activated row is
        // marked with ">".
        for (int index = 0; index < list.getChildCount(); index++) {
            View row = list.getChildAt(index);
            out.append(row.isActivated() ? " > " : "   ").append(index + 1).append(". ")
                    .append(((TextView) row).getText()).append("\n");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // Only a toast whose text differs from the last snapshot's is printed, so the same text
        // shown twice in a row appears once.
        if (toast != null && ShadowToast.getLatestToast() != null && !toast.equals(lastToast)) {
            out.append("Toast: ").append(toast).append("\n");
        }
        lastToast = toast;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> texts = new ArrayList<>();
            visibleTexts(dialog.getWindow().getDecorView(), texts);
            out.append(dialog == lastDialog ? "Dialog: " : "Dialog (new): ").append(String.join(" | ", texts)).append("\n");
        }
        lastDialog = dialog;
        // Drains every activity started since the last snapshot: a share prints its text, anything
        // else its action.
        for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_SEND.equals(started.getAction())) {
                out.append("Sent: ").append(started.getStringExtra(Intent.EXTRA_TEXT)).append("\n");
            } else {
                out.append("Asks: ").append(started.getAction()).append("\n");
            }
        }
        // Prints each default sound that the system settings hold, such as one set by the ringtone
        // service.
        for (String sound : new String[] {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT}) {
            String uri = Settings.System.getString(host.app.getContentResolver(), sound);
            if (uri != null) {
                out.append("Default ").append(sound).append(": ").append(uri).append("\n");
            }
        }
        System.out.print(out);
    }

    private static String setting(Activity screen, String name, String unset) {
        return screen.getSharedPreferences("com.garlevex.remixamo.djterbaru.AudioActivity", 0).getString(name, unset);
    }

    /**
     * Collects texts depth-first, skipping hidden subtrees, buttons and empty texts, and not
     * descending into list views such as a dialog's item list.
     */
    private static void visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                visibleTexts(((ViewGroup) view).getChildAt(index), texts);
            }
        }
    }
}
