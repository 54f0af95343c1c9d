/*
 * Checks ImageServiceModule's promise-based methods on Robolectric and reads each outcome from a
 * RecordingPromise. The module is obtained the way MainActivity's packages build it. Files live in
 * a TemporaryFolder. Test images are JPEGs painted blue with a red strip over the first tenth of
 * their long side, so one corner pixel shows whether a square crop cut that strip away. Each test
 * pairs the success path with the rejections expected for a wrong scheme, a missing file or
 * undecodable data, and matches their codes or messages exactly.
 */
package ai.bite.biteapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.bite.imageservice.ImageServiceModule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Base64;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageServiceTest {
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ImageServiceModule images;

    @Before
    public void setUp() {
        // The cast holds only while the module registered as "ImageService" is an
        // ImageServiceModule.
        images = (ImageServiceModule) BridgeExample.modules().get("ImageService");
    }

    @Test
    public void imagesDirExistsOnceExported() {
        // The exported constant "imagesDir" must name a directory that already exists when the
        // constants are read.
        assertTrue(new File((String) images.getConstants().get("imagesDir")).isDirectory());
    }

    @Test
    public void saveDataWritesOnceAndRejectsUnwritablePath() throws Exception {
        File file = new File(folder.getRoot(), "photo.jpg");
        RecordingPromise promise = new RecordingPromise();
        images.saveData(base64("first"), file.getPath(), promise);
        assertTrue(promise.resolved);
        assertEquals("first", read(file));

        // A second save to the same path still resolves, yet the file keeps "first", so saveData
        // does not overwrite an existing file.
        promise = new RecordingPromise();
        images.saveData(base64("second"), file.getPath(), promise);
        assertTrue(promise.resolved);
        assertEquals("first", read(file));

        promise = new RecordingPromise();
        // The parent directory "no" is never created, so the write fails and the promise is
        // rejected with code "err".
        images.saveData(base64("x"), new File(folder.getRoot(), "no/dir.jpg").getPath(), promise);
        assertEquals("err", promise.code);
    }

    @Test
    public void loadUriReturnsBase64AndRejectsOtherSchemeOrMissingFile() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "bytes".getBytes(StandardCharsets.UTF_8));
        RecordingPromise promise = new RecordingPromise();
        images.loadUri("file://" + file.getPath(), promise);
        // The expected string is built with NO_WRAP, so equality also requires the module's Base64
        // output to carry no line breaks.
        assertEquals(base64("bytes"), promise.value);

        // These are a non-file scheme, a file URI whose file does not exist, and a bare path with
        // no scheme; each must reject with the URI quoted in the message.
        for (String uri : new String[] { "http://host/a.jpg", "file:///missing.jpg", "/a.jpg" }) {
            promise = new RecordingPromise();
            images.loadUri(uri, promise);
            assertFalse(promise.resolved);
            assertEquals("Error reading file: " + uri, promise.message);
        }
    }

    @Test
    public void makeSquareJpegScalesShortSideAndCropsLongSide() throws Exception {
        // Scaling the short side 300 to 100 makes the long side 400 * 100 / 300 = 133. The red
        // strip covers 40 of 400 source pixels, about 13 scaled ones, so the corner turns blue
        // only if the crop cuts at least that much from the start. Both orientations are checked,
        // so the crop is tested along the width and along the height.
        for (int[] source : new int[][] { { 400, 300 }, { 300, 400 } }) {
            File file = jpeg(source[0], source[1]);
            RecordingPromise promise = new RecordingPromise();
            images.makeSquareJpeg("file://" + file.getPath(), 100, true, false, promise);
            byte[] result = Base64.decode((String) promise.value, Base64.DEFAULT);
            Bitmap square = BitmapFactory.decodeByteArray(result, 0, result.length);
            assertSquare(100, square);
            // The red tenth at the start of the long side is cropped away.
            assertTrue(Color.red(square.getPixel(0, 0)) < 128);
            // JPEG is lossy, so colors are compared with half intensity rather than exact values.
            assertTrue(Color.blue(square.getPixel(0, 0)) > 128);
        }
        RecordingPromise promise = new RecordingPromise();
        // With the third argument false and the fourth false, the test expects the promise to
        // resolve with no value at all.
        images.makeSquareJpeg("file://" + jpeg(400, 300).getPath(), 100, false, false, promise);
        assertTrue(promise.resolved);
        assertNull(promise.value);
    }

    @Test
    public void makeSquareJpegWritesFileBySchemeAndRejectsOtherSchemeOrNoImage() throws Exception {
        File file = jpeg(400, 300);
        RecordingPromise promise = new RecordingPromise();
        // For a file URI the square is written over the source, and the promise resolves with that
        // same URI.
        images.makeSquareJpeg("file://" + file.getPath(), 50, true, true, promise);
        assertEquals("file://" + file.getPath(), promise.value);
        assertSquare(50, BitmapFactory.decodeFile(file.getPath()));

        byte[] bytes = Files.readAllBytes(jpeg(300, 400).toPath());
        Uri content = Uri.parse("content://media/photo/1");
        // Robolectric's content resolver serves these JPEG bytes for the content URI, since no
        // real provider exists on the JVM.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(content, () -> new ByteArrayInputStream(bytes));
        promise = new RecordingPromise();
        images.makeSquareJpeg(content.toString(), 50, false, true, promise);
        // For a content URI the result goes to a new file, and its URI's parent must be the app's
        // cache directory.
        String path = Uri.parse((String) promise.value).getPath();
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir(),
                new File(path).getParentFile());
        assertSquare(50, BitmapFactory.decodeFile(path));

        promise = new RecordingPromise();
        images.makeSquareJpeg("http://host/a.jpg", 50, false, true, promise);
        assertEquals("err", promise.code);

        // As on Android, bytes that are no image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = folder.newFile();
        Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        promise = new RecordingPromise();
        images.makeSquareJpeg("file://" + text.getPath(), 50, true, false, promise);
        assertEquals("Unable to decode image: file://" + text.getPath(), promise.message);
    }

    @Test
    public void moveUriMovesAndRejectsFailedMove() throws Exception {
        File source = folder.newFile();
        File destination = new File(folder.getRoot(), "moved.jpg");
        RecordingPromise promise = new RecordingPromise();
        images.moveUri("file://" + source.getPath(), "file://" + destination.getPath(), promise);
        assertEquals(true, promise.value);
        assertFalse(source.exists());
        assertTrue(destination.exists());

        promise = new RecordingPromise();
        images.moveUri("file://" + source.getPath(), "file://" + destination.getPath(), promise);
        // The source is already gone after the first move, so the rename fails and the promise
        // must reject rather than resolve false.
        assertEquals("Unable to rename file", promise.message);
    }

    @Test
    public void deleteUriDeletesResolvesForFileAlreadyGoneAndRejectsOtherUri() throws Exception {
        File file = folder.newFile();
        // The second pass deletes a file that is already gone and must still resolve.
        for (int i = 0; i < 2; i++) {
            RecordingPromise promise = new RecordingPromise();
            images.deleteUri("file://" + file.getPath(), promise);
            assertTrue(promise.resolved);
            assertFalse(file.exists());
        }
        // Only file URIs are accepted; a content URI and a bare path with no scheme are both
        // rejected with the URI echoed back.
        for (String uri : new String[] { "content://media/photo/1", file.getPath() }) {
            RecordingPromise promise = new RecordingPromise();
            images.deleteUri(uri, promise);
            assertEquals("Unknown URI for deleting: " + uri, promise.message);
        }
    }

    @Test
    public void creationTimestampForAssetUrlIsNotImplemented() {
        RecordingPromise promise = new RecordingPromise();
        images.creationTimestampForAssetURL("assets-library://asset", promise);
        // Only the rejection code is checked, not its message.
        assertEquals("not_implemented", promise.code);
    }

    private static String base64(String text) {
        // NO_WRAP gives a single-line encoding that can be compared directly with loadUri's
        // result.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File jpeg(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // For 400x300 this fills the rectangle (0, 0, 40, 300), a left strip; for 300x400 it fills
        // (0, 0, 300, 40), a top strip.
        new Canvas(bitmap).drawRect(0, 0, width > height ? width / 10 : width,
                width > height ? height : height / 10, red);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 90 keeps compression loss small enough for the color thresholds used in the
        // tests.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File file = folder.newFile();
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    private static void assertSquare(int size, Bitmap bitmap) {
        assertEquals(size, bitmap.getWidth());
        assertEquals(size, bitmap.getHeight());
    }
}
