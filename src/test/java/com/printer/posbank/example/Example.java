/*
 * Drives a Printer against a StandInPrinter on a loopback port: connect, print three styled lines,
 * feed, cut, then disconnect. The Handler on its own thread prints each message by name and
 * releases one latch on STATE_CONNECTED and another on MESSAGE_PRINT_COMPLETE, which the test
 * thread waits on between steps.
 */
package com.printer.posbank.example;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.printer.posbank.Printer;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInPrinter;

/**
 * Plays the app: prints a receipt on the stand-in printer over the network and logs each message
 * the app receives. Not part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
  /**
   * Looked up by msg.what, so this order must follow the values of the Printer.MESSAGE_ constants;
   * slot 0 is empty and codes past the end print as numbers.
   */
  private static final String[] MESSAGES = {"", "MESSAGE_STATE_CHANGE", "MESSAGE_READ", "MESSAGE_WRITE", "MESSAGE_DEVICE_NAME",
      "MESSAGE_TOAST", "MESSAGE_LOG", "MESSAGE_BLUETOOTH_DEVICE_SET", "MESSAGE_PRINT_COMPLETE"};

  @Test
  public void run() throws Exception
  {
    final StandInPrinter standIn = new StandInPrinter();
    standIn.echo = true;
    final ServerSocket server = standIn.listen(0);

    final HandlerThread appThread = new HandlerThread("app");
    appThread.start();
    final CountDownLatch connected = new CountDownLatch(1);
    final CountDownLatch printed = new CountDownLatch(1);
    final Handler handler = new Handler(appThread.getLooper())
    {
      @Override
      public void handleMessage(final Message msg)
      {
        System.out.println("app: " + ((msg.what < MESSAGES.length) ? MESSAGES[msg.what] : "message " + msg.what)
            + " arg1=" + msg.arg1 + (msg.getData().isEmpty() ? "" : " " + msg.getData()));
        if ((msg.what == Printer.MESSAGE_STATE_CHANGE) && (msg.arg1 == Printer.STATE_CONNECTED)) connected.countDown();
        if (msg.what == Printer.MESSAGE_PRINT_COMPLETE) printed.countDown();
      }
    };

    final Printer printer = new Printer(RuntimeEnvironment.getApplication(), handler, appThread.getLooper());
    printer.connect("127.0.0.1", server.getLocalPort(), 3000);
    // Blocks until the handler sees STATE_CONNECTED, for at most ten seconds.
    connected.await(10, TimeUnit.SECONDS);
    printer.initialize();
    // Double width and double height are OR-ed into one size value.
    printer.printText("Corner Cafe\n", Printer.ALIGNMENT_CENTER, Printer.TEXT_ATTRIBUTE_EMPHASIZED,
        Printer.TEXT_SIZE_HORIZONTAL2 | Printer.TEXT_SIZE_VERTICAL2, false);
    printer.printText("Coffee          2.50\n", Printer.ALIGNMENT_LEFT, Printer.TEXT_ATTRIBUTE_FONT_A, 0, false);
    printer.printText("Thank you\n", Printer.ALIGNMENT_RIGHT, Printer.TEXT_ATTRIBUTE_FONT_B | Printer.TEXT_ATTRIBUTE_UNDERLINE1, 0, false);
    printer.lineFeed(2, false);
    printer.cutPaper(3, true);
    // Waits up to ten seconds for MESSAGE_PRINT_COMPLETE, counted down on the app thread.
    printed.await(10, TimeUnit.SECONDS);
    printer.disconnect();
    // The pause gives both threads time to log the last bytes and messages before the socket and
    // thread go away.
    Thread.sleep(200);
    server.close();
    appThread.quitSafely();
  }
}
