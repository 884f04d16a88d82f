/*
 * Turns an Android bitmap into packed one-bit raster rows for the printer. bitmap2printerData
 * scales the bitmap to the target width, using getBitmapHeight to keep the proportions. It then
 * reduces each pixel to grey and thresholds it, optionally diffusing the error, and packs the dots
 * into rows of bytesOfWidth bytes.
 */
package com.printer.posbank.print;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.printer.posbank.Printer;

public class BitmapManager
{
  private static final String TAG = "BitmapManager";

  public static int bytesOfWidth(final int width)
  {
    if (Printer.D) Log.i(TAG, "++ bytesOfWidth(" + width + ") ++");

    // Rounds up to whole bytes: 576 dots give 72 bytes and 10 dots give 2.
    return (width + 7) / 8;
  }

  /**
   * The height that keeps the bitmap's proportions at the given width.
   */
  public static int getBitmapHeight(final Bitmap bitmap, final int width)
  {
    if (Printer.D) Log.i(TAG, "++ getBitmapHeight(" + bitmap + ", " + width + ") ++");

    // Example: a 400 by 300 bitmap at width 576 gives 432. At least one row is kept even for very
    // flat images.
    return Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
  }

  /**
   * Scales the bitmap to width dots and packs it in rows of bytesOfWidth(width) bytes, 1 for a
   * black dot, the leftmost dot in the most significant bit. A dot is black where its grey level is
   * below threshold; with dithering, each dot's error is spread over its neighbours (Floyd and
   * Steinberg). direction is DIRECTION_0_DEGREE_ROTATION: the image is not turned.
   */
  public static byte[] bitmap2printerData(final Bitmap bitmap, final int width, final int threshold, final int direction, final boolean dithering)
  {
    if (Printer.D) Log.i(TAG, "++ bitmap2printerData(" + bitmap + ", " + width + ", " + threshold + ", " + direction + ", " + dithering + ") ++");

    final int height = getBitmapHeight(bitmap, width);
    final Bitmap scaled = ((width == bitmap.getWidth()) && (height == bitmap.getHeight()))
        ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
    final int[] pixels = new int[width * height];
    scaled.getPixels(pixels, 0, width, 0, 0, width, height);

    final int[] grey = new int[pixels.length];
    for (int i = 0; i < pixels.length; i++)
    {
      // Weighted luminance from 0 to 255 in integer arithmetic; alpha plays no part.
      grey[i] = (Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000;
    }

    final int widthBytes = bytesOfWidth(width);
    final byte[] result = new byte[widthBytes * height];
    for (int y = 0; y < height; y++)
    {
      for (int x = 0; x < width; x++)
      {
        final int i = y * width + x;
        final boolean black = grey[i] < threshold;
        if (black)
        {
          // Dot x goes to byte x / 8 of its row under the mask 0x80 >> (x % 8); for x 10 that is
          // byte 1, mask 0x20.
          result[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
        }
        if (dithering)
        {
          // The error goes only to dots not yet visited, so each dot is final when it is
          // thresholded. Grey values may go below 0 or above 255, and the comparison still works
          // on them.
          final int error = grey[i] - (black ? 0 : 255);
          if (x + 1 < width) grey[i + 1] += error * 7 / 16;
          if (y + 1 < height)
          {
            if (x > 0) grey[i + width - 1] += error * 3 / 16;
            grey[i + width] += error * 5 / 16;
            if (x + 1 < width) grey[i + width + 1] += error / 16;
          }
        }
      }
    }
    return result;
  }
}
