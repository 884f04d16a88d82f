package com.printer.posbank;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowWifiInfo;

public class LinkTest extends PrinterTestBase
{
  // Keeps the connection that the service opens, so that the stand-in can be put behind it.
  @Implements(UsbManager.class)
  public static class UsbManagerKeepingConnection extends ShadowUsbManager
  {
    /**
     * This field is static so the test can reach the connection after the service opens it. It is
     * set only when openDevice runs.
     */
    static UsbDeviceConnection sConnection;

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(final UsbDevice device)
    {
      // Returns the shadow's own connection, only recording it first.
      return sConnection = super.openDevice(device);
    }
  }

  private final Application mApplication = RuntimeEnvironment.getApplication();

  /**
   * Text travels to the printer and the status answer travels back, so both directions of the link
   * are exercised.
   */
  private void printTextAndGetStatus() throws Exception
  {
    mPrinter.printText("hello", Printer.ALIGNMENT_LEFT, 0, 0, false);
    mPrinter.getStatus();
    assertEquals(Printer.STATUS_NORMAL, awaitRead(Printer.PROCESS_GET_STATUS).arg2);
    awaitLine("TEXT hello");
  }

  @Test
  public void findsAndConnectsAPairedBluetoothPrinter() throws Exception
  {
    shadowOf(mApplication).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    final BluetoothAdapter adapter = mApplication.getSystemService(BluetoothManager.class).getAdapter();
    final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    // findBluetoothPrinters posts this bonded set.
    shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device)));
    final BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    mStandIn.start(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

    mPrinter.findBluetoothPrinters();
    assertEquals(Collections.singleton(device), await(Printer.MESSAGE_BLUETOOTH_DEVICE_SET).obj);
    mPrinter.connect("00:11:22:33:44:55", true);
    awaitState(Printer.STATE_CONNECTED);
    assertEquals("00:11:22:33:44:55", mPrinter.getMacAddress());
    printTextAndGetStatus();
  }

  private static UsbDevice usbDevice(final String name, final int interfaceClass)
  {
    // One interface carries a bulk IN endpoint, 0x81, and a bulk OUT endpoint, 0x01, of 64 bytes
    // each.
    final UsbInterface usbInterface = new UsbInterface(0, 0, name, interfaceClass, 1, 2);
    usbInterface.setEndpoints(new Parcelable[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    final UsbConfiguration configuration = new UsbConfiguration(1, name, 0, 0);
    configuration.setInterfaces(new Parcelable[] {usbInterface});
    // The interface class decides which device counts as a printer. The reader returns a fixed
    // serial number.
    return new UsbDevice.Builder("/dev/bus/usb/001/" + name, 0x1234, interfaceClass, 0, 0, 0, "maker", name, "1.0",
        new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub()
        {
          @Override
          public String getSerial(final String packageName)
          {
            return "1";
          }
        });
  }

  @Test
  @Config(shadows = UsbManagerKeepingConnection.class)
  public void findsAndConnectsAUsbPrinter() throws Exception
  {
    final UsbDevice printer = usbDevice("printer", UsbConstants.USB_CLASS_PRINTER);
    final ShadowUsbManager usbManager = shadowOf(mApplication.getSystemService(UsbManager.class));
    // Two devices are added, but only the one of printer class is reported.
    usbManager.addOrUpdateUsbDevice(printer, false);
    usbManager.addOrUpdateUsbDevice(usbDevice("keyboard", UsbConstants.USB_CLASS_HID), true);

    mPrinter.findUsbPrinters();
    assertEquals(Collections.singleton(printer), await(Printer.MESSAGE_USB_DEVICE_SET).obj);
    // Without permission the service asks for it, and connects once the answer grants it.
    mPrinter.connect(printer);
    // The grant is made before the broadcast that tells the service the answer was yes.
    mApplication.getSystemService(UsbManager.class).grantPermission(printer);
    mApplication.sendBroadcast(new Intent("com.printer.posbank.USB_PERMISSION").setPackage(mApplication.getPackageName())
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    awaitState(Printer.STATE_CONNECTED);
    final ShadowUsbDeviceConnection connection = shadowOf(UsbManagerKeepingConnection.sConnection);
    mStandIn.start(connection.getOutgoingDataStream(), new OutputStream()
    {
      @Override
      public void write(final int b)
      {
        connection.writeIncomingData(new byte[] {(byte) b});
      }
    });
    printTextAndGetStatus();
  }

  @Test
  public void findsNetworkPrintersOnTheWifiSubnet() throws Exception
  {
    final ServerSocket port9100 = mStandIn.listen(9100);
    try
    {
      final WifiInfo info = ShadowWifiInfo.newInstance();
      // The Wi-Fi address decides which subnet the search covers.
      shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
      shadowOf((WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
      mPrinter.findNetworkPrinters(500);
      assertEquals(Collections.singleton("127.0.0.1"), await(Printer.MESSAGE_NETWORK_DEVICE_SET).obj);
    }
    finally
    {
      // Closing in finally frees the port even when the search fails.
      port9100.close();
    }
  }

  @Test
  public void connectsAgainToTheLastPrinterAndToastsWithoutOne() throws Exception
  {
    // Before any connection there is no last printer, so connect() only posts a toast.
    mPrinter.connect();
    await(Printer.MESSAGE_TOAST);
    connect();
    mPrinter.disconnect();
    awaitState(Printer.STATE_NONE);
    // After a disconnect, connect() with no arguments reaches the same printer again.
    mPrinter.connect();
    awaitState(Printer.STATE_CONNECTED);
    mPrinter.initialize();
    awaitLine("INITIALIZE");
  }
}
