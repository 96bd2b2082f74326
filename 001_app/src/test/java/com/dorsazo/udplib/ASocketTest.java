package com.dorsazo.udplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ASocket run over a stand-in ISocket whose open() waits until the test lets it finish.
 */
public class ASocketTest {

    @Test
    public void closeRightAfterStartLeavesNoSocketOpen() throws Exception {
        CountDownLatch opening = new CountDownLatch(1);
        CountDownLatch mayOpen = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        List<String> events = new CopyOnWriteArrayList<>();
        ASocket aSocket = new ASocket(new ISocket() {
            @Override
            public void open() throws IOException {
                opening.countDown();
                try {
                    mayOpen.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                events.add("open");
            }

            @Override
            public byte[] receive() {
                done.countDown();
                return new byte[0];
            }

            @Override
            public void send(byte[] data) {
            }

            @Override
            public void close() {
                events.add("close");
                if (events.contains("open")) {
                    done.countDown();
                }
            }
        });
        aSocket.setOnSocketStateListener(new ISocket.OnSocketStateListener() {
            @Override
            public void onStarted() {
                events.add("started");
            }

            @Override
            public void onClosed() {
                events.add("closed");
            }

            @Override
            public void onException(Exception e) {
                events.add("exception");
            }
        });

        aSocket.start();
        assertTrue(opening.await(5, TimeUnit.SECONDS));
        aSocket.close();
        mayOpen.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        Thread.sleep(100);

        // the socket the thread opened after close() is closed again, and no start is reported
        assertEquals("close", events.get(events.size() - 1));
        assertFalse(events.toString(), events.contains("started"));
    }
}
