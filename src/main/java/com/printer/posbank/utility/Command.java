/*
 * Holds the ESC/POS byte sequences that the printer code sends, built from the DLE, EOT, ESC and
 * GS control bytes. Fixed commands go out exactly as written here. For a command that takes
 * arguments, the caller writes the head from this class and then appends its own argument bytes.
 */
package com.printer.posbank.utility;

/**
 * ESC/POS commands that Printer and ServiceManager send. A command that takes arguments holds only
 * its fixed head; the caller appends the rest.
 */
public class Command
{
  private static final byte DLE = 0x10;
  private static final byte EOT = 0x04;
  private static final byte ESC = 0x1B;
  private static final byte GS = 0x1D;

  /**
   * ESC @ resets the printer's settings. In the three-byte commands below, the last byte is the
   * value n that chooses the setting, with 0 meaning off or the first choice.
   */
  public static final byte[] INITIALIZATION = {ESC, '@'};
  public static final byte[] LINE_FEED = {0x0A};

  public static final byte[] ALIGNMENT_LEFT = {ESC, 'a', 0};
  public static final byte[] ALIGNMENT_CENTER = {ESC, 'a', 1};
  public static final byte[] ALIGNMENT_RIGHT = {ESC, 'a', 2};

  public static final byte[] DEVICE_FONT_A = {ESC, 'M', 0};
  public static final byte[] DEVICE_FONT_B = {ESC, 'M', 1};
  public static final byte[] DEVICE_FONT_C = {ESC, 'M', 2};

  /**
   * For underline, n is the line thickness in dots, and 0 turns underlining off.
   */
  public static final byte[] UNDERLINE_OFF = {ESC, '-', 0};
  public static final byte[] UNDERLINE_1DOT_THICK = {ESC, '-', 1};
  public static final byte[] UNDERLINE_2DOT_THICK = {ESC, '-', 2};

  public static final byte[] EMPHASIZED_OFF = {ESC, 'E', 0};
  public static final byte[] EMPHASIZED_ON = {ESC, 'E', 1};

  public static final byte[] REVERSE_OFF = {GS, 'B', 0};
  public static final byte[] REVERSE_ON = {GS, 'B', 1};

  // The size byte follows.
  public static final byte[] CHARACTER_SIZE = {GS, '!'};

  // The feed byte follows PARTIAL_CUT.
  public static final byte[] PARTIAL_CUT = {GS, 'V', 66};
  /**
   * Unlike the 66 form, this cut ends at n and takes no feed byte.
   */
  public static final byte[] PARTIAL_CUT_NO_FEED = {GS, 'V', 1};

  // xL xH (bytes per row), yL yH (rows) and the rows follow.
  public static final byte[] RASTER_BIT_IMAGE_NORMAL = {GS, 'v', '0', 0};
  // p1 p2 p3 p4 (the length of the rest), xL xH, yL yH and the run-length encoded rows follow.
  public static final byte[] RUN_LENGTH_BIT_IMAGE = {GS, '8', 'R'};

  // Nine bytes follow: x1, y1, x2, y2 (two bytes each, low byte first) and the thickness.
  public static final byte[] PRINT_LINE = {GS, '(', 'Q', 10, 0, 48};
  /**
   * The length 10, 0 counts the function byte (48 or 49) plus the nine bytes that follow. A box
   * therefore takes the same tail as a line, with its two corners in place of the line's two ends.
   */
  public static final byte[] PRINT_BOX = {GS, '(', 'Q', 10, 0, 49};

  /**
   * The two-byte length that the caller writes after this head counts the function bytes and the
   * image header as well as the rows.
   */
  public static final byte[] NV_IMAGE_DEFINITION = {GS, '(', 'L'};
  public static final byte[] NV_IMAGE_DEFINITION_FUNCTION = {48, 67, 48};
  /**
   * The length 6 covers 48 and 69, the two key code bytes the caller appends, and the two footer
   * bytes.
   */
  public static final byte[] NV_IMAGE_PRINT = {GS, '(', 'L', 6, 0, 48, 69};
  public static final byte[] NV_IMAGE_PRINT_FOOTER = {1, 1};
  /**
   * The length 4 covers 48, 66 and the two key code bytes that follow.
   */
  public static final byte[] NV_IMAGE_REMOVAL = {GS, '(', 'L', 4, 0, 48, 66};
  /**
   * The length 5 covers 48, 65 and the three letters, so nothing is appended.
   */
  public static final byte[] NV_IMAGE_ALL_REMOVAL = {GS, '(', 'L', 5, 0, 48, 65, 'C', 'L', 'R'};
  // Answered with 37h 70h 40h, two ASCII digits for each defined key code, and NUL.
  public static final byte[] NV_IMAGE_KEY_CODES = {GS, '(', 'L', 4, 0, 48, 64, 'K', 'C'};

  public static final byte[] ENABLE_ASB = {GS, 'a', 0x0F};
  public static final byte[] DISABLE_ASB = {GS, 'a', 0};

  /**
   * The length 2 counts the last two bytes.
   */
  public static final byte[] SELF_TEST = {GS, '(', 'A', 2, 0, 0, 2};

  /**
   * Each status request is answered with one byte. ControlTest shows getStatus sending both
   * requests in this order.
   */
  public static final byte[] TRANSMIT_STATUS_OFFLINE = {DLE, EOT, 2};
  public static final byte[] TRANSMIT_STATUS_PAPER = {DLE, EOT, 4};
  // Answered with one byte once everything sent before it has been printed.
  public static final byte[] TRANSMIT_PAPER_SENSOR = {GS, 'r', 1};
  // n follows.
  public static final byte[] TRANSMIT_PRINTER_ID = {GS, 'I'};
  // n follows.
  public static final byte[] SELECT_CODE_PAGE = {ESC, 't'};
  // m, t1 and t2 follow.
  public static final byte[] GENERATE_PULSE = {ESC, 'p'};
  // p1 p2 p3 p4 (the length of the file) and the file follow; answered with one byte.
  public static final byte[] UPDATE_FIRMWARE = {GS, '8', 'F'};
}
