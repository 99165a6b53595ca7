package com.ex.ea21v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ma21v4Test {

    @Test
    public void startWritesArchiveAndReadsItBack() throws Exception {
        String before = Ma21v4.GetFdate();
        Ma21v4 app = Robolectric.buildActivity(Ma21v4.class).setup().get();
        String shown = ((TextView) app.findViewById(R.id.textView2)).getText().toString();
        assertTrue(shown.equals(before) || shown.equals(Ma21v4.GetFdate()));
        File arxiv = app.getFileStreamPath("arxiv");
        List<String> lines = Files.readAllLines(arxiv.toPath());
        assertEquals(40, lines.size());
        assertEquals("1 АВАРИЯ", ((CheckBox) app.findViewById(R.id.checkBox)).getText().toString());
        assertEquals("16 АВАРИЯ", ((CheckBox) app.findViewById(R.id.checkBox16)).getText().toString());
        assertTrue(app.getSupportActionBar().isShowing());

        lines.set(5, "ДВЕРЬ");
        Files.write(arxiv.toPath(), lines);
        app = Robolectric.buildActivity(Ma21v4.class).setup().get();
        assertEquals("ДВЕРЬ", ((CheckBox) app.findViewById(R.id.checkBox5)).getText().toString());
    }
}
