/*
 * Each call returns a new empty array, so prepending it adds no bytes.
 */
package com.printer.posbank.property;

public class SecurityManager
{
  /**
   * Bytes that go before text and barcodes in standard mode. Nothing in the library says what they
   * hold, so this is empty.
   */
  public static byte[] getSecurityCode()
  {
    return new byte[0];
  }
}
