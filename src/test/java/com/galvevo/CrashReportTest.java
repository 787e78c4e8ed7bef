/*
 * Two threads die in turn with uncaught exceptions, a SQLite open failure first and then an
 * ordinary one, and the test drives the looper until the server holds mail. It then checks that
 * exactly one report arrived, for the second exception, with its time label, app version and
 * message.
 */
package com.galvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteCantOpenDatabaseException;

import org.junit.Test;

/** An uncaught exception is reported to /app/sendemail by the handler App registers. */
public class CrashReportTest extends AppTestBase {

    /**
     * Joining the thread makes sure its exception has reached the process's uncaught-exception
     * handler before the next crash or the wait starts.
     */
    private static void crash(RuntimeException e) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw e;
        });
        t.start();
        t.join();
    }

    @Test
    public void crashIsMailedExceptDatabaseOpenFailures() throws Exception {
        crash(new SQLiteCantOpenDatabaseException("disk gone"));
        crash(new IllegalStateException("boom in the test"));
        // Any mail for the first crash would have been sent before the second, so a size of one
        // afterwards shows it was skipped.
        waitFor(() -> !server.mails.isEmpty());
        assertEquals(1, server.mails.size());
        String mail = server.mails.get(0);
        assertTrue(mail, mail.startsWith("crash-report@mail.example: 发生异常时间："));
        assertTrue(mail, mail.contains("应用版本：1.0.0") && mail.contains("IllegalStateException: boom in the test"));
    }
}
