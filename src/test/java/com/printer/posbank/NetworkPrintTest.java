package com.printer.posbank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.printer.posbank.property.CodePageManager;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class NetworkPrintTest extends PrinterTestBase
{
  @Test
  public void connectsOverTheNetworkAndNamesTheDevice() throws Exception
  {
    mPrinter.connect("127.0.0.1", mServer.getLocalPort(), 1000);
    // Connecting posts STATE_CONNECTING, then the device name, then STATE_CONNECTED, in that
    // order.
    assertEquals(Printer.STATE_CONNECTING, await(Printer.MESSAGE_STATE_CHANGE).arg1);
    assertEquals("127.0.0.1", await(Printer.MESSAGE_DEVICE_NAME).getData().getString(Printer.KEY_STRING_DEVICE_NAME));
    assertEquals(Printer.STATE_CONNECTED, await(Printer.MESSAGE_STATE_CHANGE).arg1);
  }

  @Test
  public void aPortWhereNothingListensToastsAndLeavesNoConnection() throws Exception
  {
    // Opening and then closing a server socket yields a port where nothing listens.
    final ServerSocket closed = new ServerSocket(0);
    closed.close();
    mPrinter.connect("127.0.0.1", closed.getLocalPort(), 1000);
    awaitState(Printer.STATE_NONE);
    await(Printer.MESSAGE_TOAST);
  }

  @Test
  public void initializes() throws Exception
  {
    connect();
    mPrinter.initialize();
    awaitLine("INITIALIZE");
  }

  @Test
  public void printsTextWithItsAttributes() throws Exception
  {
    connect();
    // Null text sends nothing, so the log starts with the next call's alignment.
    mPrinter.printText(null, Printer.ALIGNMENT_CENTER, 0, 0, false);
    // Each flag becomes its own command, and the two size flags give SIZE 2x3.
    mPrinter.printText("Total", Printer.ALIGNMENT_RIGHT,
        Printer.TEXT_ATTRIBUTE_FONT_B | Printer.TEXT_ATTRIBUTE_UNDERLINE2 | Printer.TEXT_ATTRIBUTE_EMPHASIZED | Printer.TEXT_ATTRIBUTE_REVERSE,
        Printer.TEXT_SIZE_HORIZONTAL2 | Printer.TEXT_SIZE_VERTICAL3, Locale.ENGLISH, false);
    // This call resets every attribute it does not set. REVERSE_ORDER reverses the order of the
    // characters, while REVERSE stays off.
    mPrinter.printText("abc", Printer.ALIGNMENT_LEFT, Printer.TEXT_ATTRIBUTE_FONT_C | Printer.TEXT_ATTRIBUTE_REVERSE_ORDER, 0, false);
    sync();
    assertEquals(Arrays.asList("ALIGN right", "FONT B", "UNDERLINE 2", "EMPHASIZED on", "REVERSE on", "SIZE 2x3", "TEXT Total",
        "ALIGN left", "FONT C", "UNDERLINE 0", "EMPHASIZED off", "REVERSE off", "SIZE 1x1", "TEXT cba", "ID 1"), mStandIn.lines);
  }

  @Test
  public void feedsLines() throws Exception
  {
    connect();
    // Three feeds are sent as three separate line feed bytes.
    mPrinter.lineFeed(3, false);
    sync();
    assertEquals(Arrays.asList("FEED", "FEED", "FEED", "ID 1"), mStandIn.lines);
  }

  @Test
  public void cutsWithAndWithoutFeedAndKeepsTheFeedInOneByte() throws Exception
  {
    connect();
    mPrinter.cutPaper(5, false);
    // A feed of 300 does not fit in one byte, so it is sent as 0 rather than wrapped to 44.
    mPrinter.cutPaper(300, false);
    // With no feed given, the no-feed cut is sent.
    mPrinter.cutPaper(false);
    sync();
    assertEquals(Arrays.asList("CUT partial feed 5", "CUT partial feed 0", "CUT partial", "ID 1"), mStandIn.lines);
  }

  @Test
  public void reportsPrintCompleteAfterDataSentWithResponse() throws Exception
  {
    connect();
    mPrinter.printText("done", Printer.ALIGNMENT_LEFT, 0, 0, true);
    await(Printer.MESSAGE_PRINT_COMPLETE);
    // RESPONSE follows the text, so MESSAGE_PRINT_COMPLETE arrives only once the text has been
    // handled.
    assertTrue(mStandIn.lines.indexOf("TEXT done") < mStandIn.lines.indexOf("RESPONSE"));
  }

  @Test
  public void disconnectsAndShutsDown() throws Exception
  {
    connect();
    mPrinter.disconnect();
    awaitState(Printer.STATE_NONE);
    awaitLine("ASB off");
    mPrinter.connect("127.0.0.1", mServer.getLocalPort(), 1000);
    awaitState(Printer.STATE_CONNECTED);
    // shutDown also ends a live connection.
    mPrinter.shutDown();
    awaitState(Printer.STATE_NONE);
  }

  @Test
  public void codePageChoosesTheCharsetAndACjkLocaleItsDoubleByteCharset() throws Exception
  {
    // The same é encodes as 0x82 in code page 437 and as 0xE9 in code page 1252.
    assertArrayEquals(new byte[] {(byte) 0x82}, CodePageManager.getBytes("é", Locale.ENGLISH, Printer.CODE_PAGE_437_USA));
    assertArrayEquals(new byte[] {(byte) 0xE9}, CodePageManager.getBytes("é", Locale.ENGLISH, Printer.CODE_PAGE_1252_LATIN1));
    // A Korean or Taiwan locale replaces the single-byte page with EUC-KR or Big5.
    assertArrayEquals("가".getBytes("EUC-KR"), CodePageManager.getBytes("가", Locale.KOREAN, Printer.CODE_PAGE_437_USA));
    assertArrayEquals("中".getBytes("Big5"), CodePageManager.getBytes("中", Locale.TAIWAN, Printer.CODE_PAGE_437_USA));
    // A character missing from the Khmer page becomes a question mark.
    assertArrayEquals(new byte[] {'?'}, CodePageManager.getBytes("ก", Locale.ENGLISH, Printer.CODE_PAGE_KHMER_CAMBODIA));
  }
}
