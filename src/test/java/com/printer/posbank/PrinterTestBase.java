package com.printer.posbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.StandInPrinter;

/**
 * A Printer whose Handler runs on a thread of its own, and a stand-in printer on a loopback port.
 */
@RunWith(PrinterTestBase.Runner.class)
public abstract class PrinterTestBase
{
  /**
   * Robolectric leaves com.sun.* to the JVM's class loader, where the PDF stand-in could not meet
   * the sandbox's Bitmap and ByteBuffer; this runner loads com.sun.pdfview in the sandbox.
   */
  public static class Runner extends RobolectricTestRunner
  {
    public Runner(final Class<?> testClass) throws InitializationError
    {
      super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(final FrameworkMethod method)
    {
      // Starts from the standard configuration and copies all of its fields, so only shouldAcquire
      // differs.
      final InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
      return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses,
          b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex)
      {
        @Override
        public boolean shouldAcquire(final String name)
        {
          return name.startsWith("com.sun.pdfview.") || super.shouldAcquire(name);
        }
      };
    }
  }

  protected final StandInPrinter mStandIn = new StandInPrinter();
  /**
   * Written on the app thread and drained on the test thread.
   */
  protected final LinkedBlockingQueue<Message> mMessages = new LinkedBlockingQueue<>();
  protected HandlerThread mAppThread;
  protected Printer mPrinter;
  protected ServerSocket mServer;

  @Before
  public void createPrinter() throws Exception
  {
    mAppThread = new HandlerThread("app");
    mAppThread.start();
    final Handler handler = new Handler(mAppThread.getLooper())
    {
      @Override
      public void handleMessage(final Message msg)
      {
        // Copied with Message.obtain because the Looper recycles msg as soon as handleMessage
        // returns.
        mMessages.add(Message.obtain(msg));
      }
    };
    mPrinter = new Printer(RuntimeEnvironment.getApplication(), handler, mAppThread.getLooper());
    // Port 0 lets the system pick a free port, which connect reads back with getLocalPort.
    mServer = mStandIn.listen(0);
  }

  @After
  public void closeStandIn() throws Exception
  {
    mServer.close();
    // quitSafely still delivers messages already due before the thread stops.
    mAppThread.quitSafely();
  }

  protected void connect() throws Exception
  {
    mPrinter.connect("127.0.0.1", mServer.getLocalPort(), 1000);
    awaitState(Printer.STATE_CONNECTED);
  }

  // Takes messages until one of kind what arrives, and returns it.
  protected Message await(final int what) throws InterruptedException
  {
    // The ten seconds apply to each poll, so a stream of other kinds keeps it waiting; messages of
    // other kinds are dropped for good.
    for (Message msg; (msg = mMessages.poll(10, TimeUnit.SECONDS)) != null; )
    {
      if (msg.what == what)
      {
        // A matching message must carry the printer's hashCode in obj unless obj is a Set.
        if (!(msg.obj instanceof Set))
        {
          assertEquals(mPrinter.hashCode(), msg.obj);
        }
        return msg;
      }
    }
    // fail throws AssertionError, so null is never returned.
    fail("no message " + what);
    return null;
  }

  protected Message awaitRead(final int process) throws InterruptedException
  {
    final Message msg = await(Printer.MESSAGE_READ);
    // A read for another process fails the test instead of being skipped.
    assertEquals(process, msg.arg1);
    return msg;
  }

  protected void awaitState(final int state) throws InterruptedException
  {
    // Earlier states are consumed; if the wanted one never comes, await fails.
    while (await(Printer.MESSAGE_STATE_CHANGE).arg1 != state) { }
  }

  // Waits for the stand-in to show line, and returns where it stands.
  protected int awaitLine(final String line) throws InterruptedException
  {
    for (int i = 0; i < 200; i++)
    {
      if (mStandIn.lines.contains(line))
      {
        // A repeated line gives the index of its first copy.
        return mStandIn.lines.indexOf(line);
      }
      Thread.sleep(50);
    }
    fail("no line " + line + " in " + mStandIn.lines);
    return -1;
  }

  // Sends a command whose answer comes back in order, so every command sent before it has been
  // stepped through once it arrives.
  protected void sync() throws InterruptedException
  {
    mPrinter.getPrinterId(Printer.PRINTER_ID_MODEL_ID);
    assertNotNull(awaitRead(Printer.PROCESS_GET_PRINTER_ID));
  }
}
