/*
 * Encodes text into the bytes the printer expects. getBytes first tries a double-byte charset
 * chosen from the locale's language. Without one it takes the charset mapped from the printer's
 * code page number, and it uses ISO-8859-1 when the Java runtime lacks the chosen name. A Korean,
 * Japanese or Chinese locale therefore overrides the code page completely.
 */
package com.printer.posbank.property;

import java.nio.charset.Charset;
import java.util.Locale;

import android.util.Log;

import com.printer.posbank.Printer;

public class CodePageManager
{
  private static final String TAG = "CodePageManager";
  private static final String PLAIN_CHARSET = "ISO-8859-1";

  /**
   * Converts text with the charset of the printer's code page, or with the double-byte charset of a
   * Korean, Japanese or Chinese locale.
   */
  public static byte[] getBytes(final String source, final Locale localeInfo, final int codePage)
  {
    if (Printer.D) Log.i(TAG, "++ getBytes(" + source + ", " + localeInfo + ", " + codePage + ") ++");

    String charsetName = getCharsetName(localeInfo);
    if (charsetName == null)
    {
      charsetName = getCharsetName(codePage);
    }
    // charsetName is never null here, because the code-page lookup always returns a name. An
    // unsupported name is replaced, so Charset.forName does not throw on it.
    if (!Charset.isSupported(charsetName))
    {
      charsetName = PLAIN_CHARSET;
    }
    return source.getBytes(Charset.forName(charsetName));
  }

  private static String getCharsetName(final Locale localeInfo)
  {
    // A null locale reads as an empty language, matches nothing and yields null.
    final String language = (localeInfo == null) ? "" : localeInfo.getLanguage();
    if (language.equals(Locale.KOREAN.getLanguage()))
    {
      return "EUC-KR";
    }
    else if (language.equals(Locale.JAPANESE.getLanguage()))
    {
      return "Shift_JIS";
    }
    else if (language.equals(Locale.CHINESE.getLanguage()))
    {
      final String country = localeInfo.getCountry();
      // Traditional Chinese for Taiwan and Hong Kong, simplified otherwise; for example, zh_CN
      // gives GB2312.
      return (country.equals("TW") || country.equals("HK")) ? "Big5" : "GB2312";
    }
    return null;
  }

  private static String getCharsetName(final int codePage)
  {
    // The switch is on the low byte, so 256 + n picks the same charset as n. A code page with no
    // entry is encoded as ISO-8859-1.
    switch ((byte) codePage)
    {
    case Printer.CODE_PAGE_437_USA:              return "IBM437";
    case Printer.CODE_PAGE_KATAKANA:             return "JIS_X0201";
    case Printer.CODE_PAGE_850_MULTILINGUAL:     return "IBM850";
    case Printer.CODE_PAGE_860_PORTUGUESE:       return "IBM860";
    case Printer.CODE_PAGE_863_CANADIAN_FRENCH:  return "IBM863";
    case Printer.CODE_PAGE_865_NORDIC:           return "IBM865";
    case Printer.CODE_PAGE_1252_LATIN1:          return "windows-1252";
    case Printer.CODE_PAGE_866_CYRILLIC2:        return "IBM866";
    case Printer.CODE_PAGE_852_LATIN2:           return "IBM852";
    case Printer.CODE_PAGE_858_EURO:             return "IBM00858";
    case Printer.CODE_PAGE_862_HEBREW_DOS_CODE:  return "IBM862";
    case Printer.CODE_PAGE_864_ARABIC:           return "IBM864";
    case Printer.CODE_PAGE_1253_GREEK:           return "windows-1253";
    case Printer.CODE_PAGE_1254_TURKISH:         return "windows-1254";
    case Printer.CODE_PAGE_1257_BALTIC:          return "windows-1257";
    case Printer.CODE_PAGE_FARSI:                return "x-IBM1098";
    case Printer.CODE_PAGE_1251_CYRILLIC:        return "windows-1251";
    case Printer.CODE_PAGE_737_GREEK:            return "x-IBM737";
    case Printer.CODE_PAGE_775_BALTIC:           return "IBM775";
    case Printer.CODE_PAGE_1255_HEBREW_NEW_CODE: return "windows-1255";
    case Printer.CODE_PAGE_855_CYRILLIC:         return "IBM855";
    case Printer.CODE_PAGE_857_TURKISH:          return "IBM857";
    case Printer.CODE_PAGE_1256_ARABIC:          return "windows-1256";
    case Printer.CODE_PAGE_1258_VIETNAM:         return "windows-1258";
    case Printer.CODE_PAGE_1250_CZECH:           return "windows-1250";
    // All five Thai code pages share one charset.
    case Printer.CODE_PAGE_THAI42:
    case Printer.CODE_PAGE_THAI14:
    case Printer.CODE_PAGE_THAI11:
    case Printer.CODE_PAGE_THAI18:
    case Printer.CODE_PAGE_THAI16:               return "TIS-620";
    default:                                     return PLAIN_CHARSET;
    }
  }
}
