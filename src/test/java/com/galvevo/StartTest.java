/*
 * Starts the app from its launcher and prints each screen's class name and texts, checking the
 * start path: load then guide on the first run, log-in on a later start without a session, and
 * home when there is one. A version reply lacking a number must not stop the start.
 */
package com.galvevo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galvevo.activity.GuideActivity;
import com.galvevo.activity.HomeActivity;
import com.galvevo.activity.LoadActivity;
import com.galvevo.activity.LoginActivity;

import org.junit.Test;

/** The README's start command: the app from its launcher, against the stand-in server, printing each screen. */
public class StartTest extends AppTestBase {

    /**
     * Prints the screen's class name and all its texts, then returns the screen so calls can be
     * chained.
     */
    private static Activity show(Activity screen) {
        System.out.println("[start] " + screen.getClass().getSimpleName() + ": " + texts(screen));
        return screen;
    }

    @Test
    public void guideOnFirstRunThenLoginThenHomeWithSession() {
        Activity load = show(startApp());
        assertTrue(load instanceof LoadActivity);
        show(next(load, GuideActivity.class));

        // A second start no longer shows the guide and, with no session, goes to log-in.
        show(next(startApp(), LoginActivity.class));

        session("student01");
        show(next(startApp(), HomeActivity.class));
    }

    @Test
    public void aVersionReplyWithoutANumberStillGoesOn() {
        // With no version number in the update reply the start is still expected to reach the
        // guide.
        server.update.remove("new_version");
        next(startApp(), GuideActivity.class);
    }
}
