// Stand-in for the PDF renderer library's PDFFile: parses the document with Apache PDFBox.
package com.sun.pdfview;

import java.io.IOException;

import net.sf.andpdf.nio.ByteBuffer;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PDFFile
{
  private final PDDocument mDocument;

  public PDFFile(final ByteBuffer buffer) throws IOException
  {
    mDocument = Loader.loadPDF(buffer.array());
  }

  /**
   * Pages count from 1. wait is kept for the callers: the page is always ready.
   */
  public PDFPage getPage(final int page, final boolean wait)
  {
    return new PDFPage(mDocument, page - 1);
  }
}
