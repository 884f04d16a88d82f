package com.printer.posbank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.printer.posbank.print.BitmapManager;
import com.printer.posbank.print.RunLengthEncoding;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.robolectric.Shadows;

import standin.StandInPrinter;

public class ImageTest extends PrinterTestBase
{
  // A 64 by 64 white PNG with a 32 by 32 black square.
  private static String squarePng() throws Exception
  {
    final BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 64; y++)
    {
      for (int x = 0; x < 64; x++)
      {
        // The black square is the top left quarter, which gives the 32 times 32 = 1024 black dots
        // the tests expect.
        image.setRGB(x, y, ((x < 32) && (y < 32)) ? 0 : 0xFFFFFF);
      }
    }
    final File file = File.createTempFile("square", ".png");
    ImageIO.write(image, "png", file);
    return file.getPath();
  }

  private static Bitmap filled(final int width, final int height, final int color)
  {
    // Every pixel gets one color, so a black image prints width times height black dots.
    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  @Test
  public void printsABitmapFile() throws Exception
  {
    connect();
    // With no width change, the 64 by 64 file prints at its own size.
    mPrinter.printBitmap(squarePng(), Printer.ALIGNMENT_CENTER, Printer.BITMAP_WIDTH_NONE, 128, false, false, false);
    sync();
    assertEquals(Arrays.asList("ALIGN center", "IMAGE 64x64 black=1024", "ID 1"), mStandIn.lines);
  }

  @Test
  public void printsBitmapsDitheredTruncatedScaledAndSliced() throws Exception
  {
    connect();
    // All 256 dots of this image are black, and they are sent in run-length form.
    mPrinter.printBitmap(filled(16, 16, Color.BLACK), Printer.ALIGNMENT_RIGHT, Printer.BITMAP_WIDTH_NONE, 128, false, true, false);
    // Width 8 scales the 16 by 16 image down to 8 by 8, keeping its aspect, which leaves 64 black
    // dots.
    mPrinter.printBitmap(filled(16, 16, Color.BLACK), Printer.ALIGNMENT_LEFT, 8, 128, true, true, false);
    // BITMAP_WIDTH_FULL stretches 16 by 8 to 576 by 288, which makes 165888 black dots.
    mPrinter.printBitmap(filled(16, 8, Color.BLACK), Printer.ALIGNMENT_LEFT, Printer.BITMAP_WIDTH_FULL, 128, false, false, false);
    // A 2000-row image is sent as two pieces of 1662 and 338 rows, each with its own alignment.
    // Its true last argument asks for the RESPONSE that triggers MESSAGE_PRINT_COMPLETE.
    mPrinter.printBitmap(filled(8, 2000, Color.BLACK), Printer.ALIGNMENT_LEFT, Printer.BITMAP_WIDTH_NONE, 128, false, false, true);
    await(Printer.MESSAGE_PRINT_COMPLETE);
    assertEquals(Arrays.asList("ALIGN right", "IMAGE (run-length) 16x16 black=256",
        "ALIGN left", "IMAGE 8x8 black=64", "ALIGN left", "IMAGE 576x288 black=165888",
        "ALIGN left", "IMAGE 8x1662 black=13296", "ALIGN left", "IMAGE 8x338 black=2704", "RESPONSE"), mStandIn.lines);
  }

  @Test
  public void getsMonoPixelsAndPrintsThem() throws Exception
  {
    connect();
    // Scaling to 32 wide halves the square, so the black quarter becomes 16 by 16, giving 256
    // dots.
    mPrinter.getMonoPixels(squarePng(), 32, 128);
    final Message msg = await(Printer.MESSAGE_COMPLETE_PROCESS_BITMAP);
    assertEquals(32, msg.arg1);
    assertEquals(32, msg.arg2);
    final byte[] pixels = msg.getData().getByteArray(Printer.KEY_STRING_MONO_PIXELS);
    // Rows are packed eight dots to a byte, so 32 dots take 4 bytes. The 16 black dots of the
    // first row fill two 0xFF bytes, read as -1, and the white half gives two zeros.
    assertArrayEquals(new byte[] {-1, -1, 0, 0}, Arrays.copyOf(pixels, 4));
    mPrinter.printBitmap(pixels, Printer.ALIGNMENT_LEFT, msg.arg1, msg.arg2, false);
    // This size is refused with MESSAGE_ERROR_NV_MEMORY_CAPACITY, and no image line is logged for
    // it.
    mPrinter.printBitmap(new byte[196481], Printer.ALIGNMENT_LEFT, 576, 2729, false);
    await(Printer.MESSAGE_ERROR_NV_MEMORY_CAPACITY);
    sync();
    assertEquals(Arrays.asList("ALIGN left", "IMAGE 32x32 black=256", "ID 1"), mStandIn.lines);
  }

  @Test
  public void printsAPdfPageAndAnErrorForAFileThatIsNoPdf() throws Exception
  {
    // The mapping lets the MIME type lookup recognise .pdf files as PDFs.
    Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    final File pdf = File.createTempFile("page", ".pdf");
    try (PDDocument document = new PDDocument())
    {
      final PDPage page = new PDPage(new PDRectangle(200, 100));
      document.addPage(page);
      try (PDPageContentStream content = new PDPageContentStream(document, page))
      {
        // PDF coordinates start at the bottom, so this 100 by 50 rectangle covers the top left
        // quarter of the 200 by 100 page.
        content.addRect(0, 50, 100, 50);
        content.fill();
      }
      document.save(pdf);
    }
    final File notPdf = File.createTempFile("text", ".pdf");
    Files.write(notPdf.toPath(), "no pdf".getBytes());
    connect();
    // A .pdf file that holds no PDF is refused with an invalid argument.
    mPrinter.printPdf(notPdf.getPath(), 1, 128, false, false, false);
    await(Printer.MESSAGE_ERROR_INVALID_ARGUMENT);
    mPrinter.printPdf(pdf.getPath(), 1, 128, false, false, false);
    sync();
    // No file descriptor for either PDF may stay open, whether after the refusal or after
    // printing.
    for (final File fd : new File("/proc/self/fd").listFiles())
    {
      assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().endsWith(".pdf"));
    }
    // A quarter of the page is black: 288 by 144 dots, give or take the rendering of its edges.
    assertEquals(3, mStandIn.lines.size());
    // 288 times 144 is 41472, and the pattern accepts 41400 to 41499 to allow for the rendering of
    // the edges.
    assertTrue(mStandIn.lines.toString(), mStandIn.lines.get(1).matches("IMAGE 576x288 black=414\\d\\d"));
  }

  private int[] awaitKeyCodes(final int process) throws Exception
  {
    // Each NV image change or query posts the full list of defined key codes.
    return awaitRead(process).getData().getIntArray(Printer.NV_IMAGE_KEY_CODES);
  }

  @Test
  public void definesListsPrintsAndRemovesNvImages() throws Exception
  {
    connect();
    mPrinter.defineNvImage(filled(16, 8, Color.BLACK), Printer.BITMAP_WIDTH_NONE, 128, 1);
    assertArrayEquals(new int[] {1}, awaitKeyCodes(Printer.PROCESS_DEFINE_NV_IMAGE));
    mPrinter.defineNvImage(squarePng(), Printer.BITMAP_WIDTH_NONE, 128, 42);
    assertArrayEquals(new int[] {1, 42}, awaitKeyCodes(Printer.PROCESS_DEFINE_NV_IMAGE));
    // 15 bytes by 4369 rows fill the two-byte length field only without the 11 bytes before them.
    mPrinter.defineNvImage(filled(120, 4369, Color.BLACK), Printer.BITMAP_WIDTH_NONE, 128, 2);
    await(Printer.MESSAGE_ERROR_NV_MEMORY_CAPACITY);
    // The failed definition leaves the list unchanged, as this query shows.
    mPrinter.getDefinedNvImageKeyCodes();
    assertArrayEquals(new int[] {1, 42}, awaitKeyCodes(Printer.PROCESS_GET_NV_IMAGE_KEY_CODES));
    mPrinter.printNvImage(42, false);
    // The stored image prints with the 64 by 64 size of the file defined under key 42.
    awaitLine("NV IMAGE 42 64x64 black=1024");
    mPrinter.removeNvImage(1);
    assertArrayEquals(new int[] {42}, awaitKeyCodes(Printer.PROCESS_REMOVE_NV_IMAGE));
    mPrinter.removeAllNvImage();
    // Removing every image leaves an empty key code list, reported under the same removal process
    // code.
    assertArrayEquals(new int[0], awaitKeyCodes(Printer.PROCESS_REMOVE_NV_IMAGE));
  }

  @Test
  public void thresholdCutsAGreyImageWhereDitheringSpreadsIt()
  {
    final Bitmap grey = filled(16, 16, Color.rgb(128, 128, 128));
    // Grey at 128 is not below a threshold of 128, so no dot is black. At a threshold of 129 every
    // dot is.
    assertEquals(0, blackDots(BitmapManager.bitmap2printerData(grey, 16, 128, 0, false)));
    assertEquals(256, blackDots(BitmapManager.bitmap2printerData(grey, 16, 129, 0, false)));
    // Dithering spreads the grey into a mix of dots, which the assertion bounds loosely around
    // half of 256.
    final int dithered = blackDots(BitmapManager.bitmap2printerData(grey, 16, 128, 0, true));
    assertTrue(String.valueOf(dithered), (dithered > 96) && (dithered < 160));
  }

  private static int blackDots(final byte[] rows)
  {
    int black = 0;
    for (byte b : rows)
    {
      // The mask stops a negative byte from adding sign-extended bits to the count.
      black += Integer.bitCount(b & 0xFF);
    }
    return black;
  }

  @Test
  public void runLengthCommandExpandsBackToItsRows() throws Exception
  {
    final byte[] rows = new byte[40 * 10];
    // The first 300 bytes form one long run. The rest vary, except the last two, which are made
    // equal so that a run of two ends the data.
    Arrays.fill(rows, 0, 300, (byte) 0xFF);
    for (int i = 300; i < rows.length; i++)
    {
      rows[i] = (byte) (i * 7);
    }
    rows[398] = rows[399];
    // 40 bytes per row make 320 dots, over 10 rows.
    final byte[] command = RunLengthEncoding.encode(rows, 320, 10);
    assertTrue(command.length < rows.length);
    final StandInPrinter printer = new StandInPrinter();
    printer.start(new ByteArrayInputStream(command), new ByteArrayOutputStream());
    for (int i = 0; (i < 100) && printer.lines.isEmpty(); i++)
    {
      Thread.sleep(20);
    }
    assertEquals(Arrays.asList("IMAGE (run-length) 320x10 black=" + blackDots(rows)), printer.lines);
    assertArrayEquals(rows, printer.lastImage);
  }
}
