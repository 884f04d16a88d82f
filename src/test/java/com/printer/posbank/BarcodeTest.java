package com.printer.posbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.printer.posbank.print.BarCodeManager;

import java.util.Arrays;

import org.junit.Test;

public class BarcodeTest extends PrinterTestBase
{
  @Test
  public void prints1dBarcodesAndRefusesDataTheSymbologyCannotHold() throws Exception
  {
    connect();
    mPrinter.print1dBarcode("ABC-123", Printer.BAR_CODE_CODE128, Printer.ALIGNMENT_CENTER, 3, 100, Printer.HRI_CHARACTERS_BELOW_BAR_CODE, false);
    // The X makes this EAN-13 data invalid, so it is reported and never sent. The valid 13 digits
    // after it do print.
    mPrinter.print1dBarcode("12345X789012", Printer.BAR_CODE_EAN13, Printer.ALIGNMENT_LEFT, 2, 80, 0, false);
    await(Printer.MESSAGE_ERROR_INVALID_ARGUMENT);
    mPrinter.print1dBarcode("4006381333931", Printer.BAR_CODE_EAN13, Printer.ALIGNMENT_LEFT, 2, 80, 0, false);
    sync();
    // Code 128 data gains a {B code-set prefix before it is sent, while EAN-13 data goes out as
    // given.
    assertEquals(Arrays.asList("ALIGN center", "BARCODE CODE128 hri=2 width=3 height=100 data={BABC-123",
        "ALIGN left", "BARCODE EAN13 hri=0 width=2 height=80 data=4006381333931", "ID 1"), mStandIn.lines);
  }

  @Test
  public void printsPdf417() throws Exception
  {
    connect();
    mPrinter.printPdf417("PDF417 data", Printer.ALIGNMENT_RIGHT, 3, 4, false);
    sync();
    assertEquals(Arrays.asList("ALIGN right", "PDF417 width=3 height=4 data=PDF417 data", "ID 1"), mStandIn.lines);
  }

  @Test
  public void printsQrCodesAndReportsBadSettingsAndOverflow() throws Exception
  {
    connect();
    // With no level or version given, the QR code is logged with level L and version 0.
    mPrinter.printQrCode("https://example.com", Printer.ALIGNMENT_CENTER, Printer.QR_CODE_MODEL2, 4, false);
    mPrinter.printQrCode("H level", Printer.ALIGNMENT_LEFT, Printer.QR_CODE_MODEL1, 6, Printer.QR_CODE_ERROR_CORRECTION_LEVEL_H, false);
    // Size 17 is refused before anything is sent, so no line is logged for it.
    mPrinter.printQrCode("bad size", Printer.ALIGNMENT_LEFT, Printer.QR_CODE_MODEL2, 17, Printer.QR_CODE_ERROR_CORRECTION_LEVEL_M, false);
    await(Printer.MESSAGE_ERROR_INVALID_ARGUMENT);
    // Version 1 at level L holds 17 bytes, so 18 bytes raise the overflow report. The code is
    // still sent, as its logged QR line shows.
    mPrinter.printQrCode("eighteen bytes....", Printer.ALIGNMENT_LEFT, Printer.QR_CODE_MODEL2, 3, Printer.QR_CODE_ERROR_CORRECTION_LEVEL_L, 1, false);
    await(Printer.MESSAGE_ERROR_INVALID_ARGUMENT);
    sync();
    assertEquals(Arrays.asList("ALIGN center", "QR model=2 size=4 level=L version=0 data=https://example.com",
        "ALIGN left", "QR model=1 size=6 level=H version=0 data=H level",
        "ALIGN left", "QR model=2 size=3 level=L version=1 data=eighteen bytes....", "ID 1"), mStandIn.lines);
  }

  @Test
  public void eachSymbologyTakesOnlyItsOwnData()
  {
    // Each refused value is a near miss on the accepted one: a different length, a different first
    // digit, a letter among digits, lowercase, missing start and stop letters, a non-ASCII letter,
    // or another code-set prefix.
    final String[][] cases =
    {
      // symbology, data it takes, data it refuses
      {"65", "01234567890", "0123456789"},
      {"66", "0123456", "1123456"},
      {"67", "400638133393", "40063813339X"},
      {"68", "4006381", "400638"},
      {"69", "CODE-39 $", "code39"},
      {"70", "1234", "123"},
      {"71", "A40156B", "40156"},
      {"72", "Code 93", "Code\u00e9"},
      {"73", "{CAbc", "{D12"},
    };
    for (String[] c : cases)
    {
      final int system = Integer.parseInt(c[0]);
      // All other arguments are the same valid settings in every case, so only the data decides
      // whether a command or null comes back.
      assertNotNull(c[1], BarCodeManager.get1DBarCode(c[1].getBytes(), system, 0, 2, 50, 0));
      assertNull(c[2], BarCodeManager.get1DBarCode(c[2].getBytes(), system, 0, 2, 50, 0));
    }
    // ITF data that is otherwise accepted yields null when the fourth argument is raised to 7, and
    // again when the fifth is dropped to 0.
    assertNull(BarCodeManager.get1DBarCode("1234".getBytes(), Printer.BAR_CODE_ITF, 0, 7, 50, 0));
    assertNull(BarCodeManager.get1DBarCode("1234".getBytes(), Printer.BAR_CODE_ITF, 0, 2, 0, 0));
  }

  @Test
  public void qrCodeOverflowsJustPastTheCapacityOfItsVersion()
  {
    // isOverFlow reflects the last getQrCode call, so each check must follow its own call. Here 17
    // bytes fit version 1 at level L and 18 do not.
    BarCodeManager.getQrCode(new byte[17], Printer.QR_CODE_MODEL2, 3, Printer.QR_CODE_ERROR_CORRECTION_LEVEL_L, 1);
    assertFalse(BarCodeManager.isOverFlow());
    BarCodeManager.getQrCode(new byte[18], Printer.QR_CODE_MODEL2, 3, Printer.QR_CODE_ERROR_CORRECTION_LEVEL_L, 1);
    assertTrue(BarCodeManager.isOverFlow());
    // Version 40 at level H holds 1273 bytes. 1274 bytes overflow even with version 0, which fixes
    // no version.
    BarCodeManager.getQrCode(new byte[1273], Printer.QR_CODE_MODEL2, 3, Printer.QR_CODE_ERROR_CORRECTION_LEVEL_H, 40);
    assertFalse(BarCodeManager.isOverFlow());
    BarCodeManager.getQrCode(new byte[1274], Printer.QR_CODE_MODEL2, 3, Printer.QR_CODE_ERROR_CORRECTION_LEVEL_H, 0);
    assertTrue(BarCodeManager.isOverFlow());
    // A version past 40 returns null instead of a command.
    assertNull(BarCodeManager.getQrCode(new byte[1], Printer.QR_CODE_MODEL2, 3, Printer.QR_CODE_ERROR_CORRECTION_LEVEL_L, 41));
  }
}
