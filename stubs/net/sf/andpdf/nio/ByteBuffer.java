// Stand-in for the PDF renderer library's ByteBuffer: holds the bytes of a PDF file for PDFFile.
package net.sf.andpdf.nio;

public class ByteBuffer
{
  final byte[] mBytes;

  private ByteBuffer(final byte[] bytes)
  {
    mBytes = bytes;
  }

  public static ByteBuffer NEW(final java.nio.ByteBuffer buffer)
  {
    final byte[] bytes = new byte[buffer.remaining()];
    buffer.duplicate().get(bytes);
    return new ByteBuffer(bytes);
  }

  public byte[] array()
  {
    return mBytes;
  }
}
