package com.syratix.raadalkurdy;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start: launches the manifest's launcher screen on the Robolectric host, with the
 * stand-in feed server running, prints what the screen shows and writes a picture of it to
 * target/screen.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        Activity list = device.open(Podcast22290.class);
        device.until("the feed's episodes", () -> Device.screen(list).split("\n").length > 1);
        System.out.println(Device.screen(list));
        Device.picture(list, new File("target/screen.png"));
        device.shutdown();
    }
}
