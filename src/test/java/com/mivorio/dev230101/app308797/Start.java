package com.mivorio.dev230101.app308797;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * The start command (./start): opens the app as a phone's launcher would, prints every text that
 * the screen shows, then taps the texts listed in target/start.taps in order, printing the screen
 * after each. Surefire runs it only when asked for by name (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Path taps = Paths.get("target", "start.taps");
        List<String> texts = Files.exists(taps) ? Files.readAllLines(taps, StandardCharsets.UTF_8) : Collections.<String>emptyList();
        Host host = new Host();
        host.launch();
        print(host, "Started " + host.activity.getClass().getSimpleName());
        for (String text : texts) {
            if (!text.isEmpty()) {
                host.tap(text);
                print(host, "Tapped \"" + text + "\": " + host.activity.getClass().getSimpleName());
            }
        }
    }

    private static void print(Host host, String heading) {
        System.out.println("== " + heading);
        for (String text : host.screen()) {
            System.out.println("  " + text);
        }
    }
}
