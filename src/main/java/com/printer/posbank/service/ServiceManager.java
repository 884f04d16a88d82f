/*
 * Manages one printer link at a time and turns its traffic into Handler messages tagged with
 * mPrinterHash. Each connect variant wraps its opening steps in a Link. open closes the current
 * link, remembers the Link for reconnecting and runs it on a daemon thread, where connected
 * publishes the output stream and then stays on as the reader until the link fails. write sends
 * commands under the object lock and queues every process that expects an answer, and read hands
 * each incoming byte to the oldest queued process or collects an automatic status report. close
 * acts only on the current link, so the reader thread of a replaced link cannot tear down its
 * successor.
 */
package com.printer.posbank.service;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.printer.posbank.Printer;
import com.printer.posbank.utility.Command;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Owns the link to the printer (Bluetooth, USB or network), writes the commands, reads what the
 * printer answers and reports to the application's Handler.
 */
public class ServiceManager
{
  private static final String TAG = "ServiceManager";
  private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private static final String ACTION_USB_PERMISSION = "com.printer.posbank.USB_PERMISSION";
  private static final int NETWORK_PRINTER_PORT = 9100;
  /**
   * Returned by getMaxWidth for every link; the printer is never asked.
   */
  private static final int MAX_WIDTH = 576;
  // Bits 1 and 4 of every DLE EOT answer are fixed.
  private static final int STATUS_FIXED_BITS = 0x12;

  /**
   * Implementations run on the thread that open starts and end by calling connected, which keeps
   * that thread as the reader until the link drops. Any IOException or RuntimeException they throw
   * is reported by open.
   */
  private interface Link
  {
    void open() throws IOException;
  }

  private final int mPrinterHash;
  private final Context mContext;
  private final Handler mAppHandler;
  private final Looper mLooper;

  /**
   * Kept after disconnecting, so connect() with no arguments repeats the last connection with the
   * same parameters.
   */
  private Link mLastLink = null;
  /**
   * The current link, compared by identity in close; null while disconnected. It changes together
   * with mOutputStream and mMacAddress under the object lock.
   */
  private Closeable mLink = null;
  private OutputStream mOutputStream = null;
  private String mMacAddress = null;
  /**
   * Changed only after SELECT_CODE_PAGE was written, and it keeps its value across disconnects.
   */
  private int mCodePage = 0;
  /**
   * At most one USB permission request waits at a time; a new request replaces the receiver of the
   * last one.
   */
  private BroadcastReceiver mUsbReceiver = null;

  // Processes waiting for the printer's answer, in the order their commands were sent: {process, argument}.
  private final ArrayDeque<int[]> mPendingProcesses = new ArrayDeque<>();
  // Used by the read thread only.
  private final ByteArrayOutputStream mReply = new ByteArrayOutputStream();
  /**
   * Holds the answer to the first status query until the second answer arrives.
   */
  private int mFirstStatus = 0;
  /**
   * The number of bytes of a four-byte automatic status report taken so far; 0 when none is in
   * progress.
   */
  private int mAsbLength = 0;
  private int mAsb = 0;

  public ServiceManager(final int printerHash, final Context context, final Handler appHandler, final Looper looper)
  {
    if (Printer.D) Log.i(TAG, "+++ SERVICE MANAGER +++");

    mPrinterHash = printerHash;
    mContext = context;
    mAppHandler = appHandler;
    mLooper = looper;
  }

  public void findBluetoothPrinters()
  {
    if (Printer.D) Log.i(TAG, "++ findBluetoothPrinters() ++");

    // Only bonded devices are reported; no discovery is started.
    mAppHandler.obtainMessage(Printer.MESSAGE_BLUETOOTH_DEVICE_SET, getBluetoothAdapter().getBondedDevices()).sendToTarget();
  }

  public void connect(final String macAddress, final boolean secure)
  {
    if (Printer.D) Log.i(TAG, "++ connect(" + macAddress + ", " + secure + ") ++");

    open(() ->
    {
      final BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(macAddress);
      final BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
                                            : device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
      // Blocks until connected. A failure throws into open, which reports STATE_NONE and shows a
      // toast.
      socket.connect();
      // The socket serves as the Closeable, and the Bluetooth address becomes the MAC address that
      // getMacAddress returns.
      connected(socket, socket.getInputStream(), socket.getOutputStream(), device.getName(), device.getAddress());
    });
  }

  public void connect(final String ipv4Address, final int port, final int timeout)
  {
    if (Printer.D) Log.i(TAG, "++ connect(" + ipv4Address + ", " + port + ", " + timeout + ") ++");

    open(() ->
    {
      final Socket socket = new Socket();
      // timeout is in milliseconds, and 0 means no limit. Network links report the IP as the name
      // and give no MAC address.
      socket.connect(new InetSocketAddress(ipv4Address, port), timeout);
      connected(socket, socket.getInputStream(), socket.getOutputStream(), ipv4Address, null);
    });
  }

  public void connect()
  {
    if (Printer.D) Log.i(TAG, "++ connect() ++");

    if (mLastLink == null)
    {
      toast("No printer was connected before");
    }
    else
    {
      open(mLastLink);
    }
  }

  public void findUsbPrinters()
  {
    if (Printer.D) Log.i(TAG, "++ findUsbPrinters() ++");

    final Set<UsbDevice> devices = new HashSet<>();
    for (UsbDevice device : getUsbManager().getDeviceList().values())
    {
      // Only devices with a printer-class interface are listed, and listing needs no permission.
      if (getPrinterInterface(device) != null)
      {
        devices.add(device);
      }
    }
    mAppHandler.obtainMessage(Printer.MESSAGE_USB_DEVICE_SET, devices).sendToTarget();
  }

  public void connect(final UsbDevice device)
  {
    if (Printer.D) Log.i(TAG, "++ connect(" + device + ") ++");

    final UsbManager manager = getUsbManager();
    // Without permission, a one-shot receiver is registered and the system is asked. Once the user
    // grants it, the receiver calls this method again, which then passes this check.
    if (!manager.hasPermission(device))
    {
      // Connects once the user grants the permission.
      unregisterUsbReceiver();
      mUsbReceiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
          // Unregistering first makes the receiver one-shot; a denial reports nothing.
          unregisterUsbReceiver();
          if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
          {
            connect(device);
          }
        }
      };
      mContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION), null, new Handler(mLooper), Context.RECEIVER_NOT_EXPORTED);
      final Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
      // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the broadcast that the
      // receiver reads.
      manager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
      return;
    }

    open(() ->
    {
      final UsbInterface usbInterface = getPrinterInterface(device);
      UsbEndpoint endpointIn = null;
      UsbEndpoint endpointOut = null;
      // Only bulk endpoints count. If the interface has several in one direction, the last one
      // wins.
      for (int i = 0; i < usbInterface.getEndpointCount(); i++)
      {
        final UsbEndpoint endpoint = usbInterface.getEndpoint(i);
        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) endpointIn = endpoint;
        else endpointOut = endpoint;
      }
      final UsbDeviceConnection connection = manager.openDevice(device);
      final UsbRequest request = new UsbRequest();
      // Any missing piece aborts with an IOException, which open turns into STATE_NONE and a
      // toast.
      if ((connection == null) || (endpointIn == null) || (endpointOut == null) || !connection.claimInterface(usbInterface, true)
          || !request.initialize(connection, endpointIn))
      {
        throw new IOException("Cannot open " + device.getDeviceName());
      }
      final UsbEndpoint bulkOut = endpointOut;
      // Each read queues a request for a single byte and waits for it, so read blocks until the
      // printer sends something and never returns -1.
      final ByteBuffer buffer = ByteBuffer.allocate(1);
      final InputStream in = new InputStream()
      {
        @Override
        public int read() throws IOException
        {
          buffer.clear();
          // requestWait returns whichever request completed on the connection; anything other than
          // this one counts as a failure.
          if (!request.queue(buffer, 1) || (connection.requestWait() != request))
          {
            throw new IOException("USB read failed");
          }
          return buffer.get(0) & 0xFF;
        }
      };
      final OutputStream out = new OutputStream()
      {
        @Override
        public void write(final int b) throws IOException
        {
          write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException
        {
          // A timeout of 0 waits without limit, and a negative count means the transfer failed.
          if (connection.bulkTransfer(bulkOut, b, off, len, 0) < 0)
          {
            throw new IOException("USB write failed");
          }
        }
      };
      // Closing the link releases the request before the connection it was initialized on.
      connected(() ->
      {
        request.close();
        connection.close();
      }, in, out, device.getDeviceName(), null);
    });
  }

  /**
   * Reports the addresses on the Wi-Fi /24 that accept a connection on port 9100 within timeout
   * milliseconds; the hosts are tried in parallel.
   */
  public void findNetworkPrinters(final int timeout)
  {
    if (Printer.D) Log.i(TAG, "++ findNetworkPrinters(" + timeout + ") ++");

    // The first octet comes from the lowest byte, and the fourth octet is dropped to form the /24
    // prefix.
    final int address = ((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
    final String subnet = (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + ((address >> 16) & 0xFF) + ".";
    // Synchronized because up to 64 probe threads add to it at once. The message carries this same
    // set.
    final Set<String> found = Collections.synchronizedSet(new HashSet<String>());
    final ExecutorService pool = Executors.newFixedThreadPool(64);
    // Hosts 1 to 254 are probed, including this device's own address.
    for (int host = 1; host < 255; host++)
    {
      final String ipv4Address = subnet + host;
      pool.execute(() ->
      {
        try (Socket socket = new Socket())
        {
          socket.connect(new InetSocketAddress(ipv4Address, NETWORK_PRINTER_PORT), timeout);
          found.add(ipv4Address);
        }
        catch (IOException e)
        {
          // Nothing listens there.
        }
      });
    }
    pool.shutdown();
    // The wait runs on a daemon thread, so the caller returns at once. With 254 probes on 64
    // threads, the report comes after about four timeouts in the worst case: a 500 ms timeout
    // gives roughly 2 s.
    startThread(() ->
    {
      try
      {
        pool.awaitTermination(1, TimeUnit.HOURS);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
      mAppHandler.obtainMessage(Printer.MESSAGE_NETWORK_DEVICE_SET, found).sendToTarget();
    });
  }

  /**
   * When the blocked read then fails, the reader's close finds that mLink is no longer its link,
   * so no lost-connection toast is shown.
   */
  public void disconnect()
  {
    if (Printer.D) Log.i(TAG, "++ disconnect() ++");

    close(mLink);
  }

  public void shutDown()
  {
    if (Printer.D) Log.i(TAG, "++ shutDown() ++");

    disconnect();
    // Also drops a USB permission request that is still waiting.
    unregisterUsbReceiver();
  }

  public String getMacAddress()
  {
    if (Printer.D) Log.i(TAG, "++ getMacAddress() ++");

    // Null for USB and network links and while disconnected.
    return mMacAddress;
  }

  public int getMaxWidth()
  {
    if (Printer.D) Log.i(TAG, "++ getMaxWidth() ++");

    return MAX_WIDTH;
  }

  public int getCodePage()
  {
    if (Printer.D) Log.i(TAG, "++ getCodePage() ++");

    return mCodePage;
  }

  /**
   * Sends data; with response, MESSAGE_PRINT_COMPLETE follows once the printer has printed it.
   */
  public void executeCommand(final byte[] data, final boolean response)
  {
    if (Printer.D) Log.i(TAG, "++ executeCommand(" + data + ", " + response + ") ++");

    // The query goes out only after the data was written, and any answer byte then completes
    // PROCESS_RESPONSE.
    if (write(Printer.PROCESS_NONE, 0, data) && response)
    {
      write(Printer.PROCESS_RESPONSE, 0, Command.TRANSMIT_PAPER_SENSOR);
    }
  }

  public void executeCommand(final int process, final int value)
  {
    if (Printer.D) Log.i(TAG, "++ executeCommand(" + process + ", " + value + ") ++");

    switch (process)
    {
    case Printer.PROCESS_GET_STATUS1:
      // Status takes two queries; read sends the second one once the first is answered.
      write(process, 0, Command.TRANSMIT_STATUS_OFFLINE);
      break;
    case Printer.PROCESS_GET_PRINTER_ID:
      // value is both the ID type byte that is sent and the argument read uses to tell one-byte
      // answers from text answers.
      write(process, value, concat(Command.TRANSMIT_PRINTER_ID, new byte[] {(byte) value}));
      break;
    case Printer.PROCESS_GET_NV_IMAGE_KEY_CODES:
      write(process, 0, Command.NV_IMAGE_KEY_CODES);
      break;
    case Printer.PROCESS_SET_SINGLE_BYTE_FONT:
      // The code page is recorded only if the command reached the stream.
      if (write(Printer.PROCESS_NONE, 0, concat(Command.SELECT_CODE_PAGE, new byte[] {(byte) value})))
      {
        mCodePage = value;
      }
      break;
    case Printer.PROCESS_KICK_OUT_CASH_DRAWER:
      // A 50 ms pulse, then 500 ms off.
      write(Printer.PROCESS_NONE, 0, concat(Command.GENERATE_PULSE, new byte[] {(byte) value, 25, (byte) 250}));
      break;
    default:
      break;
    }
  }

  public void executeCommand(final int process, final byte[] data)
  {
    if (Printer.D) Log.i(TAG, "++ executeCommand(" + process + ", " + data + ") ++");

    switch (process)
    {
    case Printer.PROCESS_EXECUTE_DIRECT_IO:
      write(process, 0, data);
      break;
    case Printer.PROCESS_DEFINE_NV_IMAGE:
    case Printer.PROCESS_REMOVE_NV_IMAGE:
      // The key-code list asked behind the change tells the application what is defined now.
      if (write(Printer.PROCESS_NONE, 0, data))
      {
        write(process, 0, Command.NV_IMAGE_KEY_CODES);
      }
      break;
    case Printer.PROCESS_UPDATE_FIRMWARE:
      final byte[] file;
      try
      {
        // data holds a file path, decoded with the platform charset. A path that cannot be read
        // reports MESSAGE_ERROR_INVALID_ARGUMENT and nothing is sent.
        file = Files.readAllBytes(Paths.get(new String(data)));
      }
      catch (IOException | RuntimeException e)
      {
        mAppHandler.obtainMessage(Printer.MESSAGE_ERROR_INVALID_ARGUMENT, mPrinterHash).sendToTarget();
        return;
      }
      final int length = file.length;
      // The whole file follows its length, four bytes low first, in one write: 70000 bytes give
      // the length bytes 70 11 01 00.
      write(process, 0, concat(Command.UPDATE_FIRMWARE,
          new byte[] {(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)}, file));
      break;
    default:
      break;
    }
  }

  private void open(final Link link)
  {
    // Closing first reports STATE_NONE for the old link and makes its reader thread's later
    // failure silent.
    close(mLink);
    mLastLink = link;
    setState(Printer.STATE_CONNECTING);
    startThread(() ->
    {
      try
      {
        // Blocks for the whole connection: link.open returns only when the read loop in connected
        // ends.
        link.open();
      }
      catch (IOException | RuntimeException e)
      {
        // RuntimeException is caught too, for example when getRemoteDevice rejects a malformed
        // address.
        Log.e(TAG, "connect failed", e);
        setState(Printer.STATE_NONE);
        toast("Unable to connect device");
      }
    });
  }

  private void connected(final Closeable link, final InputStream in, final OutputStream out, final String name, final String macAddress)
  {
    // Published under the object lock, so write and close see the link, stream and address
    // together.
    synchronized (this)
    {
      mLink = link;
      mOutputStream = out;
      mMacAddress = macAddress;
    }
    synchronized (mPendingProcesses)
    {
      // Processes queued for an earlier link would otherwise claim the first bytes of this link.
      mPendingProcesses.clear();
    }
    final Message msg = mAppHandler.obtainMessage(Printer.MESSAGE_DEVICE_NAME, mPrinterHash);
    final Bundle bundle = new Bundle();
    bundle.putString(Printer.KEY_STRING_DEVICE_NAME, name);
    msg.setData(bundle);
    msg.sendToTarget();
    setState(Printer.STATE_CONNECTED);

    try
    {
      while (true)
      {
        // Blocks on this thread; each byte is handled before the next one is read.
        final int b = in.read();
        if (b < 0)
        {
          // End of stream is handled the same way as a read error.
          throw new IOException("End of stream");
        }
        read(b, in);
      }
    }
    catch (IOException e)
    {
      // Only a link that is still current reports the loss. After disconnect or a newer connect,
      // this close returns false.
      if (close(link))
      {
        toast("Device connection was lost");
      }
    }
  }

  // Closes link if it is still the current one, and tells whether it was.
  private synchronized boolean close(final Closeable link)
  {
    // A link from a replaced connection is left alone and false is returned, so its reader thread
    // cannot reset the newer link.
    if ((link == null) || (link != mLink))
    {
      return false;
    }
    mLink = null;
    mOutputStream = null;
    mMacAddress = null;
    try
    {
      // A failed close is only logged; the state still becomes STATE_NONE.
      link.close();
    }
    catch (IOException e)
    {
      Log.e(TAG, "close failed", e);
    }
    setState(Printer.STATE_NONE);
    return true;
  }

  // Sends data; a process other than PROCESS_NONE waits for the printer's answer.
  private synchronized boolean write(final int process, final int argument, final byte[] data)
  {
    if (mOutputStream == null)
    {
      toast("Printer is not connected");
      return false;
    }
    // The process is queued before writing, under the same lock as the write. Queue order
    // therefore matches the order in which commands reach the printer, and an immediate answer
    // finds its process.
    if (process != Printer.PROCESS_NONE)
    {
      synchronized (mPendingProcesses)
      {
        mPendingProcesses.add(new int[] {process, argument});
      }
    }
    try
    {
      mOutputStream.write(data);
      mOutputStream.flush();
      return true;
    }
    catch (IOException e)
    {
      // A failed write leaves its queued process in place until the next connect clears the queue.
      if (close(mLink))
      {
        toast("Device connection was lost");
      }
      return false;
    }
  }

  // Takes one byte of the printer's answer: an automatic status back report arrives unasked and
  // starts with 0xx1xx00; any other byte answers the oldest waiting process.
  private void read(final int b, final InputStream in) throws IOException
  {
    // The three bytes after the first status byte are OR-ed into mAsb. Once four bytes have
    // arrived, the report goes out with the value in arg2.
    if (mAsbLength > 0)
    {
      mAsb |= b;
      if (++mAsbLength == 4)
      {
        mAsbLength = 0;
        sendRead(Printer.PROCESS_AUTO_STATUS_BACK, mAsb, null);
      }
      return;
    }
    // Checked only between replies. A status answer has bit 1 set, one of STATUS_FIXED_BITS, so it
    // never matches: 0x12 & 0x93 is 0x12, while 0x14 & 0x93 is 0x10.
    if ((mReply.size() == 0) && ((b & 0x93) == 0x10))
    {
      mAsbLength = 1;
      // The marker bit is cleared so only status bits remain.
      mAsb = b & ~0x10;
      return;
    }

    final int[] pending;
    synchronized (mPendingProcesses)
    {
      pending = mPendingProcesses.peek();
    }
    if (pending == null)
    {
      // A byte that no process asked for is dropped.
      return;
    }
    // mReply collects multi-byte answers until a case calls answered.
    mReply.write(b);
    final byte[] reply = mReply.toByteArray();
    final Bundle bundle = new Bundle();
    switch (pending[0])
    {
    case Printer.PROCESS_RESPONSE:
      answered();
      mAppHandler.obtainMessage(Printer.MESSAGE_PRINT_COMPLETE, mPrinterHash).sendToTarget();
      break;
    case Printer.PROCESS_GET_STATUS1:
      answered();
      mFirstStatus = b;
      // The first query was removed before this one is queued, so the second query joins the tail
      // behind anything sent in the meantime.
      write(Printer.PROCESS_GET_STATUS2, 0, Command.TRANSMIT_STATUS_PAPER);
      break;
    case Printer.PROCESS_GET_STATUS2:
      answered();
      // Example: 0x16 and 0x12 give 0x16, and removing the fixed bits leaves 0x04.
      sendRead(Printer.PROCESS_GET_STATUS, (mFirstStatus | b) & ~STATUS_FIXED_BITS, null);
      break;
    case Printer.PROCESS_GET_PRINTER_ID:
      // n 1 to 3 answers one byte; the others answer '_', the text and NUL.
      if (pending[1] <= Printer.PRINTER_ID_FEATURE_ID)
      {
        bundle.putString(Printer.KEY_STRING_PRINTER_ID, String.valueOf(b));
      }
      else if (b == 0)
      {
        // Example: the reply _ A B NUL becomes AB. Bytes before the NUL take the break below and
        // stay in mReply.
        bundle.putString(Printer.KEY_STRING_PRINTER_ID, new String(reply, 1, reply.length - 2));
      }
      else
      {
        break;
      }
      answered();
      sendRead(Printer.PROCESS_GET_PRINTER_ID, 0, bundle);
      break;
    case Printer.PROCESS_EXECUTE_DIRECT_IO:
      // The answer is whatever the printer has sent once it pauses.
      try
      {
        // Blocks the reader thread for 100 ms. Bytes that arrive after the drain go to whatever is
        // queued next, or are dropped.
        Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
      while (in.available() > 0)
      {
        mReply.write(in.read());
      }
      bundle.putByteArray(Printer.KEY_STRING_DIRECT_IO, mReply.toByteArray());
      answered();
      sendRead(Printer.PROCESS_EXECUTE_DIRECT_IO, 0, bundle);
      break;
    case Printer.PROCESS_UPDATE_FIRMWARE:
      answered();
      sendRead(Printer.PROCESS_UPDATE_FIRMWARE, b, null);
      break;
    // This branch serves the key-code query as well as the define and remove requests, and reports
    // under the process that asked. Example: 37 70 40 30 31 31 32 00 gives {1, 12}, while a NUL
    // among the first three bytes is treated as header.
    default:
      // The key-code list: 37h 70h 40h, two ASCII digits a key, NUL.
      if ((reply.length > 3) && (b == 0))
      {
        final int[] keyCodes = new int[(reply.length - 4) / 2];
        for (int i = 0; i < keyCodes.length; i++)
        {
          keyCodes[i] = (reply[3 + 2 * i] - '0') * 10 + (reply[4 + 2 * i] - '0');
        }
        bundle.putIntArray(Printer.NV_IMAGE_KEY_CODES, keyCodes);
        answered();
        sendRead(pending[0], 0, bundle);
      }
      break;
    }
  }

  /**
   * Ends the current answer by clearing the collected bytes and dropping the oldest process. It is
   * called only on the reader thread.
   */
  private void answered()
  {
    mReply.reset();
    synchronized (mPendingProcesses)
    {
      mPendingProcesses.poll();
    }
  }

  private void sendRead(final int process, final int value, final Bundle data)
  {
    // arg1 is the process, arg2 the value and obj the printer hash.
    final Message msg = mAppHandler.obtainMessage(Printer.MESSAGE_READ, process, value, mPrinterHash);
    if (data != null)
    {
      msg.setData(data);
    }
    msg.sendToTarget();
  }

  private void setState(final int state)
  {
    mAppHandler.obtainMessage(Printer.MESSAGE_STATE_CHANGE, state, -1, mPrinterHash).sendToTarget();
  }

  private void toast(final String text)
  {
    final Message msg = mAppHandler.obtainMessage(Printer.MESSAGE_TOAST, mPrinterHash);
    final Bundle bundle = new Bundle();
    bundle.putString(Printer.KEY_STRING_TOAST, text);
    msg.setData(bundle);
    msg.sendToTarget();
  }

  private BluetoothAdapter getBluetoothAdapter()
  {
    return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
  }

  private UsbManager getUsbManager()
  {
    return (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
  }

  private static UsbInterface getPrinterInterface(final UsbDevice device)
  {
    // The first printer-class interface wins; null when there is none.
    for (int i = 0; i < device.getInterfaceCount(); i++)
    {
      if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
      {
        return device.getInterface(i);
      }
    }
    return null;
  }

  /**
   * Synchronized because the receiver itself, connect and shutDown may call it from different
   * threads.
   */
  private synchronized void unregisterUsbReceiver()
  {
    if (mUsbReceiver != null)
    {
      mContext.unregisterReceiver(mUsbReceiver);
      mUsbReceiver = null;
    }
  }

  private static void startThread(final Runnable runnable)
  {
    final Thread thread = new Thread(runnable);
    // Daemon threads do not keep the VM alive, so a blocked reader never holds up exit.
    thread.setDaemon(true);
    thread.start();
  }

  private static byte[] concat(final byte[]... parts)
  {
    final ByteArrayOutputStream result = new ByteArrayOutputStream();
    for (byte[] part : parts)
    {
      result.write(part, 0, part.length);
    }
    return result.toByteArray();
  }
}
