package com.dorsazo.player.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Dumpsys of QaDebugService; "qa-play-state" prints the QA scheduler's state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QaDebugServiceTest {
    private static String dump(QaDebugService service, String... args) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        service.dump(null, writer, args);
        writer.flush();
        return out.toString().trim();
    }

    @Test
    public void qaPlayStatePrintsTheSchedulerStateAndOtherArgumentsFixedTexts() {
        QaDebugService service = Robolectric.setupService(QaDebugService.class);
        assertEquals("stop", dump(service, "qa-play-state"));
        assertEquals("ddd", dump(service));
        assertEquals("It works!", dump(service, "other"));
    }
}
