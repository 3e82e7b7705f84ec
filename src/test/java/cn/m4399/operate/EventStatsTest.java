package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

import platform.AntiRoutes;
import testsupport.Game;
import testsupport.Players;

@RunWith(RobolectricTestRunner.class)
public class EventStatsTest {
    static int posts() {
        // Counts stat-event POSTs in the server's request log, refused ones included.
        return Collections.frequency(Game.server().requests(), "POST /openapiv2/stat-event.html");
    }

    // An event is posted once a day, signed so that the platform accepts it
    @Test
    public void eventPostedOnceADay() throws Exception {
        Game.start();
        int posts = posts();
        final int accepted = AntiRoutes.events().size();
        EventStats.reportEvent(7);
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AntiRoutes.events().size() > accepted;
            }
        });
        // A second report of an event the platform already accepted today posts nothing.
        EventStats.reportEvent(7);
        Players.settle();
        assertEquals(posts + 1, posts());
        assertEquals(accepted + 1, AntiRoutes.events().size());
        // The platform's record of the event ends with its number.
        assertTrue(AntiRoutes.events().get(accepted).endsWith(" 7"));
        assertTrue(EventStats.isEventReportedToday(7));
    }

    // an event the platform refuses is not marked for the day, so it is posted again
    @Test
    public void refusedEventPostedAgain() throws Exception {
        Game.start();
        final int posts = posts();
        // The platform refuses event 0.
        EventStats.reportEvent(0);
        Game.until(new Callable<Boolean>() { // marked while on its way, unmarked once refused
            @Override
            public Boolean call() {
                return !EventStats.isEventReportedToday(0);
            }
        });
        EventStats.reportEvent(0);
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the second post, then checks that no third one follows.
                return posts() >= posts + 2;
            }
        });
        assertEquals(posts + 2, posts());
    }
}
