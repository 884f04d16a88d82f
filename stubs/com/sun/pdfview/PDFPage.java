// Stand-in for the PDF renderer library's PDFPage: renders the page with Apache PDFBox into an
// android.graphics.Bitmap.
package com.sun.pdfview;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PDFPage
{
  private final PDDocument mDocument;
  private final int mIndex;
  private final PDRectangle mBox;

  PDFPage(final PDDocument document, final int index)
  {
    mDocument = document;
    mIndex = index;
    mBox = document.getPage(index).getCropBox();
  }

  public float getWidth()
  {
    return mBox.getWidth();
  }

  public float getHeight()
  {
    return mBox.getHeight();
  }

  /**
   * The whole page scaled to width by height pixels on a white background; clip, drawbg and wait
   * are kept for the callers.
   */
  public Bitmap getImage(final int width, final int height, final RectF clip, final boolean drawbg, final boolean wait) throws IOException
  {
    // Scales by width alone and fills the height by repeating the last row or column, where the
    // library maps the clip onto width by height.
    final BufferedImage image = new PDFRenderer(mDocument).renderImage(mIndex, width / getWidth(), ImageType.RGB);
    final int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++)
    {
      for (int x = 0; x < width; x++)
      {
        pixels[y * width + x] = image.getRGB(Math.min(x, image.getWidth() - 1), Math.min(y, image.getHeight() - 1));
      }
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }
}
