/*
 * Plays a steps file against Ma21v4 under Robolectric, or only "wait 20" when no steps property is
 * given. For each non-blank line, play splits off the command and step turns it into an inbox
 * message, looper time, a click, text entry, a dialog button press or a restart. The looper is
 * then idled, and screen prints the texts, boxes, progress, visible controls, dialog, toast,
 * vibration and finishing state. Toast and vibrator records are reset after each print, so every
 * report covers one step only.
 */
package com.ex.ea21v5;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Stand-in for the phone, run under Robolectric: registers the SMS inbox stand-in, starts Ma21v4
 * as Android does, then plays a steps file (-Dsteps=PATH), one step a line, and prints the step
 * and the screen after each. Steps: sms ADDRESS BODY, wait SECONDS, tap ID, type ID TEXT,
 * press CAPTION, restart. Run: mvn -q test -Dtest=Phone -Dsteps=stubs/example.steps
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private SmsInbox mInbox;
    private ActivityController<Ma21v4> mPhone;

    @Test
    public void play() throws Exception {
        mInbox = Robolectric.setupContentProvider(SmsInbox.class, "sms");
        mPhone = Robolectric.buildActivity(Ma21v4.class).setup();
        String steps = System.getProperty("steps");
        List<String> lines = steps == null ? List.of("wait 20") : Files.readAllLines(Paths.get(steps));
        for (String line : lines) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            String[] w = (line.trim() + " ").split(" ", 2);
            try {
                if (!step(w[0], w[1].trim())) System.out.println("cannot read this step");
            } catch (NumberFormatException e) {
                System.out.println("cannot read this step");
            }
            shadowOf(getMainLooper()).idle();
            screen();
        }
    }

    private boolean step(String what, String rest) {
        String[] w = (rest + " ").split(" ", 2);
        switch (what) {
            case "sms":
                if (w[1].isBlank()) return false;
                mInbox.receive(w[0], w[1].trim(), System.currentTimeMillis());
                return true;
            case "wait":
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
                return true;
            case "tap":
            case "type":
                View view = find(w[0]);
                if (view == null) return false;
                if (!view.isShown()) System.out.println(w[0] + " is not on the screen");
                else if (what.equals("tap")) view.performClick();
                else if (view instanceof EditText) ((EditText) view).setText(w[1].trim());
                else return false;
                return true;
            case "press":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return false;
                for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getText().toString().equals(rest)) return button.performClick();
                }
                return false;
            case "restart":
                mPhone.pause().stop().destroy();
                mPhone = Robolectric.buildActivity(Ma21v4.class).setup();
                return true;
            default:
                return false;
        }
    }

    private View find(String id) {
        int res = mPhone.get().getResources().getIdentifier(id, "id", "com.ex.ea21v5");
        return res == 0 ? null : mPhone.get().findViewById(res);
    }

    private void screen() {
        Ma21v4 app = mPhone.get();
        for (String id : new String[] {"textView", "textView2", "textView3"}) {
            System.out.println(id + ": " + ((TextView) find(id)).getText().toString().replace("\r\n", "\n    "));
        }
        for (int n = 1; n <= 16; n++) {
            CheckBox box = (CheckBox) find(n > 1 ? "checkBox" + n : "checkBox");
            System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
        }
        System.out.println("progress: " + ((ProgressBar) find("progressBar")).getProgress());
        String shown = "";
        for (String id : new String[] {"editText", "editText2", "imageButton5", "imageButton6", "progressBar2"}) {
            if (find(id).getVisibility() == View.VISIBLE) shown += " " + id;
        }
        System.out.println("visible:" + shown);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = shadowOf((AlertDialog) dialog).getView().findViewById(android.R.id.message);
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + message.getText());
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        if (vibrator.getMilliseconds() > 0) System.out.println("vibrated " + vibrator.getMilliseconds() + " ms");
        ShadowVibrator.reset();
        if (app.isFinishing()) System.out.println("the app is finishing");
        System.out.println();
    }
}
