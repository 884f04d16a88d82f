/*
 * Builds printer command bytes for one-dimensional barcodes, PDF417 and QR codes, and returns each
 * as a finished array for the caller to send. get1DBarCode checks its settings and data, using
 * fits1DBarCode for the data, before it writes the alignment, text position, size and print
 * commands. The two-dimensional builders chain GS ( k functions through writeFunction, which adds
 * each function's length header. getQrCode also records in a static flag whether the data exceeds
 * the table capacity, and isOverFlow reads that flag. The flag is shared by all callers and
 * reflects only the latest QR code that passed the checks.
 */
package com.printer.posbank.print;

import android.util.Log;

import com.printer.posbank.Printer;

import java.io.ByteArrayOutputStream;

public class BarCodeManager
{
  private static final String TAG = "BarCodeManager";
  private static final byte ESC = 0x1B;
  private static final byte GS = 0x1D;
  /**
   * Function-group numbers that follow the length in every GS ( k function, selecting PDF417 or QR
   * code.
   */
  private static final int CN_PDF417 = 48;
  private static final int CN_QR_CODE = 49;

  /**
   * Bytes that fit each QR code version (1 to 40) in byte mode, at levels L, M, Q and H.
   */
  private static final int[][] QR_CODE_CAPACITY =
  {
    {17, 14, 11, 7}, {32, 26, 20, 14}, {53, 42, 32, 24}, {78, 62, 46, 34}, {106, 84, 60, 44},
    {134, 106, 74, 58}, {154, 122, 86, 64}, {192, 152, 108, 84}, {230, 180, 130, 98},
    {271, 213, 151, 119}, {321, 251, 177, 137}, {367, 287, 203, 155}, {425, 331, 241, 177},
    {458, 362, 258, 194}, {520, 412, 292, 220}, {586, 450, 322, 250}, {644, 504, 364, 280},
    {718, 560, 394, 310}, {792, 624, 442, 338}, {858, 666, 482, 382}, {929, 711, 509, 403},
    {1003, 779, 565, 439}, {1091, 857, 611, 461}, {1171, 911, 661, 511}, {1273, 997, 715, 535},
    {1367, 1059, 751, 593}, {1465, 1125, 805, 625}, {1528, 1190, 868, 658}, {1628, 1264, 908, 698},
    {1732, 1370, 982, 742}, {1840, 1452, 1030, 790}, {1952, 1538, 1112, 842},
    {2068, 1628, 1168, 898}, {2188, 1722, 1228, 958}, {2303, 1809, 1283, 983},
    {2431, 1911, 1351, 1051}, {2563, 1989, 1423, 1093}, {2699, 2099, 1499, 1139},
    {2809, 2213, 1579, 1219}, {2953, 2331, 1663, 1273}
  };

  /**
   * Written only by getQrCode after its range checks pass, so a call that returns null leaves the
   * previous result in place.
   */
  private static boolean mIsOverFlow = false;

  /**
   * ESC a, GS H, GS w, GS h and GS k (format 2). Returns null where the data does not fit the
   * symbology or a setting is out of range.
   */
  public static byte[] get1DBarCode(byte[] data, final int barCodeSystem, final int alignment, final int width, final int height, final int characterPosition)
  {
    if (Printer.D) Log.i(TAG, "++ get1DBarCode(" + new String(data) + ", " + barCodeSystem + ", " + alignment + ", " + width + ", " + height + ", " + characterPosition + ") ++");

    // Any alignment other than 1 or 2 is sent as 0 below, so alignment is not checked here.
    if ((width < 2) || (width > 6) || (height < 1) || (height > 255) || (characterPosition < 0) || (characterPosition > 3))
    {
      return null;
    }
    // For example, data 12345 becomes {B12345, seven bytes. Data that already starts with a brace
    // is left as given, and empty data gets no prefix and then fails the Code 128 pattern.
    if ((barCodeSystem == Printer.BAR_CODE_CODE128) && (data.length > 0) && (data[0] != '{'))
    {
      // Code set B is selected when the data names none.
      data = concat(new byte[] {'{', 'B'}, data);
    }
    if (!fits1DBarCode(data, barCodeSystem))
    {
      return null;
    }

    final ByteArrayOutputStream command = new ByteArrayOutputStream();
    command.write(new byte[] {ESC, 'a', (byte) (((alignment == 1) || (alignment == 2)) ? alignment : 0)}, 0, 3);
    command.write(new byte[] {GS, 'H', (byte) characterPosition, GS, 'w', (byte) width, GS, 'h', (byte) height}, 0, 9);
    // fits1DBarCode limits every symbology to 255 bytes, so the count fits the single length byte.
    command.write(new byte[] {GS, 'k', (byte) barCodeSystem, (byte) data.length}, 0, 4);
    command.write(data, 0, data.length);
    return command.toByteArray();
  }

  /**
   * Decoding as ISO-8859-1 maps each byte to one char, so the text length equals n. matches needs
   * the whole string to fit the pattern, so one stray byte fails. Unknown symbology numbers return
   * false.
   */
  static boolean fits1DBarCode(final byte[] data, final int barCodeSystem)
  {
    final String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
    final int n = data.length;
    switch (barCodeSystem)
    {
    case Printer.BAR_CODE_UPC_A:
      return text.matches("[0-9]{11,12}");
    case Printer.BAR_CODE_UPC_E:
      // Six digits, or a leading 0 followed by six, seven, ten or eleven digits.
      return text.matches("[0-9]{6}|0([0-9]{6,7}|[0-9]{10,11})");
    case Printer.BAR_CODE_EAN13:
      return text.matches("[0-9]{12,13}");
    case Printer.BAR_CODE_EAN8:
      return text.matches("[0-9]{7,8}");
    case Printer.BAR_CODE_CODE39:
      return (n <= 255) && text.matches("[0-9A-Z $%*+\\-./]+");
    case Printer.BAR_CODE_ITF:
      // The digits must come in pairs, so the count must be even and at least two.
      return (n <= 254) && (n % 2 == 0) && text.matches("[0-9]{2,}");
    case Printer.BAR_CODE_CODABAR:
      return (n <= 255) && text.matches("[A-Da-d][0-9$+\\-./:]*[A-Da-d]");
    case Printer.BAR_CODE_CODE93:
      return (n <= 255) && text.matches("[\\x00-\\x7F]+");
    case Printer.BAR_CODE_CODE128:
      return (n <= 255) && text.matches("\\{[ABC][\\x00-\\x7F]+");
    default:
      return false;
    }
  }

  /**
   * GS ( k for PDF417: module width, row height, store and print.
   */
  public static byte[] getPdf417(final byte[] data, final int width, final int height)
  {
    if (Printer.D) Log.i(TAG, "++ getPdf417(" + new String(data) + ", " + width + ", " + height + ") ++");

    final ByteArrayOutputStream command = new ByteArrayOutputStream();
    // Nothing is range-checked here: width and height are cast to one byte each, and the data is
    // stored by function 80 behind the byte 48.
    writeFunction(command, CN_PDF417, 67, new byte[] {(byte) width});
    writeFunction(command, CN_PDF417, 68, new byte[] {(byte) height});
    writeFunction(command, CN_PDF417, 80, concat(new byte[] {48}, data));
    // Function 81 prints the symbol just stored, so it must come after the store.
    writeFunction(command, CN_PDF417, 81, new byte[] {48});
    return command.toByteArray();
  }

  /**
   * GS ( k for a QR code: model, module size, error correction level, version (0 lets the printer
   * choose), store and print. Returns null where a setting is out of range.
   */
  public static byte[] getQrCode(final byte[] data, final int model, final int scale, final int errorCorrectionLevel, final int version)
  {
    if (Printer.D) Log.i(TAG, "++ getQrCode(" + new String(data) + ", " + model + ", " + scale + ", " + errorCorrectionLevel + ", " + version + ") ++");

    if ((model != Printer.QR_CODE_MODEL1) && (model != Printer.QR_CODE_MODEL2)
        || (scale < 1) || (scale > 16)
        || (errorCorrectionLevel < Printer.QR_CODE_ERROR_CORRECTION_LEVEL_L) || (errorCorrectionLevel > Printer.QR_CODE_ERROR_CORRECTION_LEVEL_H)
        || (version < 0) || (version > QR_CODE_CAPACITY.length) || (data.length == 0))
    {
      return null;
    }
    // Version 0 uses the largest version's row. Example: version 3 at level M reads 42, so 50
    // bytes of data set the overflow flag; the command is built either way.
    final int capacity = QR_CODE_CAPACITY[((version == 0) ? QR_CODE_CAPACITY.length : version) - 1][errorCorrectionLevel - Printer.QR_CODE_ERROR_CORRECTION_LEVEL_L];
    mIsOverFlow = (data.length > capacity);

    final ByteArrayOutputStream command = new ByteArrayOutputStream();
    writeFunction(command, CN_QR_CODE, 65, new byte[] {(byte) model, 0});
    writeFunction(command, CN_QR_CODE, 66, new byte[] {(byte) version});
    writeFunction(command, CN_QR_CODE, 67, new byte[] {(byte) scale});
    writeFunction(command, CN_QR_CODE, 69, new byte[] {(byte) errorCorrectionLevel});
    writeFunction(command, CN_QR_CODE, 80, concat(new byte[] {48}, data));
    writeFunction(command, CN_QR_CODE, 81, new byte[] {48});
    return command.toByteArray();
  }

  /**
   * Whether the data of the last getQrCode did not fit the version asked for at its level.
   */
  public static boolean isOverFlow()
  {
    if (Printer.D) Log.i(TAG, "++ isOverFlow() ++");

    return mIsOverFlow;
  }

  // GS ( k pL pH cn fn parameters, where pL pH counts cn, fn and the parameters.
  private static void writeFunction(final ByteArrayOutputStream command, final int cn, final int fn, final byte[] parameters)
  {
    final int length = parameters.length + 2;
    // pL pH is little-endian. Example: storing 300 data bytes gives 301 parameters and a length of
    // 303, so pL is 47 and pH is 1.
    command.write(new byte[] {GS, '(', 'k', (byte) (length % 256), (byte) (length / 256), (byte) cn, (byte) fn}, 0, 7);
    command.write(parameters, 0, parameters.length);
  }

  private static byte[] concat(final byte[] head, final byte[] tail)
  {
    final byte[] result = new byte[head.length + tail.length];
    System.arraycopy(head, 0, result, 0, head.length);
    System.arraycopy(tail, 0, result, head.length, tail.length);
    return result;
  }
}
