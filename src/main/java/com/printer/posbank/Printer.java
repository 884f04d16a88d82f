/*
 * Builds printer command byte arrays for text, one- and two-dimensional barcodes, bitmaps, PDF
 * pages, lines, boxes, stored NV images, paper cuts, feeds and cash-drawer kicks. Each array goes
 * to a ServiceManager, which also owns device discovery, the Bluetooth, USB or network connection,
 * the current code page and the maximum print width. A request goes out either as raw bytes with a
 * response flag or as a PROCESS_* code plus an argument, whose reply the ServiceManager
 * interprets. Failures found here are not thrown: they are posted to the application Handler as a
 * MESSAGE_ERROR_* code with this object's hashCode as obj. mIsPageMode decides whether text and 1D
 * barcodes get a security-code prefix and QR codes an alignment prefix. shutDown clears
 * mServiceManager, so it must be the last call on an instance.
 */
package com.printer.posbank;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.printer.posbank.print.BarCodeManager;
import com.printer.posbank.print.BitmapManager;
import com.printer.posbank.print.RunLengthEncoding;
import com.printer.posbank.property.CodePageManager;
import com.printer.posbank.service.ServiceManager;
import com.printer.posbank.utility.Command;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class Printer
{
  /**
   * Debug switch checked before every log call in this class; it is static, so printLog on any
   * instance turns logging on or off for all instances at once.
   */
  public static boolean D = false;
  public static final String TAG = "Printer";

  /**
   * Values for Message.what on the application Handler. The code in this class posts only the four
   * MESSAGE_ERROR_* codes and MESSAGE_COMPLETE_PROCESS_BITMAP, each with this instance's hashCode
   * as obj, so a handler shared by several printers can tell them apart.
   */
  public static final int MESSAGE_STATE_CHANGE = 1;
  public static final int MESSAGE_READ = 2;
  public static final int MESSAGE_WRITE = 3;
  public static final int MESSAGE_DEVICE_NAME = 4;
  public static final int MESSAGE_TOAST = 5;
  public static final int MESSAGE_LOG = 6;
  public static final int MESSAGE_BLUETOOTH_DEVICE_SET = 7;
  public static final int MESSAGE_PRINT_COMPLETE = 8;
  public static final int MESSAGE_COMPLETE_PROCESS_BITMAP = 9;
  public static final int MESSAGE_USB_DEVICE_SET = 10;
  public static final int MESSAGE_USB_SERIAL_SET = 11;
  public static final int MESSAGE_NETWORK_DEVICE_SET = 12;
  public static final int MESSAGE_ERROR_INVALID_ARGUMENT = 13;
  public static final int MESSAGE_ERROR_OUT_OF_MEMORY = 14;
  public static final int MESSAGE_ERROR_NV_MEMORY_CAPACITY = 15;
  public static final int MESSAGE_ERROR_CLASSES_NOT_FOUND = 16;

  // Constants of connection state.
  public static final int STATE_NONE = 0;
  public static final int STATE_CONNECTING = 1;
  public static final int STATE_CONNECTED = 2;
  
  // Constants for Intent or Message "key".
  public static final String KEY_STRING_DEVICE_NAME = "device_name";
  public static final String KEY_STRING_TOAST = "toast";
  public static final String KEY_STRING_MSR_TRACK1 = "msr_track1";
  public static final String KEY_STRING_MSR_TRACK2 = "msr_track2";
  public static final String KEY_STRING_MSR_TRACK3 = "msr_track3";
  public static final String KEY_STRING_PRINTER_ID = "printer_id";
  public static final String KEY_STRING_DIRECT_IO = "direct_io";
  public static final String KEY_STRING_CODE_PAGE = "code_page";
  /**
   * Bundle key under which getMonoPixels returns the packed monochrome bytes of a converted
   * bitmap.
   */
  public static final String KEY_STRING_MONO_PIXELS = "mono_pixels";
  public static final String NV_IMAGE_KEY_CODES  = "nv_image_key_codes";

  public static final String EXECUTE_DIRECT_IO = "EXECUTE_DIRECT_IO";
  
  public static final int ALIGNMENT_LEFT   = 0;
  public static final int ALIGNMENT_CENTER = 1;
  public static final int ALIGNMENT_RIGHT  = 2;
  
  /**
   * Attribute bits are ORed together by the caller and tested one group at a time in printText.
   * FONT_A is 0, so it is what remains when neither the B bit nor the C bit is set. If both are
   * set (value 3), font B wins, and UNDERLINE1 likewise wins over UNDERLINE2. REVERSE_ORDER is
   * never sent to the printer; it only reverses the string before encoding.
   */
  public static final int TEXT_ATTRIBUTE_FONT_A = 0;
  public static final int TEXT_ATTRIBUTE_FONT_B = 1;
  public static final int TEXT_ATTRIBUTE_FONT_C = 2;
  public static final int TEXT_ATTRIBUTE_UNDERLINE1 = 4;
  public static final int TEXT_ATTRIBUTE_UNDERLINE2 = 8;
  public static final int TEXT_ATTRIBUTE_EMPHASIZED = 16;
  public static final int TEXT_ATTRIBUTE_REVERSE = 32;
  public static final int TEXT_ATTRIBUTE_REVERSE_ORDER = 64;
  
  /**
   * Horizontal scale sits in the high nibble and vertical scale in the low nibble, so a size is
   * one OR of each. HORIZONTAL2 | VERTICAL3 is 16 | 2 = 18, or 0x12, the single byte printText
   * writes after CHARACTER_SIZE.
   */
  public static final int TEXT_SIZE_HORIZONTAL1 = 0;
  public static final int TEXT_SIZE_HORIZONTAL2 = 16;
  public static final int TEXT_SIZE_HORIZONTAL3 = 32;
  public static final int TEXT_SIZE_HORIZONTAL4 = 48;
  public static final int TEXT_SIZE_HORIZONTAL5 = 64;
  public static final int TEXT_SIZE_HORIZONTAL6 = 80;
  public static final int TEXT_SIZE_HORIZONTAL7 = 96;
  public static final int TEXT_SIZE_HORIZONTAL8 = 112;
  public static final int TEXT_SIZE_VERTICAL1 = 0;
  public static final int TEXT_SIZE_VERTICAL2 = 1;
  public static final int TEXT_SIZE_VERTICAL3 = 2;
  public static final int TEXT_SIZE_VERTICAL4 = 3;
  public static final int TEXT_SIZE_VERTICAL5 = 4;
  public static final int TEXT_SIZE_VERTICAL6 = 5;
  public static final int TEXT_SIZE_VERTICAL7 = 6;
  public static final int TEXT_SIZE_VERTICAL8 = 7;
  
  /**
   * Code page numbers are byte values with gaps between them; TCVN3 is -2, which is 0xFE when read
   * as an unsigned byte because Java bytes are signed.
   */
  public static final byte CODE_PAGE_437_USA = 0;
  public static final byte CODE_PAGE_KATAKANA = 1;
  public static final byte CODE_PAGE_850_MULTILINGUAL = 2;
  public static final byte CODE_PAGE_860_PORTUGUESE = 3;
  public static final byte CODE_PAGE_863_CANADIAN_FRENCH = 4;
  public static final byte CODE_PAGE_865_NORDIC = 5;

  public static final byte CODE_PAGE_1252_LATIN1 = 16;
  public static final byte CODE_PAGE_866_CYRILLIC2 = 17;
  public static final byte CODE_PAGE_852_LATIN2 = 18;
  public static final byte CODE_PAGE_858_EURO = 19;
  public static final byte CODE_PAGE_862_HEBREW_DOS_CODE = 21;
  public static final byte CODE_PAGE_864_ARABIC = 22;
  public static final byte CODE_PAGE_THAI42 = 23;
  public static final byte CODE_PAGE_1253_GREEK = 24;
  public static final byte CODE_PAGE_1254_TURKISH = 25;
  public static final byte CODE_PAGE_1257_BALTIC = 26;
  public static final byte CODE_PAGE_FARSI = 27;
  public static final byte CODE_PAGE_1251_CYRILLIC = 28;
  public static final byte CODE_PAGE_737_GREEK = 29;
  public static final byte CODE_PAGE_775_BALTIC = 30;
  public static final byte CODE_PAGE_THAI14 = 31;
  public static final byte CODE_PAGE_1255_HEBREW_NEW_CODE = 33;
  public static final byte CODE_PAGE_THAI11 = 34;
  public static final byte CODE_PAGE_THAI18 = 35;
  public static final byte CODE_PAGE_855_CYRILLIC = 36;
  public static final byte CODE_PAGE_857_TURKISH = 37;
  public static final byte CODE_PAGE_928_GREEK = 38;
  public static final byte CODE_PAGE_THAI16 = 39;
  public static final byte CODE_PAGE_1256_ARABIC = 40;
  public static final byte CODE_PAGE_1258_VIETNAM = 41;
  public static final byte CODE_PAGE_KHMER_CAMBODIA = 42;
  public static final byte CODE_PAGE_1250_CZECH = 47;
  public static final byte CODE_PAGE_TCVN3 = -2;

  public static final byte DOUBLE_BYTE_FONT_KS5601 = 124;
  public static final byte DOUBLE_BYTE_FONT_BIG5 = 125;
  public static final byte DOUBLE_BYTE_FONT_GB2312 = 126;
  public static final byte DOUBLE_BYTE_FONT_SHIFT_JIS = 127;
  
  /**
   * print1dBarcode accepts exactly these nine values; for any other barCodeSystem it returns
   * without sending anything and without posting a message.
   */
  public static final int BAR_CODE_UPC_A = 65;
  public static final int BAR_CODE_UPC_E = 66;
  public static final int BAR_CODE_EAN13 = 67;
  public static final int BAR_CODE_EAN8 = 68;
  public static final int BAR_CODE_CODE39 = 69;
  public static final int BAR_CODE_ITF = 70;
  public static final int BAR_CODE_CODABAR = 71;
  public static final int BAR_CODE_CODE93 = 72;
  public static final int BAR_CODE_CODE128 = 73;

  public static final int HRI_CHARACTER_NOT_PRINTED = 0;
  public static final int HRI_CHARACTERS_ABOVE_BAR_CODE = 1;
  public static final int HRI_CHARACTERS_BELOW_BAR_CODE = 2;
  public static final int HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE = 3;
  
  /**
   * Model and error-correction values pass unchanged to BarCodeManager.getQrCode; the printQrCode
   * overload without a level uses QR_CODE_ERROR_CORRECTION_LEVEL_L.
   */
  public static final int QR_CODE_MODEL1 = 49;
  public static final int QR_CODE_MODEL2 = 50;
  public static final int QR_CODE_ERROR_CORRECTION_LEVEL_L = 48;
  public static final int QR_CODE_ERROR_CORRECTION_LEVEL_M = 49;
  public static final int QR_CODE_ERROR_CORRECTION_LEVEL_Q = 50;
  public static final int QR_CODE_ERROR_CORRECTION_LEVEL_H = 51;
  
  public static final int PRINTER_ID_MODEL_ID = 1;
  public static final int PRINTER_ID_TYPE_ID = 2;
  public static final int PRINTER_ID_FEATURE_ID = 3;
  public static final int PRINTER_ID_FIRMWARE_VERSION = 65;
  public static final int PRINTER_ID_MANUFACTURER = 66;
  public static final int PRINTER_ID_PRINTER_MODEL = 67;
  public static final int PRINTER_ID_CODE_PAGE = 69;
  public static final int PRINTER_ID_PRODUCT_SERIAL = 68;

  public static final int STATUS_NORMAL = 0;
  public static final int STATUS_COVER_OPEN = 4;
  public static final int STATUS_PAPER_FED = 8;
  public static final int STATUS_PRINTING_STOPPED = 32;
  public static final int STATUS_ERROR_OCCURRED = 64;
  
  /**
   * These values share bits with the single-bit codes above: PAPER_NEAR_END is 4 | 8 and
   * PAPER_NOT_PRESENT is 32 | 64. TPH_OVEY_LOW_VOLTAGE equals PRINTING_STOPPED, so a status
   * compared by value cannot tell those two apart.
   */
  public static final int STATUS_PAPER_NEAR_END = 12;
  public static final int STATUS_PAPER_NOT_PRESENT = 96;
  public static final int STATUS_TPH_OVEY_LOW_VOLTAGE = 32;  // TPH: Thermal Print Head.

  /**
   * Width arguments for the bitmap methods. FULL uses the printer's maximum width from the
   * ServiceManager; NONE, or any negative value other than -1, keeps the bitmap's own width. Every
   * resolved width is then clamped to that maximum.
   */
  public static final int BITMAP_WIDTH_FULL = -1;
  public static final int BITMAP_WIDTH_NONE = 0;
  
  /**
   * Auto status back bit values. NO_PAPER (0x0C) is OFF_LINE | AUTO_RECOVERABLE_ERROR, so test it
   * with (status & NO_PAPER) == NO_PAPER; a nonzero test would also fire on either bit alone.
   */
  public static final int AUTO_STATUS_OFF_LINE             = 0x00000008;
  public static final int AUTO_STATUS_COVER_OPEN           = 0x00000020;
  public static final int AUTO_STATUS_PAPER_FED            = 0x00000040;
  public static final int AUTO_STATUS_UNRECOVERABLE_ERROR  = 0x00000002;
  public static final int AUTO_STATUS_AUTO_RECOVERABLE_ERROR = 0x00000004;
  public static final int AUTO_STATUS_NO_PAPER               = 0x0000000C;
  
  public static final int DIRECTION_0_DEGREE_ROTATION = 0;
  public static final int DIRECTION_90_DEGREE_ROTATION = 1;
  public static final int DIRECTION_180_DEGREE_ROTATION = 2;
  public static final int DIRECTION_270_DEGREE_ROTATION = 3;

  public static final int DRAWER_CONNECTOR_PIN2 = 0;
  public static final int DRAWER_CONNECTOR_PIN5 = 1;
  
  /**
   * Process codes given to ServiceManager.executeCommand together with an int or byte[] argument,
   * so the request is handled as that operation rather than sent as plain data.
   */
  public static final int PROCESS_NONE = 0;
  public static final int PROCESS_RESPONSE = 1;
  public static final int PROCESS_GET_STATUS = 2;
  public static final int PROCESS_GET_STATUS1 = 3;
  public static final int PROCESS_GET_STATUS2 = 4;
  public static final int PROCESS_GET_PRINTER_ID = 5;
  public static final int PROCESS_AUTO_STATUS_BACK = 6;
  public static final int PROCESS_EXECUTE_DIRECT_IO = 9;
  public static final int PROCESS_SET_SINGLE_BYTE_FONT = 10;
  public static final int PROCESS_SET_DOUBLE_BYTE_FONT = 11;
  public static final int PROCESS_GET_DOUBLE_BYTE_FONT = 13;
  public static final int PROCESS_GET_NV_IMAGE_KEY_CODES = 18;
  public static final int PROCESS_DEFINE_NV_IMAGE = 19;
  public static final int PROCESS_REMOVE_NV_IMAGE = 20;
  public static final int PROCESS_UPDATE_FIRMWARE = 21;
  public static final int PROCESS_CONNECTED = 22;
  public static final int PROCESS_KICK_OUT_CASH_DRAWER = 32;
  
  public static final int PRINT_SPEED_LOW      = 0;
  public static final int PRINT_SPEED_MEDIUM = 1;
  public static final int PRINT_SPEED_HIGH        = 2;

  public static final int PRINT_DENSITY_LIGHT    = 0;
  public static final int PRINT_DENSITY_DEFAULT = 1;
  public static final int PRINT_DENSITY_DARK       = 2;
  
  // Constants that indicate the maximum size
  private static final int MAX_BITMAP_SIZE = 196480;
  /**
   * Used only by defineNvImage, which refuses larger definitions before building any command.
   */
  private static final int MAX_NV_GRAPHIC_SIZE = 65535;
  /**
   * Row limit per raster command in printRasterBitImage; taller images are split into several
   * commands, each with its own header.
   */
  private static final int MAX_BITMAP_HEIGHT = 1662;
  
  /**
   * Owns the connection and executes every command. It is set once in the constructor and set to
   * null by shutDown, after which any method that uses it throws NullPointerException.
   */
  private ServiceManager mServiceManager = null;
  /**
   * Target of the error and bitmap-result messages posted directly from this class. mIsPageMode,
   * declared just below, starts false (standard mode). While it is false, printText and
   * print1dBarcode prefix their command with SecurityManager's security code, and printQrCode
   * writes an alignment command first.
   */
  private Handler mApplicationHandler = null;
  // default = standard mode
  private boolean mIsPageMode = false;

  public static void printLog(final boolean print) { D = print; }
  
  /**
   * Printer Constructor.
   * 
   * @param appContext
   * @param appHandler
   * @param looper
   */
  public Printer(final Context appContext, final Handler appHandler, final Looper looper)
  {
    // Device and build details are logged only if D is already true when the constructor runs, so
    // the static printLog(true) must be called before construction to see them.
    if (D)
    {
      Log.i(TAG, "+++ PRINTER +++");
    	Log.d
    	(
      	  TAG, "Build.VERSION.CODENAME: "    + Build.VERSION.CODENAME   + 
              "\nBuild.VERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL +
              "\nBuild.VERSION.RELEASE: "     + Build.VERSION.RELEASE    +
              "\nBuild.VERSION.SDK_INT: "     + Build.VERSION.SDK_INT    +
              "\nBuild.BOARD: "               + Build.BOARD              +
              "\nBuild.BOOTLOADER: "          + Build.BOOTLOADER         +
              "\nBuild.BRAND: "               + Build.BRAND              +
              "\nBuild.CPU_ABI: "             + Build.CPU_ABI            +
              "\nBuild.CPU_ABI2: "            + Build.CPU_ABI2           +
              "\nBuild.DEVICE: "              + Build.DEVICE             +
              "\nBuild.DISPLAY: "             + Build.DISPLAY            +
              "\nBuild.FINGERPRINT: "         + Build.FINGERPRINT        +
              "\nBuild.HARDWARE: "            + Build.HARDWARE           +
              "\nBuild.HOST: "                + Build.HOST               +
              "\nBuild.ID: "                  + Build.ID                 +
              "\nBuild.MANUFACTURER: "        + Build.MANUFACTURER       +
              "\nBuild.MODEL: "               + Build.MODEL              +
              "\nBuild.PRODUCT: "             + Build.PRODUCT            +
              "\nBuild.SERIAL: "              + Build.SERIAL             +
              "\nBuild.TAGS: "                + Build.TAGS               +
              "\nBuild.TIME: "                + Build.TIME               +
              "\nBuild.TYPE: "                + Build.TYPE               +
              "\nBuild.USER: "                + Build.USER
      );
    }

    mApplicationHandler = appHandler;
    
    // hashCode() is the ServiceManager's first constructor argument, and the error messages below
    // carry the same value as obj, which ties both to this instance; the handler and looper are
    // passed on unchanged.
    mServiceManager = new ServiceManager(hashCode(), appContext, appHandler, looper);
  }

  public void findBluetoothPrinters()
  {
    if (D) Log.i(TAG, "++ findBluetoothPrinters() ++");

    mServiceManager.findBluetoothPrinters();		
  }

  public void connect(final String macAddress)
  {
    if (D) Log.i(TAG, "++ connect(" + macAddress + ") ++");

    // The single-argument form always requests a connection with secure set to false.
    mServiceManager.connect(macAddress, false);
  }
  
  public void connect(final String macAddress, final boolean secure)
  {
    if (D) Log.i(TAG, "++ connect(" + macAddress + ", " + secure + ") ++");

    mServiceManager.connect(macAddress, secure);
  }
  
  public void connect(final String ipv4Address, final int port, final int timeout)
  {
    if (D) Log.i(TAG, "++ connect(" + ipv4Address + ", " + port + ", " + timeout + ") ++");

    mServiceManager.connect(ipv4Address, port, timeout);
  }
  
  public void connect()
  {
    if (D) Log.i(TAG, "++ connect() ++");

    mServiceManager.connect();
  }
  
  public void findUsbPrinters()
  {
    if (D) Log.d(TAG, "++ findUsbPrinters() ++");
    
    mServiceManager.findUsbPrinters();
  }
  
  public void connect(final UsbDevice device)
  {
    if (D) Log.i(TAG, "++ connect(" + device + ") ++");
    
    mServiceManager.connect(device);
  }
  
  public void findNetworkPrinters(final int timeout)
  {
	mServiceManager.findNetworkPrinters(timeout);
  }
  
  public void disconnect()
  {
    if (D) Log.i(TAG, "++ disconnect() ++");
    
    // Turning off automatic status back comes before disconnect, so the DISABLE_ASB command is
    // queued while the connection is still open.
    automateStatusBack(false);
    
    mServiceManager.disconnect();
  }

  public void shutDown()
  {
    if (D) Log.i(TAG, "++ shutDown() ++");

    // Order matters here: disconnect, which itself sends DISABLE_ASB, runs before the
    // ServiceManager is shut down, and the reference is cleared last.
    disconnect();

    mServiceManager.shutDown();

    mServiceManager = null;
  }

  public void getStatus()
  {
    if (D) Log.i(TAG, "++ getStatus() ++");

    // Status is requested through PROCESS_GET_STATUS1 with argument 0; the method returns nothing,
    // and any reply is handled by the ServiceManager.
    mServiceManager.executeCommand(PROCESS_GET_STATUS1, 0);
  }

  /**
   * Retrieves the device's MAC address
   * 
   * @return MAC address
   */
  public String getMacAddress()
  {
    if (D) Log.i(TAG, "++ getMacAddress() ++");

    return mServiceManager.getMacAddress();
  }

  /**
   * Initializes the printer.
   */
  public void initialize()
  {
    if (D) Log.i(TAG, "++ initialize() ++");

    // INITIALIZATION is sent with response false, so no reply is processed for it.
    mServiceManager.executeCommand(Command.INITIALIZATION, false);
  }

  /**
   * Sends data directly to printer. Beware of what data is sent.
   * 
   * @param byteData
   * @param response - true - "read" thread will process the returned data
   */
  public void executeDirectIo(final byte[] byteData, final boolean response)
  {
    if (D) Log.i(TAG, "++ directIo(" + byteData + ", " + response + ") ++");

    // Null or empty data is ignored silently. With response true, the bytes are wrapped in
    // PROCESS_EXECUTE_DIRECT_IO so the reply is handled as a direct-I/O result. Otherwise they are
    // sent as a plain command with no reply processing.
    if ((byteData != null) && (byteData.length != 0))
    {
      if (response) mServiceManager.executeCommand(PROCESS_EXECUTE_DIRECT_IO, byteData);
      else          mServiceManager.executeCommand(byteData, false);
    }
  }

  /**
   * 
   * @param source
   * @param alignment:  ALIGNMENT_LEFT, ALIGNMENT_CENTER, ALIGNMENT_RIGHT
   * @param attribute: TEXT_ATTRIBUTE_FONT_A, TEXT_ATTRIBUTE_FONT_B, TEXT_ATTRIBUTE_FONT_C, TEXT_ATTRIBUTE_UNDERLINE1, TEXT_ATTRIBUTE_UNDERLINE2, TEXT_ATTRIBUTE_EMPHASIZED, TEXT_ATTRIBUTE_REVERSE
   * @param size: TEXT_SIZE_HORIZONTAL1~8, TEXT_SIZE_VERTICAL1~8
   * @param response - true - "read" thread will process the returned data
   */
  public void printText(final String source, final int alignment, final int attribute, final int size, final boolean response)
  {
    if (D) Log.i(TAG, "++ printText(" + source + ", " + alignment + ", " + attribute + ", " + size + ", " + response + ") ++");

    // Delegates with Locale.getDefault(), so the bytes produced for the same string can change
    // with the device locale.
    printText(source, alignment, attribute, size, Locale.getDefault(), response);		
  }
  
  /**
   * 
   * @param source
   * @param alignment:  ALIGNMENT_LEFT, ALIGNMENT_CENTER, ALIGNMENT_RIGHT
   * @param attribute: TEXT_ATTRIBUTE_FONT_A, TEXT_ATTRIBUTE_FONT_B, TEXT_ATTRIBUTE_FONT_C, TEXT_ATTRIBUTE_UNDERLINE1, TEXT_ATTRIBUTE_UNDERLINE2, TEXT_ATTRIBUTE_EMPHASIZED, TEXT_ATTRIBUTE_REVERSE
   * @param size: TEXT_SIZE_HORIZONTAL1~8, TEXT_SIZE_VERTICAL1~8
   * @param localeInfo - java.util.Locale class: locale-specific, e.g. Locale.ENGLISH
   * @param response - true - "read" thread will process the returned data
   */
  public void printText(final String source, final int alignment, final int attribute, final int size, final Locale localeInfo, final boolean response)
  {
    if (D) Log.i(TAG, "++ printText(" + source + ", " + alignment + ", " + attribute + ", " + size + ", " + localeInfo + ", " + response + ") ++");

    // A null string sends nothing and posts no message; an empty string still sends the full
    // attribute prefix.
    if (source == null)
    {
      return;
    }
    
    final String RevOrderString;
    // Reverse ordered
    if ((attribute & TEXT_ATTRIBUTE_REVERSE_ORDER) == TEXT_ATTRIBUTE_REVERSE_ORDER)
    {
      // Reverses this StringBuffer.
      StringBuffer RevOrderStringBuffer = new StringBuffer(source);
      // StringBuffer.reverse turns "AB12" into "21BA" and keeps surrogate pairs in order. The
      // reversal happens before code-page encoding, so each character's bytes stay intact.
      RevOrderString = RevOrderStringBuffer.reverse().toString();
      if (D) Log.d(TAG, "reverse order: " + RevOrderString);
    }
    else
    {
      RevOrderString = source;
    }

    // Encoding uses the code page currently held by the ServiceManager together with localeInfo.
    // The resulting byte length, not the character count, is what sizes the buffer.
    final byte[] DataFromString = CodePageManager.getBytes(RevOrderString, localeInfo, mServiceManager.getCodePage());

    // The buffer is sized from the ALIGNMENT_LEFT, DEVICE_FONT_A, UNDERLINE_OFF, EMPHASIZED_OFF
    // and REVERSE_OFF lengths. The alternatives chosen below must therefore have the same lengths,
    // or put() throws BufferOverflowException. The first +1 is the size byte. ByteBuffer.array()
    // returns the whole backing array, so any reserved byte left unwritten is sent as 0.
    int totalLength = Command.ALIGNMENT_LEFT.length + Command.DEVICE_FONT_A.length + Command.UNDERLINE_OFF.length
        + Command.EMPHASIZED_OFF.length + Command.REVERSE_OFF.length + Command.CHARACTER_SIZE.length + 1
        + DataFromString.length + 1;
    final byte[] SecurityCode;
    // In standard mode the security code leads the command; in page mode it is neither written nor
    // counted in totalLength.
    if (!mIsPageMode)
    {
      SecurityCode = com.printer.posbank.property.SecurityManager.getSecurityCode();
      totalLength += SecurityCode.length;
    }
    else
    {
      SecurityCode = null;
    }

    final ByteBuffer CommandToPrinterBuff = ByteBuffer.allocate(totalLength);
    if (!mIsPageMode)
    {
      CommandToPrinterBuff.put(SecurityCode);
    }

    // set alignment : ALIGNMENT_LEFT, ALIGNMENT_CENTER, ALIGNMENT_RIGHT
    if (alignment == ALIGNMENT_CENTER)
    {
      CommandToPrinterBuff.put(Command.ALIGNMENT_CENTER);
    }
    else if (alignment == ALIGNMENT_RIGHT)
    {
      CommandToPrinterBuff.put(Command.ALIGNMENT_RIGHT);
    }
    else // including ALIGNMENT_LEFT
    {
      // Any alignment value other than CENTER or RIGHT, including out-of-range ones, falls back to
      // left.
      CommandToPrinterBuff.put(Command.ALIGNMENT_LEFT);
    }

    // set Device Font : TEXT_ATTRIBUTE_FONT_A, TEXT_ATTRIBUTE_FONT_B, TEXT_ATTRIBUTE_FONT_C
    if ((attribute & TEXT_ATTRIBUTE_FONT_B) == TEXT_ATTRIBUTE_FONT_B)
    {
      // Example: attribute FONT_B | EMPHASIZED = 17 yields DEVICE_FONT_B, UNDERLINE_OFF,
      // EMPHASIZED_ON and REVERSE_OFF. Each attribute group always writes exactly one command, on
      // or off, so settings from an earlier call do not carry over.
      CommandToPrinterBuff.put(Command.DEVICE_FONT_B);
    } 
    // TEXT_ATTRIBUTE_FONT_C --
    else if ((attribute & TEXT_ATTRIBUTE_FONT_C) == TEXT_ATTRIBUTE_FONT_C)
    {
      CommandToPrinterBuff.put(Command.DEVICE_FONT_C);
    }
    else // including TEXT_ATTRIBUTE_FONT_A
    {
      CommandToPrinterBuff.put(Command.DEVICE_FONT_A);
    }

    // Set underline : TEXT_ATTRIBUTE_UNDERLINE1, TEXT_ATTRIBUTE_UNDERLINE2
    if ((attribute & TEXT_ATTRIBUTE_UNDERLINE1) == TEXT_ATTRIBUTE_UNDERLINE1)
    {
      CommandToPrinterBuff.put(Command.UNDERLINE_1DOT_THICK);
    }
    else if ((attribute & TEXT_ATTRIBUTE_UNDERLINE2) == TEXT_ATTRIBUTE_UNDERLINE2)
    {
      CommandToPrinterBuff.put(Command.UNDERLINE_2DOT_THICK);
    }
    else
    {
      CommandToPrinterBuff.put(Command.UNDERLINE_OFF);
    }

    // Set emphasized : TEXT_ATTRIBUTE_EMPHASIZED
    if ((attribute & TEXT_ATTRIBUTE_EMPHASIZED) == TEXT_ATTRIBUTE_EMPHASIZED)
    {
      CommandToPrinterBuff.put(Command.EMPHASIZED_ON);
    }
    else
    {
      CommandToPrinterBuff.put(Command.EMPHASIZED_OFF);
    }

    // Set reverse : TEXT_ATTRIBUTE_REVERSE
    if ((attribute & TEXT_ATTRIBUTE_REVERSE) == TEXT_ATTRIBUTE_REVERSE)
    {
      CommandToPrinterBuff.put(Command.REVERSE_ON);
    }
    else
    {
      CommandToPrinterBuff.put(Command.REVERSE_OFF);
    }

    // Character Size : TEXT_SIZE_HORIZONTAL1~8, TEXT_SIZE_VERTICAL1~8
    CommandToPrinterBuff.put(Command.CHARACTER_SIZE);
    // size is cast to one byte, so only its low eight bits are sent; combinations of the TEXT_SIZE
    // constants stay within 0 to 0x77.
    CommandToPrinterBuff.put((byte) size);

    // Text data
    CommandToPrinterBuff.put(DataFromString);
    // Prefix, attributes and text go to the printer in a single executeCommand call, and response
    // decides whether its reply is processed.
    mServiceManager.executeCommand(CommandToPrinterBuff.array(), response);
  }
  
  public void print1dBarcode(final String source, final int barCodeSystem, final int alignment, final int width, final int height, final int characterPosition, final boolean response)
  {
    if (D) Log.i(TAG, "++ print1dBarcode(" + source + ", " + barCodeSystem + ", " + alignment + ", " + width + ", " + height + ", " + characterPosition + ", " + response + ") ++");

    // A null or empty source sends nothing and, unlike the later checks, posts no error message.
    if ((source == null) || (0 == source.length()))
    {
      return;
    }
    
    byte InitialPortion[];
    
    // Unsupported symbologies return silently, with no MESSAGE_ERROR_INVALID_ARGUMENT.
    switch (barCodeSystem)
    {
    case BAR_CODE_UPC_A:
    case BAR_CODE_UPC_E:
    case BAR_CODE_EAN13:
    case BAR_CODE_EAN8:
    case BAR_CODE_CODE39:
    case BAR_CODE_ITF:
    case BAR_CODE_CODABAR:
    case BAR_CODE_CODE93:
    case BAR_CODE_CODE128:
      break;
      
    default:
    	return;
    }
    
    // The data is converted with getBytes() in the platform default charset. Alignment, width,
    // height and character position are all encoded by BarCodeManager, and a null return is
    // treated as rejected arguments.
    InitialPortion = BarCodeManager.get1DBarCode(
    		   source.getBytes(),
    		   barCodeSystem,
    		   alignment,
    		   width,
    		   height,
    		   characterPosition);
    
    if (InitialPortion == null)
    {
      // A null result is reported to the application handler instead of being sent.
      mApplicationHandler.obtainMessage(MESSAGE_ERROR_INVALID_ARGUMENT, hashCode()).sendToTarget();
      return;
    }
    
    int TotalLength = InitialPortion.length;
    byte[] SecurityCode = null;
    
    // Same prefix rule as printText: the security code is added only outside page mode.
    if (!mIsPageMode)
    {
      SecurityCode = com.printer.posbank.property.SecurityManager.getSecurityCode();
      TotalLength += SecurityCode.length;
    }
    
    final ByteBuffer CommandToPrinter = ByteBuffer.allocate(TotalLength);
    if (!mIsPageMode)
    {
      CommandToPrinter.put(SecurityCode);
    }
    CommandToPrinter.put(InitialPortion);
    
    mServiceManager.executeCommand(CommandToPrinter.array(), response);  				
  }

  public void printPdf417 (final String source, final int alignment, final int width, final int height, final boolean response)
  {
    if (D) Log.i(TAG, "++ printPdf417(" + source + ", " + alignment + ", " + width + ", " + height + ") ++");

    int ByteLength;
    byte[] OutputBytes;
    
    // source is dereferenced without a null check, so it must be non-null. Unlike the text and 1D
    // barcode paths, this method never adds the security code, and it writes an alignment command
    // whatever mIsPageMode is.
    OutputBytes = BarCodeManager.getPdf417(source.getBytes(), width, height); 

    // Sizing with ALIGNMENT_LEFT.length relies on the CENTER and RIGHT commands having the same
    // length.
    ByteLength = Command.ALIGNMENT_LEFT.length + OutputBytes.length;
    
    final ByteBuffer CommandToPrinter = ByteBuffer.allocate(ByteLength);

    // set alignment : ALIGNMENT_LEFT, ALIGNMENT_CENTER, ALIGNMENT_RIGHT
    switch (alignment)
    {
    case ALIGNMENT_CENTER:
      CommandToPrinter.put(Command.ALIGNMENT_CENTER);
      break;
    case ALIGNMENT_RIGHT:
      CommandToPrinter.put(Command.ALIGNMENT_RIGHT);
      break;
    // including ALIGNMENT_LEFT
    default:
      CommandToPrinter.put(Command.ALIGNMENT_LEFT);
      break;
    }

    CommandToPrinter.put(OutputBytes);
    mServiceManager.executeCommand(CommandToPrinter.array(), response);      
  }

  public void printQrCode(final String source, final int alignment, final int model, final int scale, final boolean response)
  {
    if (D) Log.i(TAG, "++ printQrCode(" +
                      source + ", " +
                      alignment + ", " +
                      model + ", " +
                      scale + ", " +
                      response +
                      ") ++");
    
    // Defaults the error-correction level to L.
    printQrCode (source,
                 alignment,
                 model,
                 scale,
                 QR_CODE_ERROR_CORRECTION_LEVEL_L,
                 response);
  }
  
  public void printQrCode(final String source, final int alignment, final int model, final int scale, final int errorCorrectionLevel, final boolean response)
  {
    if (D) Log.i(TAG, "++ printQrCode(" +
                      source + ", " +
                      alignment + ", " +
                      model + ", " +
                      scale + ", " +
                      errorCorrectionLevel + ", " +
                      response +
                      ") ++");

    byte[] OutputBytes;
    
    // This overload passes version 0 to getQrCode. A null result posts
    // MESSAGE_ERROR_INVALID_ARGUMENT and sends nothing; source must be non-null because getBytes
    // is called on it directly.
    OutputBytes = BarCodeManager.getQrCode(source.getBytes(), model, scale, errorCorrectionLevel, 0);

    if (OutputBytes == null)
    {
      mApplicationHandler.obtainMessage(MESSAGE_ERROR_INVALID_ARGUMENT, hashCode()).sendToTarget();
      return;
    }
    
    int TotalLength = OutputBytes.length;
    
    // In page mode no alignment command is counted or written, so the buffer holds only the QR
    // bytes; neither mode adds a security code here.
    if (!mIsPageMode)
    {
      TotalLength += Command.ALIGNMENT_LEFT.length;
    }
    
    final ByteBuffer CommandToPrinter = ByteBuffer.allocate(TotalLength);
    if (!mIsPageMode)
    {
      // set alignment : ALIGNMENT_LEFT, ALIGNMENT_CENTER, ALIGNMENT_RIGHT
      switch (alignment)
      {
      case ALIGNMENT_CENTER:
        CommandToPrinter.put(Command.ALIGNMENT_CENTER);
        break;
      case ALIGNMENT_RIGHT:
        CommandToPrinter.put(Command.ALIGNMENT_RIGHT);
        break;
      // including ALIGNMENT_LEFT
      default:
        CommandToPrinter.put(Command.ALIGNMENT_LEFT);
        break;
      }
    }

    CommandToPrinter.put(OutputBytes);
    mServiceManager.executeCommand(CommandToPrinter.array(), response);      
  }

  public void printQrCode(final String source, final int alignment, final int model, final int scale, final int errorCorrectionLevel, final int version, final boolean response)
  {
    if (D) Log.i(TAG, "++ printQrCode(" +
                      source + ", " +
                      alignment + ", " +
                      model + ", " +
                      scale + ", " +
                      errorCorrectionLevel + ", " +
                      version + ", " +
                      response +
                      ") ++");

    byte[] OutputBytes;
    
    OutputBytes = BarCodeManager.getQrCode(source.getBytes(), model, scale, errorCorrectionLevel, version);

    if (OutputBytes == null)
    {
        mApplicationHandler.obtainMessage(MESSAGE_ERROR_INVALID_ARGUMENT, hashCode()).sendToTarget();
        return;
    }
    
    int TotalLength = OutputBytes.length;
    
    if (!mIsPageMode)
    {
      TotalLength += Command.ALIGNMENT_LEFT.length;
    }
    
    final ByteBuffer CommandToPrinter = ByteBuffer.allocate(TotalLength);
    if (!mIsPageMode)
    {
      // set alignment : ALIGNMENT_LEFT, ALIGNMENT_CENTER, ALIGNMENT_RIGHT
      switch (alignment)
      {
      case ALIGNMENT_CENTER:
        CommandToPrinter.put(Command.ALIGNMENT_CENTER);
        break;
      case ALIGNMENT_RIGHT:
        CommandToPrinter.put(Command.ALIGNMENT_RIGHT);
        break;
      // including ALIGNMENT_LEFT
      default:
        CommandToPrinter.put(Command.ALIGNMENT_LEFT);
        break;
      }
    }

    CommandToPrinter.put(OutputBytes);
    mServiceManager.executeCommand(CommandToPrinter.array(), response);
    
    // The overflow flag is read after the command has already been sent. The QR data therefore
    // still goes to the printer, and the application receives MESSAGE_ERROR_INVALID_ARGUMENT
    // afterwards.
    if (BarCodeManager.isOverFlow())
    {
        mApplicationHandler.obtainMessage(MESSAGE_ERROR_INVALID_ARGUMENT, hashCode()).sendToTarget();
    }
  }

  public void lineFeed(final int lineNumbers, final boolean response)
  {
    if (D) Log.i(TAG, "++ lineFeed(" + lineNumbers + ", " + response + ") ++");

    // The buffer holds lineNumbers bytes and one LINE_FEED is put for each, so 3 sends three line
    // feeds; this fits only while LINE_FEED is a single byte. Zero sends an empty command, and a
    // negative count makes ByteBuffer.allocate throw IllegalArgumentException.
    final ByteBuffer CommandToPrinterBuff = ByteBuffer.allocate(lineNumbers);

    for (int i = 0; i < lineNumbers; i++)
      CommandToPrinterBuff.put(Command.LINE_FEED);

    mServiceManager.executeCommand(CommandToPrinterBuff.array(), response);
  }

  public void cutPaper(final int feed, final boolean response)
  {
    if (D) Log.i(TAG, "++ cutPaper(" + feed + ", " + response + ") ++");

    final int CommandLength = Command.PARTIAL_CUT.length + 1;
    final ByteBuffer CommandToPrinter = ByteBuffer.allocate(CommandLength);

    CommandToPrinter.put(Command.PARTIAL_CUT);

    // The feed amount must fit one unsigned byte, and anything outside 0 to 255 is replaced by 0.
    // So cutPaper(300, …) feeds 0, while cutPaper(3, …) feeds 3.
    if ((feed < 0) || (feed > 255)) 
    {
      CommandToPrinter.put((byte) 0);
    }
    else 
    {
      CommandToPrinter.put((byte) feed);
    }
    
    mServiceManager.executeCommand(CommandToPrinter.array(), response);
  }

  public void cutPaper(final boolean response)
  {
    if (D) Log.i(TAG, "++ cutPaper(" + response + ") ++");

    // Sends the fixed PARTIAL_CUT_NO_FEED command with no feed byte.
    mServiceManager.executeCommand(Command.PARTIAL_CUT_NO_FEED, response);
  }

  public void printPdf(
		  String  filePath,
          int     page,
          int     threshold,
          boolean dithering,
          boolean truncate,
		  final boolean response)
  {
    if (D) Log.i
    (
      TAG, "printPdf(" + 
      filePath  + ", " +
      page      + ", " +
      threshold + "," +
      dithering + ", " +
      truncate  + ", " +
	  response  + ")"
    );
    
    // The PDF library classes are looked up by name first, so a build without them posts
    // MESSAGE_ERROR_CLASSES_NOT_FOUND instead of failing inside the parsing code below.
    try 
    {
      Class.forName("net.sf.andpdf.nio.ByteBuffer");
      Class.forName("com.sun.pdfview.PDFFile");
      Class.forName("com.sun.pdfview.PDFPage");
    } 
    catch (ClassNotFoundException e) 
    {
      e.printStackTrace();
      mApplicationHandler.obtainMessage(MESSAGE_ERROR_CLASSES_NOT_FOUND, hashCode()).sendToTarget();
      return;
    }
  
    // filePath must contain a '.'; otherwise lastIndexOf returns -1 and substring(-1) throws
    // StringIndexOutOfBoundsException. For "/sdcard/a.pdf" the substring passed on is ".pdf".
    String extension = MimeTypeMap.getFileExtensionFromUrl(
        filePath.substring(filePath.lastIndexOf('.'))
        );
    
    // Only a path whose extension maps to application/pdf is rendered; anything else returns
    // silently with no message.
    if (null != extension)
    {
      MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
      String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
      if ("application/pdf".equals(mimeType)) {
        File file = new File(filePath);
        
        RandomAccessFile raf = null;
              try {
                  raf = new RandomAccessFile(file, "r");
                  FileChannel fc = raf.getChannel();
                  // The whole file is mapped read-only into memory and wrapped in the library's
                  // ByteBuffer type, which is what PDFFile takes.
                  MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                  net.sf.andpdf.nio.ByteBuffer buf = net.sf.andpdf.nio.ByteBuffer.NEW(bb);
  
                  PDFFile pdfFile = new PDFFile(buf); 
                  // The page is rendered at its own width and height, truncated to int, then
                  // handed to printBitmap centred with BITMAP_WIDTH_FULL, so the printer's maximum
                  // width applies there.
                  PDFPage pdfPage = pdfFile.getPage(page, true);
                  float width = pdfPage.getWidth(); float height = pdfPage.getHeight();
                  Bitmap bitmap = pdfPage.getImage((int)width, (int)height, null, true, true);
                  printBitmap(bitmap, ALIGNMENT_CENTER, BITMAP_WIDTH_FULL, threshold, dithering, truncate, response);
              } catch (FileNotFoundException e) {
                  e.printStackTrace();
                  // A missing file and any other I/O failure are both reported as
                  // MESSAGE_ERROR_INVALID_ARGUMENT.
                  mApplicationHandler.obtainMessage(MESSAGE_ERROR_INVALID_ARGUMENT, hashCode()).sendToTarget();
              } catch (IOException e) {
  
                  e.printStackTrace();
                  mApplicationHandler.obtainMessage(MESSAGE_ERROR_INVALID_ARGUMENT, hashCode()).sendToTarget();
              } finally {
                  // Once opened, raf is closed in finally on every path; a failure to close is
                  // only logged.
                  if (raf != null) {
                      try {
                          raf.close();
                      } catch (IOException e) {
                          e.printStackTrace();
                      }
                  }
              }
      }
    }
  } 

  /**
   * 
   * @param pathName
   * @param alignment
   * @param width
   * @param threshold
   * @param dithering
   * @param truncate
   * @param response - true - "read" thread will process the returned data
   */ 
  public void printBitmap(final String pathName, final int alignment, final int width, final int threshold, final boolean dithering, final boolean truncate, final boolean response)
  {
    if (D) Log.i(TAG, "++ printBitmap(" +
                      pathName  + ", " + 
                      alignment + ", " +
                      width     + ", " +
                      response  +
                      ") ++");
    

    // Decodes the whole file at full size (sample size 1) in RGB_565. decodeFile returns null for
    // an unreadable file, and the bitmap overload then returns without printing.
    BitmapFactory.Options opts  = new BitmapFactory.Options();
    opts.inJustDecodeBounds = false;
    opts.inSampleSize       = 1;
    opts.inPreferredConfig  = Bitmap.Config.RGB_565;
    final Bitmap bitmap     = BitmapFactory.decodeFile(pathName, opts);
        
    printBitmap(bitmap, alignment, width, threshold, dithering, truncate, response);
  } 

  /**
   * 
   * @param bitmap
   * @param alignment
   * @param width
   * @param response
   */ 
  public void printBitmap(final Bitmap bitmap,  int alignment, int width, final int threshold, final boolean dithering, final boolean truncate, final boolean response)
  {
    if (D) Log.i(TAG, "++ printBitmap(" +
                      bitmap  + ", " + 
                      alignment + ", " +
                      width     + ", " +
                      response  +
                      ") ++");
    // With dithering, the 5-argument overload handles everything and truncate is not used. Without
    // dithering, the image is converted with false as the last bitmap2printerData argument.
    if (dithering)
    {
      printBitmap(bitmap, alignment, width, threshold, response);
    }
    else
    {
      if (bitmap == null) return;
      
      final int bitmapHeight;
      
      final int MAX_WIDTH = mServiceManager.getMaxWidth();
      // Width resolution, e.g. with a maximum of 576: -1 becomes 576, 0 or -5 become the bitmap's
      // width, 800 is clamped to 576, and 384 stays 384.
      if (width == BITMAP_WIDTH_FULL)
      {
        width = MAX_WIDTH;
      }
      else if ( (width == BITMAP_WIDTH_NONE) || (width < BITMAP_WIDTH_NONE) )
      {
        width = bitmap.getWidth();
      }
      if (width > MAX_WIDTH)
      {
        width = MAX_WIDTH;
      }
      
      // Height is computed by BitmapManager from the bitmap and the resolved width, not read from
      // bitmap.getHeight().
      bitmapHeight = BitmapManager.getBitmapHeight(bitmap,width);
      if (D)
      {
        Log.d(TAG, "bitmap width: " + width + ", bitmap height: " + bitmapHeight);
      }
      
      byte[] ReceivedBytes = BitmapManager.bitmap2printerData(bitmap,width,threshold,0,false);
      // With truncate, the alignment goes out as its own command with no reply, then the
      // run-length-encoded image follows as one command carrying the response flag. Without
      // truncate, the raw rows are sliced by printRasterBitImage.
      if (truncate)
      {
        switch (alignment)
        {
        case ALIGNMENT_CENTER:
          mServiceManager.executeCommand(Command.ALIGNMENT_CENTER, false);
          break;
        case ALIGNMENT_RIGHT:
          mServiceManager.executeCommand(Command.ALIGNMENT_RIGHT, false);
          break;
        default:
          mServiceManager.executeCommand(Command.ALIGNMENT_LEFT, false);
          break;
        }
        
        mServiceManager.executeCommand(
            RunLengthEncoding.encode(ReceivedBytes,
                width, 
                bitmapHeight), 
          response);
      }
      else
      {
        printRasterBitImage(
            ReceivedBytes,
            width,
            bitmapHeight,
            alignment,
            response);
      }
    }
  } 

  public void printBitmap(final String pathName, final int alignment, final int width, final int threshold, final boolean response)
  {
    if (D) Log.i(TAG, "++ printBitmap(" +
                      pathName+ ", " +
                      alignment + ", " +
                      width + ", " +
                      threshold +
                      ") ++");
    BitmapFactory.Options opts  = new BitmapFactory.Options();
    opts.inJustDecodeBounds = false;
    opts.inSampleSize       = 1;
    opts.inPreferredConfig  = Bitmap.Config.RGB_565;
    
    // An OutOfMemoryError during decoding or conversion is caught and reported as
    // MESSAGE_ERROR_OUT_OF_MEMORY rather than propagated.
    try 
    {
      final Bitmap bitmap     = BitmapFactory.decodeFile(pathName, opts);
      
      printBitmap(bitmap, alignment, width, threshold, response);
    } 
    catch (OutOfMemoryError e) 
    {
      e.printStackTrace();
      mApplicationHandler.obtainMessage(MESSAGE_ERROR_OUT_OF_MEMORY, hashCode()).sendToTarget();
    }
  } 
  
  /**
   * This parameter is used for just printing in the range of the printer. It has
   * using a recommendation thermal dithering algorithm that has limited
   * capabilities for fine halftones reproduction.
   * 
   * @param bitmap
   * @param alignment
   * @param width
   * @param threshold
   * @param response - true - "read" thread will process the returned data
   */
  public void printBitmap(final Bitmap bitmap, final int alignment, final int width, final int threshold, final boolean response)
  {
    if (D) Log.i(TAG, "++ printBitmap(" +
                      bitmap+ ", " +
                      alignment + ", " +
                      width + ", " +
                      threshold +
                      ") ++");

    // A null bitmap, such as a failed decode from a path overload, returns without any message.
    if (bitmap == null) return;

    final int bitmapHeight;

    final int MAX_WIDTH = mServiceManager.getMaxWidth();
    int bitmapWidth = 0;
    // Same width rules as the 7-argument overload; the result goes into bitmapWidth because the
    // width parameter is final here.
    if (width == BITMAP_WIDTH_FULL)
    {
      bitmapWidth = MAX_WIDTH;
    }
    else if ( (width == BITMAP_WIDTH_NONE) || (width < BITMAP_WIDTH_NONE) )
    {
      bitmapWidth = bitmap.getWidth();
    }
    else
    {
      bitmapWidth = width;
    }
    if (bitmapWidth > MAX_WIDTH)
    {
	  bitmapWidth = MAX_WIDTH;
    }

    byte[] ReceivedBytes = null;
    
    // Any RuntimeException from the conversion is reported to the handler as
    // MESSAGE_ERROR_OUT_OF_MEMORY, and nothing is sent.
    try 
    {
      ReceivedBytes = BitmapManager.bitmap2printerData(bitmap, bitmapWidth, threshold, 0, true);
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      Log.e(TAG, e.toString());
      mApplicationHandler.obtainMessage(MESSAGE_ERROR_OUT_OF_MEMORY, hashCode()).sendToTarget();
      return;
    }

    // Height is computed only after conversion succeeds; it and bitmapWidth become the raster
    // header values.
    bitmapHeight = BitmapManager.getBitmapHeight(bitmap, bitmapWidth);
    printRasterBitImage(ReceivedBytes, bitmapWidth, bitmapHeight, alignment, response);
  }
  
  // Sends the image in slices of at most MAX_BITMAP_HEIGHT rows.
  private void printRasterBitImage(final byte[] pixels, final int width, final int height, final int alignment, final boolean response)
  {
    // One slice, plus (height - 1) / MAX_BITMAP_HEIGHT more when taller. Height 4000 gives 1 +
    // 3999 / 1662 = 3 slices of 1662, 1662 and 676 rows. Height 1662 gives one slice, and 1663
    // gives two, the second one row high.
    int writingCount = 1;
    
    if (height > MAX_BITMAP_HEIGHT)
    {
      writingCount += ((height - 1) / MAX_BITMAP_HEIGHT);
    }
    
    // Bytes per row come from bytesOfWidth. pixels must hold at least widthBytes * height bytes
    // laid out row by row, or arraycopy throws on the last slice.
    final int widthBytes = BitmapManager.bytesOfWidth(width);
    
    for (int i = 0; i < writingCount; i++)
    {
      final int writingHeight = ((height > (MAX_BITMAP_HEIGHT * (i + 1))) ? MAX_BITMAP_HEIGHT : (height - MAX_BITMAP_HEIGHT * i));
      final byte[] element = new byte[widthBytes * writingHeight];
      // Slice i starts at row MAX_BITMAP_HEIGHT * i, so its byte offset is widthBytes times that
      // row.
      System.arraycopy(pixels, widthBytes * (MAX_BITMAP_HEIGHT * i), element, 0, element.length);
      // Each slice is a self-contained command: alignment, RASTER_BIT_IMAGE_NORMAL, then the four
      // header bytes counted by the 4.
      final int totalLength = Command.ALIGNMENT_LEFT.length + Command.RASTER_BIT_IMAGE_NORMAL.length + 4 + element.length;
      final ByteBuffer CommandToPrinter = ByteBuffer.allocate(totalLength);
      
      // set alignment : ALIGNMENT_LEFT, ALIGNMENT_CENTER, ALIGNMENT_RIGHT  
      switch (alignment)
      {
      case ALIGNMENT_CENTER:
        CommandToPrinter.put(Command.ALIGNMENT_CENTER);
        break;
      case ALIGNMENT_RIGHT:
        CommandToPrinter.put(Command.ALIGNMENT_RIGHT);
        break;
      // including ALIGNMENT_LEFT
      default:
        CommandToPrinter.put(Command.ALIGNMENT_LEFT);
        break;
      }
      
      CommandToPrinter.put(Command.RASTER_BIT_IMAGE_NORMAL);
      
      // Width in bytes and height in rows are written low byte first. 72 bytes gives 72, 0, and
      // 676 rows gives 164, 2, since 2 * 256 + 164 = 676.
      CommandToPrinter.put((byte)(widthBytes % 256));
      CommandToPrinter.put((byte)(widthBytes / 256));

      CommandToPrinter.put((byte)(writingHeight % 256));
      CommandToPrinter.put((byte)(writingHeight / 256));
      CommandToPrinter.put(element);
      // Earlier slices are sent with false, so only the final command carries the caller's
      // response flag.
      mServiceManager.executeCommand(CommandToPrinter.array(), (i < (writingCount - 1) ? false : response));
    }
  }

  public void getMonoPixels(final String pathName, final int width, final int threshold)
  {
    if (D) Log.i(TAG, "++ getMonoPixels(" +
        pathName + ", " +
        width + ", " +
        threshold +
        ") ++");
    
    // A null path returns at once; a file that fails to decode returns in the bitmap overload.
    if (pathName == null) return;

    BitmapFactory.Options opts  = new BitmapFactory.Options();
    opts.inJustDecodeBounds = false;
    opts.inSampleSize       = 1;
    opts.inPreferredConfig  = Bitmap.Config.RGB_565;
    final Bitmap bitmap     = BitmapFactory.decodeFile(pathName, opts);
    
    getMonoPixels(bitmap, width, threshold);  	
  }
  
  public void getMonoPixels(final Bitmap bitmap, final int width, final int threshold)
  {
    if (D) Log.i(TAG, "++ getMonoPixels(" +
                      bitmap+ ", " +
                      width + ", " +
                      threshold + 
                      ") ++");
    
    if (bitmap == null) return;

    byte[] result = null;
    
    // Same width rules as printBitmap: FULL takes the maximum, zero or negative keeps the bitmap's
    // width, and the result is clamped.
    final int MAX_WIDTH = mServiceManager.getMaxWidth();
    int bitmapWidth;
    if (width == BITMAP_WIDTH_FULL)
    {
      bitmapWidth = MAX_WIDTH;
    }
    else if ( (width == BITMAP_WIDTH_NONE) || (width < BITMAP_WIDTH_NONE) )
    {
      bitmapWidth = bitmap.getWidth();
    }
    else
    {
      bitmapWidth = width;
    }
    if (bitmapWidth > MAX_WIDTH)
    {
      bitmapWidth = MAX_WIDTH;
    }

    try 
    {
      result = BitmapManager.bitmap2printerData(bitmap, bitmapWidth, threshold, 0, true);
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      mApplicationHandler.obtainMessage(MESSAGE_ERROR_OUT_OF_MEMORY, hashCode()).sendToTarget();
      return;
    }
    
    final int bitmapHeight = BitmapManager.getBitmapHeight(bitmap, bitmapWidth);
    
    // Nothing is printed. The result is posted as MESSAGE_COMPLETE_PROCESS_BITMAP with arg1 the
    // resolved width in pixels, arg2 the computed height and obj this instance's hashCode. The
    // bytes go in the bundle under KEY_STRING_MONO_PIXELS, and they match what printBitmap(byte[],
    // …) takes with the same width and height.
    final Message msg = mApplicationHandler.obtainMessage(MESSAGE_COMPLETE_PROCESS_BITMAP, bitmapWidth, bitmapHeight, hashCode());
    
    final Bundle bundle = new Bundle();
    bundle.putByteArray(Printer.KEY_STRING_MONO_PIXELS, result);
    msg.setData(bundle);
    
    mApplicationHandler.sendMessage(msg);
  }

  /**
   * Prints an image using  raster bit-image mode.
   * 
   * @param pixels
   * @param width
   * @param height
   * @param alignment
   * @param response - true - "read" thread will process the returned data
   */
  public void printBitmap(final byte[] pixels, final int alignment, final int width, final int height, final boolean response)
  {
    if (D) Log.i(TAG, "++ printBitmap(" +
                      pixels + ", " +
                      alignment + ", " +
                      width + ", " +
                      height + ", " +
                      response +
                      ") ++");

    if (pixels == null)
    {
      return;
    }
    
    // Caller-packed data over MAX_BITMAP_SIZE (196480 bytes) is refused with
    // MESSAGE_ERROR_NV_MEMORY_CAPACITY. Anything smaller goes out as one raster command with no
    // slicing, so height is not limited to MAX_BITMAP_HEIGHT here.
    if (pixels.length > MAX_BITMAP_SIZE)
    {
      mApplicationHandler.obtainMessage(MESSAGE_ERROR_NV_MEMORY_CAPACITY, hashCode()).sendToTarget();
      return;
    }
    
    final int totalLength = Command.ALIGNMENT_LEFT.length + Command.RASTER_BIT_IMAGE_NORMAL.length + 4 + pixels.length;
    final ByteBuffer CommandToPrinter = ByteBuffer.allocate(totalLength);

    // set alignment : ALIGNMENT_LEFT, ALIGNMENT_CENTER, ALIGNMENT_RIGHT  
    switch (alignment)
    {
    case ALIGNMENT_CENTER:
      CommandToPrinter.put(Command.ALIGNMENT_CENTER);
      break;
    case ALIGNMENT_RIGHT:
      CommandToPrinter.put(Command.ALIGNMENT_RIGHT);
      break;
    // including ALIGNMENT_LEFT
    default:
      CommandToPrinter.put(Command.ALIGNMENT_LEFT);
      break;
    }

    CommandToPrinter.put(Command.RASTER_BIT_IMAGE_NORMAL);
    
    // width is in pixels and is turned into bytes per row. The header states widthBytes by height
    // whatever pixels.length is, so the caller must keep the two consistent.
    final int widthBytes = BitmapManager.bytesOfWidth(width);
    CommandToPrinter.put((byte)(widthBytes % 256));
    CommandToPrinter.put((byte)(widthBytes / 256));

    CommandToPrinter.put((byte)(height % 256));
    CommandToPrinter.put((byte)(height / 256));
    CommandToPrinter.put(pixels);

    mServiceManager.executeCommand(CommandToPrinter.array(), response);
  }
  
  /**
   * Prints the line that has the specified thickness between start and stop
   * positions.
   * 
   * @param x1
   * @param y1
   * @param x2
   * @param y2
   * @param thickness
   * @param response - true - "read" thread will process the returned data
   */
  public void printLine(final int x1, final int y1, final int x2, final int y2, final int thickness, final boolean response)
  {
    if (D) Log.i(TAG, "++ printLine(" +
                      x1 + ", " +
                      y1 + ", " +
                      x2 + ", " +
                      y2 + ", " +
                      thickness + ", " +
                      response +
                      ") ++");

    // Nine parameter bytes follow PRINT_LINE: start x, start y, end x and end y as two bytes each,
    // low byte first, then thickness as one byte.
    final int CommandLength = Command.PRINT_LINE.length + 9;
    final ByteBuffer CommandToPrinter = ByteBuffer.allocate(CommandLength);
    CommandToPrinter.put(Command.PRINT_LINE);
    // Put start parameters.
    CommandToPrinter.put((byte)(x1 % 256));
    // Coordinates encode exactly only within 0 to 65535; for example, x1 = 300 is written as 44
    // then 1.
    CommandToPrinter.put((byte)(x1 / 256));
    CommandToPrinter.put((byte)(y1 % 256));
    CommandToPrinter.put((byte)(y1 / 256));
    // Put stop parameters.
    CommandToPrinter.put((byte)(x2 % 256));
    CommandToPrinter.put((byte)(x2 / 256));
    CommandToPrinter.put((byte)(y2 % 256));
    CommandToPrinter.put((byte)(y2 / 256));
    // Put thickness parameter.
    CommandToPrinter.put((byte)thickness);
    mServiceManager.executeCommand(CommandToPrinter.array(), response);
  }
  
  /**
   * Prints a box that has the specified thickness between start and stop
   * positions.
   * 
   * @param x1
   * @param y1
   * @param x2
   * @param y2
   * @param thickness
   * @param response - true - "read" thread will process the returned data
   */
  public void printBox(final int x1, final int y1, final int x2, final int y2, final int thickness, final boolean response)
  {
    if (D) Log.i(TAG, "++ printBox(" +
        x1 + ", " +
        y1 + ", " +
        x2 + ", " +
        y2 + ", " +
        thickness + ", " +
        response +
        ") ++");

    // Same nine-byte layout as printLine, after PRINT_BOX; thickness keeps only its low eight
    // bits.
    final int CommandLength = Command.PRINT_BOX.length + 9;
    final ByteBuffer CommandToPrinter = ByteBuffer.allocate(CommandLength);
    CommandToPrinter.put(Command.PRINT_BOX);
    // Put start parameters.
    CommandToPrinter.put((byte)(x1 % 256));
    CommandToPrinter.put((byte)(x1 / 256));
    CommandToPrinter.put((byte)(y1 % 256));
    CommandToPrinter.put((byte)(y1 / 256));
    // Put stop parameters.
    CommandToPrinter.put((byte)(x2 % 256));
    CommandToPrinter.put((byte)(x2 / 256));
    CommandToPrinter.put((byte)(y2 % 256));
    CommandToPrinter.put((byte)(y2 / 256));
    // Put thickness parameter.
    CommandToPrinter.put((byte)thickness);

    mServiceManager.executeCommand(CommandToPrinter.array(), response);
  }

  public void kickOutDrawer(final int connectorPin)
  {
    if (D) Log.i(TAG, "++ kickOutDrawer(" + connectorPin + ") ++");

    // connectorPin is forwarded unchanged as the argument of PROCESS_KICK_OUT_CASH_DRAWER, with no
    // response flag.
    mServiceManager.executeCommand(Printer.PROCESS_KICK_OUT_CASH_DRAWER, connectorPin);
  }
  
  public void defineNvImage(final String pathName, final int width, final int threshold, final int keyCode)
  {
    if (D) Log.i(TAG, "++ defineNvImage(" +
        pathName + ", " +
        width + ", " +
        threshold + ", " +
        keyCode +
        ") ++");
    
    BitmapFactory.Options opts  = new BitmapFactory.Options();
    opts.inJustDecodeBounds = false;
    opts.inSampleSize       = 1;
    opts.inPreferredConfig  = Bitmap.Config.RGB_565;
    // Decoded the same way as the printBitmap paths; a null result returns in the bitmap overload.
    final Bitmap bitmap     = BitmapFactory.decodeFile(pathName, opts);
    
    defineNvImage(bitmap, width, threshold, keyCode);
  }

  public void defineNvImage(final Bitmap bitmap, final int width, final int threshold, final int keyCode)
  {
    if (D) Log.i(TAG, "++ defineNvImage(" +
                      bitmap + ", " +
                      width + ", " +
                      threshold + ", " +
                      keyCode +
                      ") ++");

    byte[] ReceivedBytes = null;
    int bitmapWidth;
    
    if (bitmap == null)
    {
      return;
    }
    
    // Same width rules as the print paths; the image is then converted with true as the last
    // bitmap2printerData argument.
    final int MAX_WIDTH = mServiceManager.getMaxWidth();
    if (width == BITMAP_WIDTH_FULL)
    {
      bitmapWidth = MAX_WIDTH;
    }
    else if ( (width == BITMAP_WIDTH_NONE) || (width < BITMAP_WIDTH_NONE) )
    {
      bitmapWidth = bitmap.getWidth();
    }
    else
    {
      bitmapWidth = width;
    }
    if (bitmapWidth > MAX_WIDTH)
    {
      bitmapWidth = MAX_WIDTH;
    }
    
    try
    {
      ReceivedBytes = BitmapManager.bitmap2printerData(bitmap, bitmapWidth, threshold, 0, true);
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      Log.e(TAG, e.toString());
      mApplicationHandler.obtainMessage(MESSAGE_ERROR_OUT_OF_MEMORY, hashCode()).sendToTarget();
      return;
    }

    // Data that with the 11 bytes after the length field (function, key code, size and colour)
    // passes 65535 is refused with MESSAGE_ERROR_NV_MEMORY_CAPACITY before any command is built;
    // 65535 is the largest value a two-byte field holds.
    if (ReceivedBytes.length + Command.NV_IMAGE_DEFINITION_FUNCTION.length + 2 + 1 + 4 + 1 > MAX_NV_GRAPHIC_SIZE)
    {
      mApplicationHandler.obtainMessage(MESSAGE_ERROR_NV_MEMORY_CAPACITY, hashCode()).sendToTarget();
      return;
    }
    
    final int bitmapHeight = BitmapManager.getBitmapHeight(bitmap, bitmapWidth);
    
    if (D) Log.d(TAG, "data.length: " +
        ReceivedBytes.length +
        ", width: " + bitmapWidth +
        ", height: " + bitmapHeight);
    
    // Layout: NV_IMAGE_DEFINITION, two length bytes, the function bytes, two key digits, one byte,
    // four size bytes, one more byte, then the image data.
    final int CommandLength = Command.NV_IMAGE_DEFINITION.length + 2
        + Command.NV_IMAGE_DEFINITION_FUNCTION.length + 2
        + 1 + 4 + 1
        + ReceivedBytes.length;
    if (D) Log.d(TAG, "capacity: " + CommandLength);
    
    final ByteBuffer CommandToPrinter = ByteBuffer.allocate(CommandLength);
    CommandToPrinter.put(Command.NV_IMAGE_DEFINITION);
    // The length field holds CommandLength - 5, low byte first; for a CommandLength of 1000 it
    // writes 995 as 227, 3.
    CommandToPrinter.put((byte)((CommandLength-5) % 256));
    CommandToPrinter.put((byte)((CommandLength-5) / 256));
    CommandToPrinter.put(Command.NV_IMAGE_DEFINITION_FUNCTION);
    // keyCode becomes two ASCII digits, tens then units: 7 gives '0','7' and 42 gives '4','2'.
    // Only 0 to 99 yield two digits. printNvImage and removeNvImage use the same encoding, so one
    // keyCode addresses the same stored image.
    CommandToPrinter.put((byte)(0x30 + keyCode / 10));
    CommandToPrinter.put((byte)(0x30 + keyCode % 10));
    CommandToPrinter.put((byte) 0x01);
    // Width is written in pixels here, unlike the raster commands, which send bytes per row;
    // height is in rows, and both go low byte first.
    CommandToPrinter.put((byte)(bitmapWidth % 256));
    CommandToPrinter.put((byte)(bitmapWidth / 256));
    CommandToPrinter.put((byte)(bitmapHeight % 256));
    CommandToPrinter.put((byte)(bitmapHeight / 256));
    CommandToPrinter.put((byte) 0x31);    
    CommandToPrinter.put(ReceivedBytes);
    // Sent as PROCESS_DEFINE_NV_IMAGE, so the ServiceManager handles it as that process, and there
    // is no response flag for the caller to choose.
    mServiceManager.executeCommand(Printer.PROCESS_DEFINE_NV_IMAGE, CommandToPrinter.array());
  } 

  public void printNvImage(final int keyCode, final boolean response)
  {
    if (D) Log.i(TAG, "++ printNvImage(" + keyCode + ", " + response + ") ++");

    final int CommandLength = Command.NV_IMAGE_PRINT.length
                            + 2
                            + Command.NV_IMAGE_PRINT_FOOTER.length;
    final ByteBuffer CommandToPrinter = ByteBuffer.allocate(CommandLength);
    // format <print nv graphic><key1><key2><footer>
    CommandToPrinter.put(Command.NV_IMAGE_PRINT);
    // Key digits use the same tens-then-units ASCII encoding as defineNvImage.
    CommandToPrinter.put((byte)(0x30 + keyCode / 10));
    CommandToPrinter.put((byte)(0x30 + keyCode % 10));
    CommandToPrinter.put(Command.NV_IMAGE_PRINT_FOOTER);
    mServiceManager.executeCommand(CommandToPrinter.array(), response);
  }
  
  public void removeNvImage(final int keyCode)
  {
    if (D) Log.i(TAG, "++ removeNvImage(" + keyCode + ") ++");

    final int CommandLength = Command.NV_IMAGE_REMOVAL.length + 2;
    final ByteBuffer CommandToPrinter = ByteBuffer.allocate(CommandLength);
    CommandToPrinter.put(Command.NV_IMAGE_REMOVAL);
    // Same two-digit key as defineNvImage; the command goes under PROCESS_REMOVE_NV_IMAGE rather
    // than as plain data.
    CommandToPrinter.put((byte)(0x30 + keyCode / 10));
    CommandToPrinter.put((byte)(0x30 + keyCode % 10));
    mServiceManager.executeCommand(Printer.PROCESS_REMOVE_NV_IMAGE, CommandToPrinter.array());
  }
  
  public void removeAllNvImage()
  {
    if (D) Log.i(TAG, "++ removeAllNvImage() ++");

    // Removing all images reuses PROCESS_REMOVE_NV_IMAGE with the fixed NV_IMAGE_ALL_REMOVAL
    // command in place of a keyed one.
    mServiceManager.executeCommand(Printer.PROCESS_REMOVE_NV_IMAGE, Command.NV_IMAGE_ALL_REMOVAL);
  }
  
  public void getDefinedNvImageKeyCodes()
  {
    if (D) Log.i(TAG, "++ getDefinedNvImageKeyCodes() ++");

    // The method returns nothing; the key codes, if any, come back through the ServiceManager's
    // handling of PROCESS_GET_NV_IMAGE_KEY_CODES.
    mServiceManager.executeCommand(Printer.PROCESS_GET_NV_IMAGE_KEY_CODES, 0);
  }
  
  public void setSingleByteFont(final int font)
  {
    if (D) Log.i(TAG, "++ setSingleByteFont(" + font + ") ++");

    mServiceManager.executeCommand(Printer.PROCESS_SET_SINGLE_BYTE_FONT, font);
  }
  
  public void getPrinterId(final int idType)
  {
    if (D) Log.i(TAG, "++ getPrinterId(" + idType + ") ++");
    
    // idType is forwarded unchanged, e.g. PRINTER_ID_FIRMWARE_VERSION; the ID is not a return
    // value of this method.
    mServiceManager.executeCommand(Printer.PROCESS_GET_PRINTER_ID, idType);
  }
  
  public void automateStatusBack(final boolean enable)
  {
    if (D) Log.i(TAG, "++ automateStatusBack(" + enable + ") ++");
    
    // ENABLE_ASB and DISABLE_ASB go out as plain commands with response false; disconnect relies
    // on the false case.
    if (enable)
    {
      mServiceManager.executeCommand(Command.ENABLE_ASB, false);
    }
    else
    {
      mServiceManager.executeCommand(Command.DISABLE_ASB, false);
    }
  }

  public void updateFirmware(final String binaryFilePath)
  {
    if (D) Log.i(TAG, "++ updateFirmware(" + binaryFilePath + ") ++");

    // Only the path's bytes, in the default charset, are handed over with PROCESS_UPDATE_FIRMWARE;
    // this method does not read the file, and binaryFilePath must be non-null.
    mServiceManager.executeCommand(Printer.PROCESS_UPDATE_FIRMWARE, binaryFilePath.getBytes());
  }
  
  public void printSelfTest(final boolean response)
  {
    if (D) Log.i(TAG, "++ printSelfTest ++");
    
    // SELF_TEST is sent as a fixed command, and response decides whether its reply is processed.
    mServiceManager.executeCommand(Command.SELF_TEST, response);
  }

}
