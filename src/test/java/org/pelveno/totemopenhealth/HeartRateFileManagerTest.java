/*
 * Exercises HeartRateFileManager with no activity: writing, renaming and reading back a
 * measurement, and turning a bitmap into JPEG bytes.
 */
package org.pelveno.totemopenhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.io.File;

import org.junit.Test;

public class HeartRateFileManagerTest extends AppTest {

    @Test
    public void recorderWritesRenamesAndReadsFiles() {
        File recorded = recordMeasurement(72F, 1500000000000L);
        // Each value map becomes one CSV line, timestamp then heart rate, ended by CRLF.
        assertEquals("1.5,72.0\r\n", new String(files.getFileOutputStream(recorded.getPath(), "measurement")));

        files.renameFile("run 1.csv");
        // renameFile acts on the current file and turns both the space and the dot into
        // underscores.
        File renamed = new File(recorded.getParentFile(), "run_1_csv");
        assertFalse(recorded.exists());
        assertEquals("1.5,72.0\r\n", new String(files.getFileOutputStream(renamed.getPath(), "measurement")));

        // A path that no longer exists reads as null.
        assertNull(files.getFileOutputStream(recorded.getPath(), "measurement"));
    }

    @Test
    public void bitmapBecomesJpegBytes() {
        byte[] jpeg = files.getBytesFromBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }
}
