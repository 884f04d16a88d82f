/*
 * Compresses packed raster rows into runs and puts the image header in front of them. All rows are
 * treated as one stream, so a run may cross a row boundary.
 */
package com.printer.posbank.print;

import android.util.Log;

import com.printer.posbank.Printer;
import com.printer.posbank.utility.Command;

import java.io.ByteArrayOutputStream;

public class RunLengthEncoding
{
  private static final String TAG = "RunLengthEncoding";

  /**
   * One run-length bit image command: RUN_LENGTH_BIT_IMAGE, p1 p2 p3 p4 (the length of the rest, low
   * byte first), xL xH (bytes per row), yL yH (rows) and the rows packed in runs. A run starts with
   * n: 0 to 127 is followed by n + 1 bytes as they are, 129 to 255 by one byte repeated 257 - n
   * times.
   */
  public static byte[] encode(final byte[] data, final int width, final int height)
  {
    if (Printer.D) Log.i(TAG, "++ encode(" + data + ", " + width + ", " + height + ") ++");

    final int widthBytes = BitmapManager.bytesOfWidth(width);
    final ByteArrayOutputStream runs = new ByteArrayOutputStream();
    int i = 0;
    while (i < data.length)
    {
      int repeat = 1;
      // A repeat run holds at most 128 bytes and is written as 257 - 128 = 129, so the control
      // byte 128 never occurs.
      while ((i + repeat < data.length) && (repeat < 128) && (data[i + repeat] == data[i]))
      {
        repeat++;
      }
      if (repeat > 1)
      {
        runs.write(257 - repeat);
        runs.write(data[i]);
        i += repeat;
      }
      else
      {
        int literal = 1;
        // A literal run stops before two equal bytes so that they can start a repeat. Example: A A
        // A B C D D encodes as FE A, 01 B C, FF D.
        while ((i + literal < data.length) && (literal < 128)
            && ((i + literal + 1 >= data.length) || (data[i + literal] != data[i + literal + 1])))
        {
          literal++;
        }
        runs.write(literal - 1);
        runs.write(data, i, literal);
        i += literal;
      }
    }

    // The four length bytes count the width and height fields plus the runs, but not themselves.
    final int length = 4 + runs.size();
    final ByteArrayOutputStream command = new ByteArrayOutputStream();
    command.write(Command.RUN_LENGTH_BIT_IMAGE, 0, Command.RUN_LENGTH_BIT_IMAGE.length);
    command.write(new byte[] {(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24),
        (byte) (widthBytes % 256), (byte) (widthBytes / 256), (byte) (height % 256), (byte) (height / 256)}, 0, 8);
    command.write(runs.toByteArray(), 0, runs.size());
    return command.toByteArray();
  }
}
