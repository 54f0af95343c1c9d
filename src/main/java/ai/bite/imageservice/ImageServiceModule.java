/*
 * Gives JavaScript, under the name "ImageService", file and image operations, each of which
 * settles the promise passed to it. Every read goes through openStream, which accepts only content
 * and file URIs. makeSquareJpeg decodes a downsampled bitmap, scales it so its shorter side equals
 * the requested size, and centre-crops it to a square. It then compresses the square to JPEG and
 * either writes it to disk, returns it as base64, or discards it. getConstants creates the
 * app-private images directory and exports its path.
 */
package ai.bite.imageservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Service that provides native image IO functionality for JS
 *
 * Handles native image load and save requests and provides the images directory path.
 */
public class ImageServiceModule extends ReactContextBaseJavaModule {
    public ImageServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        // The directory is created here as a side effect of exporting the constants; the result of
        // mkdirs is not checked.
        File imagesDir = getImagesDir();
        if (!imagesDir.exists()) {
            imagesDir.mkdirs();
        }
        HashMap<String, Object> constants = new HashMap<>();
        constants.put("imagesDir", imagesDir.getAbsolutePath());
        return constants;
    }

    @ReactMethod
    public void saveData(String data, String path, Promise promise) {
        File image = new File(path);
        // An existing file counts as already saved: the call resolves without writing, so a second
        // save to the same path keeps the first content.
        if (image.exists()) {
            promise.resolve(null);
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(image);
            // Malformed base64 makes decode throw IllegalArgumentException, which the Exception
            // catch turns into a rejection.
            fos.write(Base64.decode(data, Base64.DEFAULT));
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("err", e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e){ }
        }
    }

    @ReactMethod
    public void loadUri(String uriStr, Promise promise) {
        Uri uri = Uri.parse(uriStr);
        byte[] data;
        try {
            // The whole file is buffered in memory and then encoded as a single line of base64
            // (NO_WRAP).
            data = loadByteArrayFromUri(uri);
            promise.resolve(Base64.encodeToString(data, Base64.NO_WRAP));
        } catch (IOException e) {
            promise.reject("err", "Error reading file: " + uriStr, e);
        }
    }

    @ReactMethod
    public void makeSquareJpeg(String uriStr, int size, boolean returnBase64, boolean createFile, Promise promise) {
        try {
            Uri uri = Uri.parse(uriStr);
            // Decoded with a power-of-two downsample that keeps both sides at least size when the
            // original allows it; null means the bytes could not be decoded.
            Bitmap source = loadBitmapFromUri(uri, size);
            if (source == null) {
                promise.reject("err", "Unable to decode image: " + uriStr);
                return;
            }

            float sourceAspectRatio = (float) source.getWidth() / (float) source.getHeight();
            Bitmap cropped;

            // Landscape case. For example, with a 400x300 bitmap and size 300, the ratio is 1.333,
            // so the image scales to 400x300. The crop then starts at x = round(300*0.333*0.5) =
            // 50 and keeps the middle 300x300.
            if (sourceAspectRatio > 1) {
                cropped = Bitmap.createScaledBitmap(
                        source, Math.round(size * sourceAspectRatio), size, true);

                cropped = Bitmap.createBitmap(cropped,
                        Math.round(size * (sourceAspectRatio - 1) * 0.5f), 0, size, size);
            } else {
                // Portrait or square case: the width becomes size and the height is cropped from
                // the centre. For a square source the ratio is 1, so the offset is 0.
                cropped = Bitmap.createScaledBitmap(
                        source, size, Math.round(size / sourceAspectRatio), true);

                cropped = Bitmap.createBitmap(cropped, 0,
                        Math.round(size * ((1 / sourceAspectRatio) - 1) * 0.5f), size, size);
            }

            ByteArrayOutputStream imdata = new ByteArrayOutputStream();
            cropped.compress(Bitmap.CompressFormat.JPEG, 92, imdata);

            if (createFile) {
                if (uri.getScheme() == null) {
                    promise.reject("err", "Missing URI");
                    return;
                }
                String path;
                // A content URI cannot be written through a path, so the JPEG goes to a new
                // uniquely named file in the cache directory. A file URI is overwritten in place
                // with the cropped image.
                if (uri.getScheme().equals("content")) {
                    // Create new file in cache dir.
                    String filename = UUID.randomUUID().toString() + ".jpeg";
                    path = new File(this.getReactApplicationContext().getCacheDir(),filename).getAbsolutePath();
                } else if (uri.getScheme().equals("file")) {
                    path = uri.getPath();
                } else {
                    promise.reject("err", "Unknown URI for writing to disk: " + uri.getScheme());
                    return;
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(path);
                    imdata.writeTo(fos);
                    promise.resolve("file://" + path);
                } catch (Exception ex) {
                    promise.reject("err", "unable to write to disk", ex);
                } finally {
                    if (fos != null) {
                        try {fos.close();} catch (IOException e) { }
                    }
                }
                return;
            }
            // With neither flag set the JPEG is discarded and the call resolves to null.
            if (!returnBase64) {
                promise.resolve(null);
                return;
            }
            String base64 = Base64.encodeToString(imdata.toByteArray(), Base64.NO_WRAP);
            promise.resolve(base64);
        } catch(IOException e) {
            Log.e("ImageServiceModule", "IOException in makeSquareJpegForFile", e);
            promise.reject("err", e);
        }
    }

    @ReactMethod
    public void moveUri(String sourceUriStr, String destinationUriStr, Promise promise) {
        Uri sourceUri = Uri.parse(sourceUriStr);
        Uri destinationUri = Uri.parse(destinationUriStr);

        // getPath ignores the scheme, so any URI that has a path is accepted here, even one
        // without a scheme.
        String source = sourceUri.getPath();
        String dest = destinationUri.getPath();

        if (source == null) {
            promise.reject("errr", "bad soucrceUri");
            return;
        }
        if (dest == null) {
            promise.reject("err", "bad destUri");
            return;
        }
        try {
            File sourceFile = new File(source);
            File destFile = new File(dest);
            // renameTo signals failure by returning false rather than throwing, so the result must
            // be checked.
            if (!sourceFile.renameTo(destFile)) {
                promise.reject("err", "Unable to rename file");
                return;
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("move uris failed", e);
        }
    }

    @ReactMethod
    public void deleteUri(String uriStr, Promise promise) {
        Uri uri = Uri.parse(uriStr);
        // Only file URIs are handled. A file that is already gone still resolves, so deleting the
        // same URI twice succeeds both times.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                boolean success = file.delete();
                if (!success) {
                    promise.reject("err", "Unable to delete: " + file);
                    return;
                }
            }
            promise.resolve(null);
        } else {
            promise.reject("err", "Unknown URI for deleting: " + uriStr);
        }
    }

    @ReactMethod
    public void creationTimestampForAssetURL(String uri, Promise promise) {
        // Always rejects with the code not_implemented, so JavaScript callers must handle that
        // code on this platform.
        promise.reject("not_implemented", "creationTimestampForAssetURL not implemented on Android");
    }

    private File getImagesDir() {
        Context context = this.getReactApplicationContext().getApplicationContext();
        File filesDir = context.getFilesDir();
        // This is the same location that getConstants exports as imagesDir.
        return new File(filesDir, "images");
    }

    private Bitmap loadBitmapFromUri(Uri assetUri, int size) throws IOException {
        InputStream inputStream = null;
        InputStream inputStreamForOptions = null;
        try {
            // Calculate sample size
            BitmapFactory.Options boundOptions = new BitmapFactory.Options();
            // The first pass reads only the dimensions into boundOptions and allocates no pixels.
            boundOptions.inJustDecodeBounds = true;
            inputStream = openStream(assetUri);
            BitmapFactory.decodeStream(inputStream, null, boundOptions);

            int sampleSize = 1;
            // For example, with a 4000x3000 source and size 300: a sample of 2 gives 2000x1500 and
            // a sample of 4 gives 1000x750. A sample of 8 gives 500x375. At 16 the width would be
            // 250, below 300, so the loop stops at 8. A source already smaller than size keeps a
            // sample of 1.
            while (boundOptions.outWidth / (2 * sampleSize) >= size &&
                    boundOptions.outHeight / (2 * sampleSize) >= size) {
                sampleSize *= 2;
            }

            // Load bitmap
            BitmapFactory.Options resampleOptions = new BitmapFactory.Options();
            resampleOptions.inSampleSize = sampleSize;
            // The stream is opened a second time because the bounds pass has already consumed the
            // first one.
            inputStreamForOptions = openStream(assetUri);
            return BitmapFactory.decodeStream(inputStreamForOptions, null, resampleOptions);
        } finally {
            try { if (inputStream != null) inputStream.close(); } catch (IOException e) { }
            try { if (inputStreamForOptions != null) inputStreamForOptions.close(); } catch (IOException e) { }
        }
    }

    private byte[] loadByteArrayFromUri(Uri assetUri) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = openStream(assetUri);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                // read returns -1 at the end of the stream, which ends the loop; each chunk is at
                // most 4096 bytes.
                int read = inputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            try { if (inputStream != null) inputStream.close(); } catch (IOException e) { }
        }
    }

    /**
     * Only content and file schemes are readable. Any other scheme, or none, throws an IOException,
     * which callers turn into a rejection.
     */
    private InputStream openStream(Uri assetUri) throws IOException {
        if ("content".equals(assetUri.getScheme())) {
            return this.getReactApplicationContext().getContentResolver().openInputStream(assetUri);
        } else if ("file".equals(assetUri.getScheme())) {
            return new FileInputStream(assetUri.getPath());
        } else {
            throw new IOException("Unknown scheme: " + assetUri.getScheme());
        }
    }

    @Override
    public String getName() {
        // JavaScript looks up this module by this name.
        return "ImageService";
    }
}
