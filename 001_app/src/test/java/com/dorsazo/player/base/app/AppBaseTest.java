package com.dorsazo.player.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppBaseTest {
    private final List<String> inits = new ArrayList<>();

    /** Waits for the given managers; marks itself inited in init, or later when loaded. */
    private class Manager extends AppBase {
        private final String name;
        private final boolean loadsLater;
        private final AppBase[] waitFor;

        Manager(String name, boolean loadsLater, AppBase... waitFor) {
            this.name = name;
            this.loadsLater = loadsLater;
            this.waitFor = waitFor;
        }

        @Override
        protected void init() {
            inits.add(name);
            if (!loadsLater) markInited();
        }

        @Override
        public void start() {
            initAfter(waitFor);
        }

        void loaded() {
            markInited();
        }
    }

    @Test
    public void initRunsOnlyAfterEveryManagerItWaitsForIsInited() {
        Manager screen = new Manager("screen", false);
        Manager cache = new Manager("cache", true);
        Manager player = new Manager("player", false, screen, cache);
        Manager page = new Manager("page", false, player);

        // Started before the managers they wait for, as DorsazoApp may do.
        page.start();
        player.start();
        assertEquals(Collections.emptyList(), inits);

        screen.start();
        cache.start();
        assertEquals(Arrays.asList("screen", "cache"), inits);
        assertFalse(player.isInited());

        cache.loaded();
        assertEquals(Arrays.asList("screen", "cache", "player", "page"), inits);
        assertTrue(page.isInited());

        // A manager whose dependencies are all inited runs init at once.
        Manager late = new Manager("late", false, screen, page);
        late.start();
        assertEquals("late", inits.get(inits.size() - 1));
    }

    @Test
    public void throwIfNotInitRefusesUseUntilMarkInited() {
        Manager cache = new Manager("cache", true);
        cache.start();
        try {
            cache.throwIfNotInit();
            fail("used before inited");
        } catch (IllegalStateException expected) {
        }
        cache.loaded();
        cache.throwIfNotInit();
    }
}
