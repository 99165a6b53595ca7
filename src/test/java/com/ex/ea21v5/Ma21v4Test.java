package com.ex.ea21v5;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Ma21v4Test {
    private SmsInbox inbox;
    private ActivityController<Ma21v4> controller;
    private Ma21v4 app;
    private String started;

    @Before
    public void start() {
        inbox = Robolectric.setupContentProvider(SmsInbox.class, "sms");
        // Taken before setup, so the textView2 check still passes if the clock ticks over while
        // the activity starts.
        started = Ma21v4.GetFdate();
        controller = Robolectric.buildActivity(Ma21v4.class).setup();
        app = controller.get();
    }

    private void restart() {
        // The old activity is fully torn down before a new one is built, so the new one sees only
        // what the old one stored.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Ma21v4.class).setup();
        app = controller.get();
    }

    private void wait(int seconds) {
        // Moves the looper's fake clock forward and runs every delayed message that falls due, so
        // timed polling happens without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    private CheckBox box(int n) {
        // The first box's resource name has no number: n = 1 gives checkBox, and n = 16 gives
        // checkBox16.
        return app.findViewById(app.getResources().getIdentifier(n > 1 ? "checkBox" + n : "checkBox", "id", "com.ex.ea21v5"));
    }

    private boolean shown(int id) {
        return app.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        app.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Clicks a button on the most recently created dialog, so it must come after the tap that
     * opened that dialog.
     */
    private void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Opens the object dialog, types the object number and confirms, then returns the header text,
     * which names the object now shown.
     */
    private String choose(String object) {
        tap(R.id.imageButton3);
        ((EditText) app.findViewById(R.id.editText)).setText(object);
        press(BUTTON_POSITIVE);
        return text(R.id.textView);
    }

    private List<String> arxiv() throws Exception {
        return Files.readAllLines(app.getFileStreamPath("arxiv").toPath());
    }

    @Test
    public void startWritesArchiveAndReadsItBack() throws Exception {
        File file = app.getFileStreamPath("arxiv");
        List<String> lines = arxiv();
        assertEquals(45, lines.size());
        assertEquals("1 АВАРИЯ", box(1).getText().toString());
        assertEquals("16 АВАРИЯ", box(16).getText().toString());
        assertTrue(text(R.id.textView2).equals(started) || text(R.id.textView2).equals(Ma21v4.GetFdate()));
        assertTrue(app.getSupportActionBar().isShowing());

        lines.set(5, "ДВЕРЬ");
        lines.set(43, "ОКНО");
        Files.write(file.toPath(), lines);
        restart();
        assertEquals("ДВЕРЬ", box(5).getText().toString());
        tap(R.id.imageButton4);
        assertTrue(text(R.id.textView2).endsWith("\r\nОКНО\r\n"));
    }

    @Test
    public void pollShowsTheObjectsSections() {
        inbox.receive("+7001", "*1010000000000000", 0);
        wait(10);
        // The 16 digits after the prefix map to boxes 1 to 16 in order, so the ones at positions 1
        // and 3 check boxes 1 and 3.
        for (int n = 1; n <= 16; n++) assertEquals("box " + n, n == 1 || n == 3, box(n).isChecked());
        assertEquals("1) +7001*1010000000000000", text(R.id.textView));
        assertFalse(shown(R.id.progressBar2));
        assertEquals("2.", text(R.id.textView3));
        // After destroy, another 20 seconds must leave textView3 at "2.", so nothing may update it
        // once the activity is gone.
        controller.pause().stop().destroy();
        wait(20);
        assertEquals("2.", text(R.id.textView3));
    }

    @Test
    public void newlySetSectionsAreArchivedOnce() throws Exception {
        long date = 1_700_000_000_000L;
        // Entries are stamped with the message's own date in the default SimpleDateFormat pattern,
        // not with the time of the poll.
        String time = new SimpleDateFormat().format(new Date(date));
        inbox.receive("+7001", "*1010000000000000", date);
        wait(10);
        assertEquals(time + "_1 АВАРИЯ", text(R.id.textView2));
        assertEquals(Arrays.asList(time + "_1 АВАРИЯ", time + "_3 АВАРИЯ"), arxiv().subList(20, 22));
        assertEquals(1600, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        List<String> once = arxiv();
        // Reading the same message again must not change the file.
        wait(10);
        assertEquals(once, arxiv());

        inbox.receive("+7001", "*0010000000000000", date + 60_000);
        wait(10);
        once.set(0, "*0010000000000000");
        assertEquals(once, arxiv());
        String later = new SimpleDateFormat().format(new Date(date + 120_000));
        inbox.receive("+7001", "*1010000000000000", date + 120_000);
        wait(10);
        assertEquals(Arrays.asList(later + "_1 АВАРИЯ", time + "_1 АВАРИЯ"), arxiv().subList(20, 22));

        inbox.receive("+7001", "*0010000000000000", date + 180_000);
        wait(10);
        restart();
        String last = new SimpleDateFormat().format(new Date(date + 240_000));
        // Section 3 was already set by the message stored before the restart, so it gets no new
        // entry; only sections 1 and 2 are archived.
        inbox.receive("+7001", "*1110000000000000", date + 240_000);
        wait(10);
        assertEquals(Arrays.asList(last + "_1 АВАРИЯ", last + "_2 АВАРИЯ"), arxiv().subList(20, 22));
        assertFalse(arxiv().get(22).contains("_"));
    }

    @Test
    public void labelEditorSavesAndSteps() throws Exception {
        tap(R.id.imageButton);
        EditText editor = app.findViewById(R.id.editText2);
        assertTrue(shown(R.id.editText2) && shown(R.id.imageButton5) && shown(R.id.imageButton6));
        assertEquals("16 АВАРИЯ", editor.getText().toString());
        editor.setText("ДВЕРЬ");
        tap(R.id.imageButton5);
        assertEquals("ДВЕРЬ", box(16).getText().toString());
        assertEquals("ДВЕРЬ", arxiv().get(16));
        // Stepping past box 16 wraps to box 1.
        tap(R.id.imageButton6);
        assertEquals("1 АВАРИЯ", editor.getText().toString());
        tap(R.id.imageButton6);
        assertEquals("2 АВАРИЯ", editor.getText().toString());
        tap(R.id.imageButton);
        assertFalse(shown(R.id.editText2) || shown(R.id.imageButton5) || shown(R.id.imageButton6));
    }

    @Test
    public void archiveButtonTogglesTheList() throws Exception {
        String last = text(R.id.textView2);
        tap(R.id.imageButton4);
        List<String> list = Arrays.asList(text(R.id.textView2).split("\r\n"));
        assertEquals(last, list.get(0));
        assertEquals(arxiv().subList(20, 44), list.subList(1, 25));
        tap(R.id.imageButton4);
        assertEquals(last, text(R.id.textView2));
    }

    @Test
    public void exitDialogClearsStaysOrFinishes() throws Exception {
        String last = text(R.id.textView2);
        tap(R.id.imageButton2);
        press(BUTTON_NEUTRAL);
        List<String> lines = arxiv();
        assertEquals("16 АВАРИЯ", lines.get(16));
        for (int i = 20; i < 45; i++) assertEquals("", lines.get(i));
        tap(R.id.imageButton2);
        press(BUTTON_NEGATIVE);
        assertFalse(app.isFinishing());
        assertEquals(last, text(R.id.textView2));
        tap(R.id.imageButton2);
        press(BUTTON_POSITIVE);
        assertTrue(app.isFinishing());
    }

    @Test
    public void objectChoiceListsAndShowsAnotherObject() throws Exception {
        inbox.receive("+7001", "*1000000000000000", 0);
        inbox.receive("+7002", ".0100000000000000", 0);
        wait(10);
        tap(R.id.imageButton3);
        press(BUTTON_NEUTRAL);
        // The list numbers objects newest first and puts a space between sender and body, unlike
        // the header, which joins them.
        assertTrue(text(R.id.textView2).startsWith("1.) +7002 .0100000000000000\r\n2.) +7001 *1000000000000000\r\n"));
        assertTrue(shown(R.id.editText));
        assertEquals("2) +7001*1000000000000000", choose("2"));
        assertTrue(box(1).isChecked() && !box(2).isChecked());
        // After 20 more seconds the chosen object must still be shown, so polling may not switch
        // back to the newest.
        wait(20);
        assertEquals("2) +7001*1000000000000000", text(R.id.textView));
        choose("1");
        // Switching to +7002 newly sets box 2, and the count checks that it is archived exactly
        // once.
        assertEquals(1, arxiv().stream().filter(line -> line.endsWith("_2 АВАРИЯ")).count());
        tap(R.id.imageButton3);
        press(BUTTON_NEGATIVE);
        assertFalse(shown(R.id.editText));
    }

    @Test
    public void onlyWellFormedMessagesCountUpToFifteen() {
        // Sixteen valid messages, from +700 to +7015, with alternating '*' and '.' prefixes; for
        // example, i = 15 sends ".0000000000000001".
        for (int i = 0; i < 16; i++) inbox.receive("+70" + i, (i % 2 == 0 ? "*" : ".") + "000000000000000" + (i % 2), 0);
        // Each of these fails one rule: too short, a wrong prefix, or a digit other than 0 or 1.
        // They arrive last, so they are the newest.
        for (String bad : new String[] {"*101", "#1010000000000000", "*1020000000000000"}) inbox.receive("+7999", bad, 0);
        wait(10);
        tap(R.id.imageButton3);
        press(BUTTON_NEUTRAL);
        String list = text(R.id.textView2);
        assertTrue(list.startsWith("1.) +7015 .0000000000000001\r\n2.) +7014 *0000000000000000\r\n"));
        // Only the 15 newest valid messages are listed, so +701 is 15th and +700 is dropped;
        // malformed ones are neither listed nor counted.
        assertTrue(list.contains("15.) +701 .0000000000000001\r\n") && !list.contains("16.)") && !list.contains("+7999"));
    }

    @Test
    public void objectInputFallsBackToTheFirst() {
        inbox.receive("+7001", "*1000000000000000", 0);
        inbox.receive("+7002", ".0100000000000000", 0);
        wait(10);
        // Empty input, 12 and 9 all fall outside the two listed objects and must select object 1;
        // each round first switches to object 2, so the fallback is visible.
        for (String input : new String[] {"", "12", "9"}) {
            assertEquals("2) +7001*1000000000000000", choose("2"));
            assertEquals(input, "1) +7002.0100000000000000", choose(input));
        }
    }
}
