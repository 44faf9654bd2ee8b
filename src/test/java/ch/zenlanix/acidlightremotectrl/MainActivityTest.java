/*
 * Robolectric tests that press the keypad of MainActivity by button text and check the label text,
 * the toasts and the datagrams arriving at a local UDP socket. setUp stores a loopback address in
 * the default preferences, binds the receiving socket and builds the activity; the tests then
 * click keys and read what arrived through received(). workers() finds threads by their stack
 * frames, so the last test can check that recreating the activity ends the old worker and that the
 * new instance still sends.
 */
package ch.zenlanix.acidlightremotectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private DatagramSocket receiver;
    private MainActivity activity;
    private ViewGroup keypad;

    @Before
    public void setUp() throws Exception
    {
        // Points the worker at this machine instead of the broadcast address.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("udp_address", "127.0.0.1").commit();
        // The tests expect the activity's datagrams on this port; the one-second timeout lets
        // received() return null when nothing was sent instead of blocking.
        receiver = new DatagramSocket(9495, InetAddress.getByName("127.0.0.1"));
        receiver.setSoTimeout(1000);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The keys are found as siblings of the label, so click() searches only this one parent
        // layout.
        keypad = (ViewGroup) activity.labelTW.getParent();
    }

    @After
    public void tearDown() throws Exception
    {
        Thread.sleep(300); // lets the worker finish a pending send before the next test
        receiver.close();
    }

    /**
     * Presses the first Button whose text equals text exactly; a missing key fails the test
     * instead of passing silently.
     */
    private void click(String text)
    {
        for (int i = 0; i < keypad.getChildCount(); i++)
        {
            View key = keypad.getChildAt(i);
            if (key instanceof Button && ((Button) key).getText().toString().equals(text))
            {
                key.performClick();
                return;
            }
        }
        fail("no button " + text);
    }

    private String label()
    {
        return activity.labelTW.getText().toString();
    }

    /** Waits for one datagram, then for the worker to accept the next command. */
    private String received() throws Exception
    {
        // With a 256-byte buffer, a longer datagram is cut to 256 bytes, so at most 256 characters
        // are compared.
        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
        try
        {
            receiver.receive(packet);
        }
        catch (SocketTimeoutException e)
        {
            return null;
        }
        Thread.sleep(300);
        return new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
    }

    /** Threads running MainActivity's code, the send workers. */
    private static Set<Thread> workers() throws Exception
    {
        Thread.sleep(200); // lets a new worker reach its loop
        Set<Thread> found = new HashSet<>();
        // A thread counts as a worker while any of its frames is in MainActivity or in a nested or
        // anonymous class of it, since those class names all start with the outer class name.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith(MainActivity.class.getName())) found.add(thread.getKey());
        return found;
    }

    @Test
    public void keypadShowsEmptyLabelAndEveryButtonReachesItsHandler() throws Exception
    {
        assertEquals("", label());
        // Clicking all 28 children once reaches every handler; X then clears whatever those clicks
        // left in the label.
        assertEquals(28, keypad.getChildCount());
        for (int i = 0; i < keypad.getChildCount(); i++) keypad.getChildAt(i).performClick();
        click("X");
        assertEquals("", label());
        click("4");
        click("2");
        assertEquals("42", label());
        click("X");
        assertEquals("", label());
    }

    @Test
    public void operatorSendsLabelWithItsSymbolAndClearsIt() throws Exception
    {
        click("1");
        click("2");
        click(".");
        assertEquals("12.", received());
        assertEquals("", label());

        // A label of 128 ones is refused by the operator key: an error toast, no datagram within
        // the timeout, and the label kept at its full 128 characters.
        for (int i = 0; i < 128; i++) click("1");
        click("@");
        assertEquals("!!!  ERROR  !!!", ShadowToast.getTextOfLatestToast());
        assertNull(received());
        assertEquals(128, label().length());
    }

    @Test
    public void sendSendsLabelUnchanged() throws Exception
    {
        click("3");
        click("4");
        click("Send");
        assertEquals("34", received());
        assertEquals("34", label());

        // After X the label is empty, so Send shows the error toast and sends nothing.
        click("X");
        click("Send");
        assertEquals("!!!  ERROR  !!!", ShadowToast.getTextOfLatestToast());
        assertNull(received());
    }

    @Test
    public void fixedCommandsSendTheirLetter() throws Exception
    {
        click("Go");
        assertEquals("G", received());
        click("(");
        assertEquals("(", received());
        click("5");
        // Clr All sends E and also empties the label, which held 5.
        click("Clr All");
        assertEquals("E", received());
        assertEquals("", label());
    }

    @Test
    public void recreatedActivityEndsItsOldWorkerAndSends() throws Exception
    {
        // Threads that already existed are subtracted, so only this activity's worker remains, and
        // exactly one must appear.
        Set<Thread> old = workers();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Set<Thread> started = workers();
        started.removeAll(old);
        assertEquals(1, started.size());

        controller.recreate(); // as on screen rotation
        Thread worker = started.iterator().next();
        // join waits at most a second, and the old worker must have ended by then.
        worker.join(1000);
        assertFalse(worker.isAlive());

        // recreate yields a new activity instance, so activity and keypad are fetched again before
        // clicking; the G datagram shows that the new instance sends.
        activity = controller.get();
        keypad = (ViewGroup) activity.labelTW.getParent();
        click("Go");
        assertEquals("G", received());
        // Destroys the activity built in this test, leaving only the one from setUp.
        controller.destroy();
    }
}
