// Stand-in for a receipt printer, in plain Java: it steps through the ESC/POS commands that the
// library sends, keeps one readable line per command or text run, stores NV images, and answers
// from its own state. It serves a TCP port (main takes the port) or any pair of streams.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInPrinter
{
  private static final String[] BAR_CODES = {"UPC-A", "UPC-E", "EAN13", "EAN8", "CODE39", "ITF", "CODABAR", "CODE93", "CODE128"};

  public final List<String> lines = new CopyOnWriteArrayList<>();
  // Prints each line on System.out as well.
  public boolean echo = false;
  // The rows of the last image printed, bytes per row times rows.
  public byte[] lastImage = null;

  private final Map<Integer, int[]> mNvImages = new TreeMap<>();
  private final Map<Integer, Integer> mSymbolSettings = new HashMap<>();
  private final ByteArrayOutputStream mText = new ByteArrayOutputStream();
  private byte[] mSymbolData = new byte[0];
  private OutputStream mOut = null;
  private boolean mCoverOpen = false;
  private boolean mPaperNearEnd = false;
  private boolean mPaperEnd = false;
  private boolean mAsb = false;
  private int mCodePage = 0;
  private int mHri = 0;
  private int mBarWidth = 3;
  private int mBarHeight = 162;
  private int mFirmwareLength = 0;

  public static void main(final String[] args) throws IOException
  {
    final StandInPrinter printer = new StandInPrinter();
    printer.echo = true;
    printer.accept(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
  }

  /**
   * Serves port on the loopback address from a thread of its own; close the socket to stop.
   */
  public ServerSocket listen(final int port) throws IOException
  {
    final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    daemon(() -> accept(server));
    return server;
  }

  /**
   * Serves one pair of streams from a thread of its own.
   */
  public void start(final InputStream in, final OutputStream out)
  {
    daemon(() -> serve(in, out));
  }

  public synchronized void setCoverOpen(final boolean open)
  {
    mCoverOpen = open;
    sendAsb();
  }

  public synchronized void setPaperNearEnd(final boolean nearEnd)
  {
    mPaperNearEnd = nearEnd;
    sendAsb();
  }

  public synchronized void setPaperEnd(final boolean end)
  {
    mPaperEnd = end;
    sendAsb();
  }

  private void accept(final ServerSocket server)
  {
    try
    {
      while (true)
      {
        final Socket socket = server.accept();
        daemon(() ->
        {
          try
          {
            serve(socket.getInputStream(), socket.getOutputStream());
          }
          catch (IOException e)
          {
            // The connection is gone.
          }
        });
      }
    }
    catch (IOException e)
    {
      // The server socket is closed.
    }
  }

  private void serve(final InputStream in, final OutputStream out)
  {
    synchronized (this)
    {
      mOut = out;
    }
    final DataInputStream data = new DataInputStream(new BufferedInputStream(in));
    try
    {
      while (true)
      {
        final int b = data.readUnsignedByte();
        if ((b >= 0x20) && (b != 0x7F))
        {
          mText.write(b);
          continue;
        }
        synchronized (this)
        {
          flushText();
          step(b, data);
        }
      }
    }
    catch (IOException e)
    {
      synchronized (this)
      {
        flushText();
      }
    }
  }

  private void step(final int b, final DataInputStream in) throws IOException
  {
    switch (b)
    {
    case 0x00:
      break;
    case 0x0A:
      line("FEED");
      break;
    case 0x10:
      in.readUnsignedByte();
      final int n = in.readUnsignedByte();
      line("STATUS " + n);
      // Answers DLE EOT 1, 2 and 3 alike with the offline-status bits (cover open 4, paper end
      // 32), where a real printer gives a different byte for each n; only n 4 reports the paper
      // sensor.
      answer(0x12 | ((n == 4) ? (mPaperNearEnd ? 12 : 0) | (mPaperEnd ? 96 : 0) : (mCoverOpen ? 4 : 0) | (mPaperEnd ? 32 : 0)));
      break;
    case 0x1B:
      esc(in.readUnsignedByte(), in);
      break;
    case 0x1D:
      gs(in.readUnsignedByte(), in);
      break;
    default:
      line(String.format("UNKNOWN 0x%02X", b));
      break;
    }
  }

  private void esc(final int c, final DataInputStream in) throws IOException
  {
    switch (c)
    {
    case '@':
      // ESC @ here resets only the code page and keeps HRI, bar width and height and symbol
      // settings, where a real printer returns all its modes to their defaults and clears its
      // buffer.
      mCodePage = 0;
      line("INITIALIZE");
      break;
    case 'a':
      line("ALIGN " + new String[] {"left", "center", "right"}[in.readUnsignedByte() % 3]);
      break;
    case 'M':
      line("FONT " + (char) ('A' + in.readUnsignedByte() % 3));
      break;
    case '-':
      line("UNDERLINE " + in.readUnsignedByte());
      break;
    case 'E':
      line("EMPHASIZED " + onOff(in.readUnsignedByte()));
      break;
    case 't':
      mCodePage = in.readUnsignedByte();
      line("CODE PAGE " + mCodePage);
      break;
    case 'p':
      final int pin = in.readUnsignedByte();
      in.readUnsignedByte();
      in.readUnsignedByte();
      line("DRAWER pin " + ((pin % 2 == 0) ? 2 : 5));
      break;
    default:
      line(String.format("UNKNOWN ESC 0x%02X", c));
      break;
    }
  }

  private void gs(final int c, final DataInputStream in) throws IOException
  {
    switch (c)
    {
    case 'B':
      line("REVERSE " + onOff(in.readUnsignedByte()));
      break;
    case '!':
      final int size = in.readUnsignedByte();
      line("SIZE " + ((size >> 4) + 1) + "x" + ((size & 0x0F) + 1));
      break;
    case 'V':
      final int m = in.readUnsignedByte();
      line((((m == 1) || (m == 49) || (m == 66)) ? "CUT partial" : "CUT full") + ((m >= 65) ? " feed " + in.readUnsignedByte() : ""));
      break;
    case 'v':
      in.readUnsignedByte();
      in.readUnsignedByte();
      final int widthBytes = readShort(in);
      final int rows = readShort(in);
      image("IMAGE", readBytes(in, widthBytes * rows), widthBytes, rows);
      break;
    case '8':
      final int kind = in.readUnsignedByte();
      final byte[] body = readBytes(in, readShort(in) | (readShort(in) << 16));
      if (kind == 'R')
      {
        image("IMAGE (run-length)", expand(body), readShort(body, 0), readShort(body, 2));
      }
      else
      {
        mFirmwareLength = body.length;
        line("FIRMWARE " + mFirmwareLength + " bytes");
        answer(0x06);
      }
      break;
    case '(':
      final int function = in.readUnsignedByte();
      function(function, readBytes(in, readShort(in)));
      break;
    case 'H':
      mHri = in.readUnsignedByte();
      break;
    case 'w':
      mBarWidth = in.readUnsignedByte();
      break;
    case 'h':
      mBarHeight = in.readUnsignedByte();
      break;
    case 'k':
      final int system = in.readUnsignedByte();
      final String data = new String(readBytes(in, in.readUnsignedByte()), Charset.forName("ISO-8859-1"));
      line("BARCODE " + BAR_CODES[(system - 65) % BAR_CODES.length] + " hri=" + mHri + " width=" + mBarWidth + " height=" + mBarHeight + " data=" + data);
      break;
    case 'I':
      final int id = in.readUnsignedByte();
      line("ID " + id);
      // Answers fixed identities, and any n not listed gets the current code page as text, where a
      // real printer reports its own model, firmware and serial.
      switch (id)
      {
      case 1:  answer(0x20); break;
      case 2:  answer(0x02); break;
      case 3:  answer(0x40); break;
      case 65: answerText("1.00"); break;
      case 66: answerText("STAND-IN"); break;
      case 67: answerText("STAND-IN 80"); break;
      case 68: answerText("000001"); break;
      default: answerText(String.valueOf(mCodePage)); break;
      }
      break;
    case 'a':
      mAsb = (in.readUnsignedByte() != 0);
      line("ASB " + onOff(mAsb ? 1 : 0));
      sendAsb();
      break;
    case 'r':
      // The argument is read and ignored: every GS r gets the paper sensor byte, where a real
      // printer answers n 2 with the drawer status.
      in.readUnsignedByte();
      line("RESPONSE");
      answer((mPaperNearEnd ? 3 : 0) | (mPaperEnd ? 12 : 0));
      break;
    default:
      line(String.format("UNKNOWN GS 0x%02X", c));
      break;
    }
  }

  // GS ( function pL pH and its p bytes.
  private void function(final int function, final byte[] p) throws IOException
  {
    final int fn = p[1] & 0xFF;
    if (function == 'L')
    {
      final int key = (p.length > 3) ? (p[2] - '0') * 10 + (p[3] - '0') : 0;
      switch (fn)
      {
      case 64:
        final StringBuilder keys = new StringBuilder();
        final ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.write(new byte[] {0x37, 0x70, 0x40});
        for (int code : mNvImages.keySet())
        {
          keys.append(String.format(" %02d", code));
          list.write(String.format("%02d", code).getBytes());
        }
        list.write(0);
        line("NV KEY CODES" + keys);
        answer(list.toByteArray());
        break;
      case 65:
        mNvImages.clear();
        line("NV REMOVE ALL");
        break;
      case 66:
        mNvImages.remove(key);
        line(String.format("NV REMOVE %02d", key));
        break;
      case 67:
        // 48 67 48 kc1 kc2 1 xL xH yL yH 49 and the rows.
        final int code = (p[3] - '0') * 10 + (p[4] - '0');
        // Keeps only the size and dot count of an NV image; fn 69 logs these where a real printer
        // prints the stored image.
        mNvImages.put(code, new int[] {readShort(p, 6), readShort(p, 8), blackDots(p, 11)});
        line(String.format("NV DEFINE %02d %dx%d", code, readShort(p, 6), readShort(p, 8)));
        break;
      case 69:
        final int[] image = mNvImages.get(key);
        line(String.format("NV IMAGE %02d ", key) + ((image == null) ? "undefined" : image[0] + "x" + image[1] + " black=" + image[2]));
        break;
      default:
        line("UNKNOWN GS ( L " + fn);
        break;
      }
    }
    else if (function == 'k')
    {
      final int cn = p[0] & 0xFF;
      if (fn == 80)
      {
        mSymbolData = java.util.Arrays.copyOfRange(p, 3, p.length);
      }
      else if (fn == 81)
      {
        final String data = new String(mSymbolData, Charset.forName("ISO-8859-1"));
        line((cn == 48) ? "PDF417 width=" + setting(48, 67) + " height=" + setting(48, 68) + " data=" + data
                        : "QR model=" + (setting(49, 65) - 48) + " size=" + setting(49, 67) + " level=" + "LMQH".charAt((setting(49, 69) - 48) & 3)
                          + " version=" + setting(49, 66) + " data=" + data);
      }
      else
      {
        mSymbolSettings.put(cn * 256 + fn, p[2] & 0xFF);
      }
    }
    else if (function == 'A')
    {
      // Logs a line only; a real printer prints its self-test page.
      line("SELF TEST");
    }
    else if (function == 'Q')
    {
      // fn x1 y1 x2 y2 thickness.
      line(((p[0] == 48) ? "LINE " : "BOX ") + readShort(p, 1) + "," + readShort(p, 3) + " to " + readShort(p, 5) + "," + readShort(p, 7) + " thickness " + (p[9] & 0xFF));
    }
    else
    {
      line(String.format("UNKNOWN GS ( 0x%02X", function));
    }
  }

  private int setting(final int cn, final int fn)
  {
    return mSymbolSettings.getOrDefault(cn * 256 + fn, 0);
  }

  private void image(final String kind, final byte[] rows, final int widthBytes, final int height)
  {
    lastImage = rows;
    line(kind + " " + (widthBytes * 8) + "x" + height + " black=" + blackDots(rows, 0));
  }

  // The dots set in bytes from offset on.
  private static int blackDots(final byte[] bytes, final int offset)
  {
    int black = 0;
    for (int i = offset; i < bytes.length; i++)
    {
      black += Integer.bitCount(bytes[i] & 0xFF);
    }
    return black;
  }

  // Expands runs: n 0 to 127 is followed by n + 1 bytes as they are, 129 to 255 by one byte
  // repeated 257 - n times. body starts with xL xH yL yH.
  private static byte[] expand(final byte[] body)
  {
    final ByteArrayOutputStream rows = new ByteArrayOutputStream();
    int i = 4;
    while (i < body.length)
    {
      final int n = body[i++] & 0xFF;
      if (n < 128)
      {
        rows.write(body, i, n + 1);
        i += n + 1;
      }
      else if (n > 128)
      {
        for (int k = 0; k < 257 - n; k++)
        {
          rows.write(body[i]);
        }
        i++;
      }
    }
    return rows.toByteArray();
  }

  private void flushText()
  {
    if (mText.size() > 0)
    {
      // Code pages other than 0 and 16 are all decoded as ISO-8859-1, where a real printer has a
      // table of its own for each.
      final String charset = (mCodePage == 0) ? "IBM437" : (mCodePage == 16) ? "windows-1252" : "ISO-8859-1";
      line("TEXT " + new String(mText.toByteArray(), Charset.forName(charset)));
      mText.reset();
    }
  }

  private void line(final String line)
  {
    lines.add(line);
    if (echo)
    {
      System.out.println("printer: " + line);
    }
  }

  private void sendAsb()
  {
    if (mAsb)
    {
      answer(0x10 | (mCoverOpen ? 0x28 : 0) | (mPaperEnd ? 0x08 : 0), 0, mPaperEnd ? 0x0C : 0, 0);
    }
  }

  private void answerText(final String text)
  {
    answer(("_" + text + "\0").getBytes());
  }

  private void answer(final int... values)
  {
    final byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++)
    {
      bytes[i] = (byte) values[i];
    }
    answer(bytes);
  }

  private synchronized void answer(final byte[] bytes)
  {
    try
    {
      mOut.write(bytes);
      mOut.flush();
    }
    catch (IOException | NullPointerException e)
    {
      // Nobody is connected.
    }
  }

  private static String onOff(final int value)
  {
    return (value == 0) ? "off" : "on";
  }

  private static int readShort(final DataInputStream in) throws IOException
  {
    return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
  }

  private static int readShort(final byte[] p, final int offset)
  {
    return (p[offset] & 0xFF) | (p[offset + 1] & 0xFF) << 8;
  }

  private static byte[] readBytes(final DataInputStream in, final int length) throws IOException
  {
    final byte[] bytes = new byte[length];
    in.readFully(bytes);
    return bytes;
  }

  private static void daemon(final Runnable runnable)
  {
    final Thread thread = new Thread(runnable);
    thread.setDaemon(true);
    thread.start();
  }
}
