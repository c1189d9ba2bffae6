/*
 * Checks photo handling with caching_image on and off. With caching on, a downloaded photo is
 * saved under images and still shown after the server loses it, and a photo the server lacks shows
 * the placeholder and leaves no file. With caching off, images stays empty, and a file that is not
 * an image also gives the placeholder.
 */
package com.garredor.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

public class PhotoCacheTest {

    @Rule
    public final MonitorFixture fixture = new MonitorFixture();

    @Test
    public void photoIsDownloadedOnceAndThenReadFromImages() throws Exception {
        fixture.startOnline("true");

        fixture.postEvent("Иванов Иван", "08:00", "ivanov.png");
        MonitorFixture.await("the photo shows", () -> fixture.shownColor() == 0xFF0000);
        // The cached file keeps the file name from the event's picture path.
        File cached = new File(fixture.folder, "images/ivanov.png");
        assertTrue(cached.isFile());

        // The server loses the photo, and the next passage of the same employee still shows it.
        assertTrue(new File(fixture.photos, "ivanov.png").delete());
        // Showing another colour in between means the red in the next wait must be drawn anew
        // rather than left over from the first event.
        fixture.postEvent("Петров Пётр", "08:01", "petrov.png");
        MonitorFixture.await("the other photo shows", () -> fixture.shownColor() == 0x0000FF);
        fixture.postEvent("Иванов Иван", "08:02", "ivanov.png");
        // The time is checked together with the colour, so the wait cannot pass on the picture of
        // an earlier event.
        MonitorFixture.await("the cached photo shows", () -> "08:02".equals(fixture.time.getText()) && fixture.shownColor() == 0xFF0000);

        // A photo that the server lacks shows the placeholder and leaves no file.
        fixture.postEvent("Сидоров Сидор", "08:03", "sidorov.png");
        MonitorFixture.await("the placeholder shows", () -> "08:03".equals(fixture.time.getText())
                && fixture.shownColor() == MonitorFixture.PLACEHOLDER);
        // The server answers 404 for the missing photo, and that reply must leave nothing under
        // images.
        assertFalse(new File(fixture.folder, "images/sidorov.png").exists());
    }

    @Test
    public void withoutCachingNothingIsWritten() throws Exception {
        fixture.startOnline("false");

        fixture.postEvent("Иванов Иван", "08:00", "ivanov.png");
        MonitorFixture.await("the photo shows", () -> fixture.shownColor() == 0xFF0000);
        // images must exist even with caching off, because list() on a missing folder gives null
        // and this assertion would fail.
        assertArrayEquals(new String[0], new File(fixture.folder, "images").list());

        // An empty photo file is no image, and the placeholder replaces the last photo.
        assertTrue(new File(fixture.photos, "empty.png").createNewFile());
        // The server sends the zero-byte file with status 200, so the placeholder here comes from
        // the monitor failing to read an image, not from a 404.
        fixture.postEvent("Петров Пётр", "08:01", "empty.png");
        MonitorFixture.await("the placeholder shows", () -> "08:01".equals(fixture.time.getText())
                && fixture.shownColor() == MonitorFixture.PLACEHOLDER);
    }
}
