/*
 * Reads an image from a content URI into memory, decodes it at reduced size, applies its EXIF
 * orientation, scales it to at most 720 pixels on the longer side and returns it as JPEG in a JSON
 * object with "mime" and "data" keys. The source bytes are read once and reused for the bounds
 * probe, the sampled decode and the EXIF read. Every rejection is an IllegalArgumentException
 * carrying a user-facing message.
 */
package ru.fenrerix.app;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/** Reads a user-selected photo and prepares it as a JPEG upload payload. */
final class PhotoUpload {
  /**
   * Caps the raw file at 10 MiB, checked while reading, so a larger stream stops before it is
   * fully buffered.
   */
  private static final int MAX_BYTES = 10 * 1024 * 1024;
  /**
   * Bound for the power-of-two sampled decode; the later scaling step reduces further to 720
   * pixels.
   */
  private static final int MAX_DIMENSION = 1440;
  /**
   * Limits the Base64 text, not the JPEG bytes; Base64 grows data by about a third, so this allows
   * roughly 300 KB of JPEG.
   */
  private static final int MAX_BASE64_LENGTH = 400_000;

  static JSONObject read(ContentResolver resolver, Uri uri) throws Exception {
    byte[] source;
    try (InputStream input = resolver.openInputStream(uri);
         ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      if (input == null) throw new IllegalArgumentException("Не удалось открыть фото");
      byte[] chunk = new byte[8192];
      for (int read; (read = input.read(chunk)) != -1; ) {
        // Checked before writing, so a read that would cross the limit throws instead of buffering
        // the excess.
        if (buffer.size() + read > MAX_BYTES)
          throw new IllegalArgumentException("Выберите фото меньше 10 МБ");
        buffer.write(chunk, 0, read);
      }
      source = buffer.toByteArray();
    }

    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
    // With inJustDecodeBounds only the header is parsed; non-positive dimensions mean the bytes
    // are not a decodable image.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
      throw new IllegalArgumentException("Нужен файл изображения");

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    // Doubles the sample size until the longer side fits; for 4000×3000 it goes 1, 2, 4 and stops
    // because 4000/4 = 1000 ≤ 1440.
    while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DIMENSION)
      options.inSampleSize *= 2;
    Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, options);
    if (decoded == null) throw new IllegalArgumentException("Не удалось прочитать фото");
    try {
      Matrix orientation = new Matrix();
      try {
        // Any failure reading EXIF leaves the matrix as identity, so the photo is still accepted,
        // unrotated.
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(source));
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL)) {
          case ExifInterface.ORIENTATION_ROTATE_90 -> orientation.setRotate(90);
          case ExifInterface.ORIENTATION_ROTATE_180 -> orientation.setRotate(180);
          case ExifInterface.ORIENTATION_ROTATE_270 -> orientation.setRotate(-90);
          case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> orientation.setScale(-1, 1);
          case ExifInterface.ORIENTATION_FLIP_VERTICAL -> orientation.setScale(1, -1);
          case ExifInterface.ORIENTATION_TRANSPOSE -> {
            orientation.setRotate(90); orientation.postScale(-1, 1);
          }
          case ExifInterface.ORIENTATION_TRANSVERSE -> {
            orientation.setRotate(-90); orientation.postScale(-1, 1);
          }
          default -> {}
        }
      } catch (Exception ignored) {}
      // Uses the decoded size: continuing the example, a 1000-pixel side gives 0.72, while images
      // already within 720 get 1 and are not scaled; post-scaling keeps rotation and scaling in
      // one matrix pass.
      float scale = Math.min(1f, 720f / Math.max(decoded.getWidth(), decoded.getHeight()));
      if (scale < 1f) orientation.postScale(scale, scale);
      Bitmap image = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(),
          orientation, true);
      // createBitmap can return the same instance when nothing changes; the original is freed only
      // when a new bitmap was made, and decoded is repointed so the finally block frees the one in
      // use.
      if (image != decoded) {
        decoded.recycle();
        decoded = image;
      }
      // Tries qualities 86, 76, 66, 56 and 46 and returns the first whose Base64 fits; if none
      // fits, the photo is rejected.
      for (int quality = 86; quality >= 46; quality -= 10) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        String data = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        if (data.length() <= MAX_BASE64_LENGTH)
          return new JSONObject().put("mime", "image/jpeg").put("data", data);
      }
      throw new IllegalArgumentException("Фото слишком детальное. Выберите другое изображение");
    } finally {
      decoded.recycle();
    }
  }
}
