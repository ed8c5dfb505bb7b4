package com.misarel.android;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.commons.io.output.TeeOutputStream;

/** Collects what the Unity stand-in prints while it is open. */
final class UnityMessages implements AutoCloseable {
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();

    UnityMessages() {
        System.setOut(new PrintStream(new TeeOutputStream(original, seen), true));
    }

    String text() {
        return seen.toString();
    }

    @Override
    public void close() {
        System.setOut(original);
    }
}
