package com.motorola.cmp;

import com.motorola.cmp.host.Host;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, {@code mvn -B test -Dtest=StartApp}: starts the app from the phone's launcher
 * on a first run, prints what the screen shows and writes target/start.png; if the licence
 * agreement is asked, accepts it and prints and writes the next screen (target/start-accepted.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws IOException {
        host.launch();
        show("start");
        if (host.dialog() != null && host.describe().contains(host.current().getString(R.string.eula_accept))) {
            host.click(host.current().getString(R.string.eula_accept));
            show("start-accepted");
        }
    }

    private void show(String name) throws IOException {
        System.out.println("---- " + name + " ----\n" + host.describe());
        if (host.current() != null) host.screenshot(new File("target/" + name + ".png"));
    }
}
