package com.printer.posbank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ControlTest extends PrinterTestBase
{
  @Test
  public void getsTheStatusFromBothAnswers() throws Exception
  {
    connect();
    mPrinter.getStatus();
    // getStatus sends both status requests and merges the two answer bytes into arg2, so a printer
    // without faults gives STATUS_NORMAL.
    assertEquals(Printer.STATUS_NORMAL, awaitRead(Printer.PROCESS_GET_STATUS).arg2);
    mStandIn.setCoverOpen(true);
    mStandIn.setPaperNearEnd(true);
    mPrinter.getStatus();
    // Cover open and paper near end arrive in different answers, and the merged result carries
    // both bits.
    assertEquals(Printer.STATUS_COVER_OPEN | Printer.STATUS_PAPER_NEAR_END, awaitRead(Printer.PROCESS_GET_STATUS).arg2);
    assertEquals(Arrays.asList("STATUS 2", "STATUS 4", "STATUS 2", "STATUS 4"), mStandIn.lines);
  }

  @Test
  public void paperEndSetsItsBitsInBothAnswers() throws Exception
  {
    connect();
    mStandIn.setPaperEnd(true);
    mPrinter.getStatus();
    // Paper end sets bits in both answers, yet the merged result is exactly
    // STATUS_PAPER_NOT_PRESENT.
    assertEquals(Printer.STATUS_PAPER_NOT_PRESENT, awaitRead(Printer.PROCESS_GET_STATUS).arg2);
  }

  @Test
  public void getsOneByteAndTextPrinterIds() throws Exception
  {
    connect();
    mPrinter.getPrinterId(Printer.PRINTER_ID_MODEL_ID);
    mPrinter.getPrinterId(Printer.PRINTER_ID_PRINTER_MODEL);
    // Answers come back in request order. The model ID is one byte reported as decimal text, and
    // the model name arrives as text.
    assertEquals("32", awaitRead(Printer.PROCESS_GET_PRINTER_ID).getData().getString(Printer.KEY_STRING_PRINTER_ID));
    assertEquals("STAND-IN 80", awaitRead(Printer.PROCESS_GET_PRINTER_ID).getData().getString(Printer.KEY_STRING_PRINTER_ID));
  }

  @Test
  public void automaticStatusBackReportsChangesWhileEnabled() throws Exception
  {
    connect();
    mPrinter.automateStatusBack(true);
    // Enabling automatic status back first posts a report whose arg2 is 0 for a printer without
    // faults. Later changes are posted without being asked for.
    assertEquals(0, awaitRead(Printer.PROCESS_AUTO_STATUS_BACK).arg2);
    mStandIn.setCoverOpen(true);
    // Opening the cover also reports the printer as off line.
    assertEquals(Printer.AUTO_STATUS_COVER_OPEN | Printer.AUTO_STATUS_OFF_LINE, awaitRead(Printer.PROCESS_AUTO_STATUS_BACK).arg2);
    mPrinter.automateStatusBack(false);
    awaitLine("ASB off");
    mStandIn.setPaperEnd(true);
    sync();
  }

  @Test
  public void directIoSendsBytesAndReturnsTheAnswerWhenAsked() throws Exception
  {
    connect();
    mPrinter.executeDirectIo(new byte[] {0x0A}, false);
    // Only the second call asks for the answer, so a single message arrives. It holds the raw
    // reply, including the leading underscore and the closing NUL.
    mPrinter.executeDirectIo(new byte[] {0x1D, 'I', 67}, true);
    final Message msg = awaitRead(Printer.PROCESS_EXECUTE_DIRECT_IO);
    assertArrayEquals("_STAND-IN 80\0".getBytes(), msg.getData().getByteArray(Printer.KEY_STRING_DIRECT_IO));
    assertEquals(Arrays.asList("FEED", "ID 67"), mStandIn.lines);
  }

  @Test
  public void textFollowsTheSingleByteCodePage() throws Exception
  {
    connect();
    mPrinter.setSingleByteFont(Printer.CODE_PAGE_1252_LATIN1);
    mPrinter.printText("café", Printer.ALIGNMENT_LEFT, 0, 0, false);
    awaitLine("TEXT café");
    // The code-page command reaches the printer before the text, with 16 as its number for
    // Latin-1.
    assertEquals("CODE PAGE 16", mStandIn.lines.get(0));
  }

  @Test
  public void kicksTheDrawerPrintsTheSelfTestALineAndABox() throws Exception
  {
    connect();
    mPrinter.kickOutDrawer(Printer.DRAWER_CONNECTOR_PIN5);
    mPrinter.printSelfTest(false);
    mPrinter.printLine(10, 20, 300, 20, 2, false);
    mPrinter.printBox(0, 0, 500, 260, 3, false);
    sync();
    assertEquals(Arrays.asList("DRAWER pin 5", "SELF TEST", "LINE 10,20 to 300,20 thickness 2", "BOX 0,0 to 500,260 thickness 3", "ID 1"),
        mStandIn.lines);
  }

  @Test
  public void updatesTheFirmwareFromAFileAndRefusesAMissingOne() throws Exception
  {
    connect();
    final File firmware = File.createTempFile("firmware", ".bin");
    // 70000 bytes exceed 65535, so the four-byte length after UPDATE_FIRMWARE needs its third
    // byte: 70000 is 0x011170, sent low byte first as 70 11 01 00.
    Files.write(firmware.toPath(), new byte[70000]);
    // A path with no file behind it is refused, and nothing is sent.
    mPrinter.updateFirmware(firmware.getPath() + ".missing");
    await(Printer.MESSAGE_ERROR_INVALID_ARGUMENT);
    mPrinter.updateFirmware(firmware.getPath());
    awaitRead(Printer.PROCESS_UPDATE_FIRMWARE);
    assertEquals(Arrays.asList("FIRMWARE 70000 bytes"), mStandIn.lines);
  }
}
