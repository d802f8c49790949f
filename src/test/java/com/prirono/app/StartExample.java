/*
 * Splits the calls property into channel, method and flat key/value arguments, and sends each call
 * in order through one Dart helper.
 */
package com.prirono.app;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: launches MainActivity under Robolectric and sends the channel calls of
 * -Dcalls="channel method key=value ...; ..." through its engine's messenger, as the Dart side
 * would, printing each answer and each call that a plugin sends to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        Dart dart = new Dart();
        for (String line : System.getProperty("calls", "").split(";")) {
            String[] words = line.trim().split("\\s+");
            // A blank segment has fewer than two words and is skipped.
            if (words.length < 2) continue;
            // Each word splits at its first "=", so "a=1 b=x=y c" gives the flat array a, 1, b,
            // x=y, c.
            Object[] arguments = Arrays.stream(words, 2, words.length)
                    .flatMap(word -> Arrays.stream(word.split("=", 2))).toArray();
            Dart.Answer answer = dart.call(words[0], words[1], arguments);
            System.out.println(words[0] + " " + words[1] + " -> " + answer);
            for (String heard : dart.heard) System.out.println("  to Dart: " + heard);
            // Cleared so that the next call prints only what it sent to Dart.
            dart.heard.clear();
        }
    }
}
