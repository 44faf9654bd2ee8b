/*
 * Turns a keypad of buttons into short text commands and sends each one as a single UDP broadcast
 * datagram. Digit buttons only append to the text shown in labelTW; command buttons append their
 * symbol, check the result with ValidCmdString, hand it to sendUdp and clear the display, while
 * fixed-letter buttons send one letter directly. sendUdp does no network work itself: it stores
 * the message in udpOutputData and raises sendUdpFlag, and a worker thread started in onCreate
 * polls that flag, sends the message and lowers it again. Initialize must run before the worker
 * starts and before any click, because it sets the target address, port and length limit.
 */
package ch.zenlanix.acidlightremotectrl;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MainActivity extends AppCompatActivity
{
    public TextView labelTW;
    private Context mContext;

    private DatagramSocket  socket;
    private String UDP_BROADCAST_ADDRESS;
    private int UDP_OUT_PORT;
    /**
     * Handshake between the click handlers and the worker: true means udpOutputData holds a
     * message not yet finished, and only the worker sets it back to false.
     */
    private volatile Boolean sendUdpFlag;
    /**
     * Single slot for the pending message rather than a queue.
     */
    private volatile String udpOutputData;
    private int MAX_UDPSTRINGLEN;
    private Thread udpSendThread;

    public void Initialize()
    {
        labelTW = findViewById(R.id.textView);
        labelTW.setText("");

        // Upper bound checked by ValidCmdString, counted in characters of the string.
        MAX_UDPSTRINGLEN = 128;
        // Read once here, so a changed preference only takes effect the next time the activity is
        // created.
        UDP_BROADCAST_ADDRESS = PreferenceManager.getDefaultSharedPreferences(this).getString("udp_address", "255.255.255.255"); // udp adress to address all possible targets
        UDP_OUT_PORT = 9495;  // udp out port

        sendUdpFlag = false;
    }

    public void sendUdp(String udpMsg){
        // The message is written before the flag, and both fields are volatile, so a worker that
        // sees the flag true also sees this message.
        udpOutputData = udpMsg;
        sendUdpFlag = true;
    }

    public boolean ValidCmdString(String strcmd){
        boolean ret = false;
        // Accepts 1 to 128 characters: a display holding 128 digits plus an appended dot gives 129
        // and is rejected with a toast, and the callers then leave the display unchanged so the
        // user can edit it.
        if ((!strcmd.isEmpty()) && (strcmd.length() <= MAX_UDPSTRINGLEN)) ret = true;
        else Toast.makeText(this,"!!!  ERROR  !!!", Toast.LENGTH_SHORT).show();
        return ret;
    }

    @Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Initialize();

        // UDP AB HIER
        // UDP AB HIER
        // UDP AB HIER
        // udp send code
        // Android does not allow network I/O on the main thread, so a worker thread sends every
        // datagram and the click handlers only queue one.
        udpSendThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The loop ends when onDestroy interrupts the worker.
                while (true)
                {
                    try
                    {
                        Thread.sleep(100); // loop every 100 ms
                    }
                    catch (InterruptedException e1)
                    {
                        return;
                    }

                    // Unboxes the Boolean; udpOutputData is read only after the flag has been seen
                    // true.
                    if (sendUdpFlag == true)
                    {
                        DatagramSocket socket = null;
                        try
                        {
                            // A literal IP address is parsed directly, and any lookup or parse
                            // failure lands in the catch below just like a send failure.
                            InetAddress serverAddr = InetAddress.getByName(UDP_BROADCAST_ADDRESS);
                            // A new socket is opened on any free local port for each message and
                            // closed after sending, also when sending fails.
                            socket = new DatagramSocket();
                            socket.setBroadcast(true);
                            // Encodes with the platform default charset; for the ASCII digits and
                            // symbols these buttons produce, the byte count equals the character
                            // count.
                            byte[] buf  = udpOutputData.getBytes();
                            DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, UDP_OUT_PORT);
                            socket.send(packet);
                        }
                        catch (Exception e)
                        {
                            // Toasts must be shown from the UI thread, so the worker posts the
                            // error there instead of showing it itself.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(MainActivity.this, "!!!  ERROR  !!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        finally
                        {
                            if (socket != null) socket.close();
                        }

                        try
                        {
                            Thread.sleep(100); // wait 100 ms before accepting the next message
                        }
                        catch (InterruptedException e1)
                        {
                            return;
                        }

                        // Lowered only after the pause, so a message goes out at most about once
                        // per 200 ms of polling and pause; a failed message is dropped here, not
                        // retried.
                        sendUdpFlag = false;
                    }
                }
            }
        });

        sendUdpFlag = false;
        udpSendThread.start();
    }

    @Override
    protected void onDestroy() {
        // Interrupting makes the worker's next sleep throw, so run returns; a send already in
        // progress still completes first.
        udpSendThread.interrupt();
        super.onDestroy();
    }

    /**
     * Digit handlers only grow the display; its length is checked only when a command button sends
     * it.
     */
    public void OnClic_1(android.view.View view)
    {
        String str = labelTW.getText().toString();
        str += "1";
        labelTW.setText(str);
    }
    public void OnClic_2(android.view.View view)
    {
        String str = labelTW.getText().toString();
        str += "2";
        labelTW.setText(str);
    }
    public void OnClic_3(android.view.View view)
    {
        String str = labelTW.getText().toString();
        str += "3";
        labelTW.setText(str);
    }
    public void OnClic_4(android.view.View view)
    {
        String str = labelTW.getText().toString();
        str += "4";
        labelTW.setText(str);
    }
    public void OnClic_5(android.view.View view)
    {
        String str = labelTW.getText().toString();
        str += "5";
        labelTW.setText(str);
    }
    public void OnClic_6(android.view.View view)
    {
        String str = labelTW.getText().toString();
        str += "6";
        labelTW.setText(str);
    }
    public void OnClic_7(android.view.View view)
    {
        String str = labelTW.getText().toString();
        str += "7";
        labelTW.setText(str);
    }
    public void OnClic_8(android.view.View view)
    {
        String str = labelTW.getText().toString();
        str += "8";
        labelTW.setText(str);
    }
    public void OnClic_9(android.view.View view)
    {
        String str = labelTW.getText().toString();
        str += "9";
        labelTW.setText(str);
    }
    public void OnClic_0(android.view.View view)
    {
        String str = labelTW.getText().toString();
        str += "0";
        labelTW.setText(str);
    }
    public void OnClic_U(android.view.View view)
    {
        String str = "U";
        // Fixed one-letter command that leaves the typed digits in place.
        if (ValidCmdString(str)) sendUdp(str);
    }
    public void OnClic_X(android.view.View view)
    {
        labelTW.setText("");
    }
    // dot (.)
    public void OnClic_Chan(android.view.View view)
    {
        // Display text followed by the terminator, e.g. typing 12 then this button sends "12.";
        // the display is cleared only when validation passes.
        String str = labelTW.getText().toString();
        str += ".";
        if (ValidCmdString(str))
        {
            sendUdp(str);
            labelTW.setText("");
        }
    }
    // / (through)
    public void OnClic_Through(android.view.View view)
    {
        String str = labelTW.getText().toString();
        str += "/";
        if (ValidCmdString(str))
        {
            sendUdp(str);
            labelTW.setText("");
        }
    }
    // "-" Minus
    public void OnClic_Minus(android.view.View view)
    {
        String str = labelTW.getText().toString();
        str += "-";
        if (ValidCmdString(str))
        {
            sendUdp(str);
            labelTW.setText("");
        }
    }
    // "@" At
    public void OnClic_At(android.view.View view)
    {
        String strret = labelTW.getText().toString();
        strret += "@";
        if (ValidCmdString(strret))
        {
            sendUdp(strret);
            labelTW.setText("");
        }
    }
    // "(" Inc
    public void OnClic_Inc(android.view.View view)
    {
        String str = "(";
        if (ValidCmdString(str)) sendUdp(str);
    }
    // ")" Dec
    public void OnClic_Dec(android.view.View view)
    {
        String str = ")";
        if (ValidCmdString(str)) sendUdp(str);
    }
    // send the current input
    public void OnClic_Send(android.view.View view)
    {
        // Sends the display as typed without appending a symbol or clearing it, so pressing again
        // resends it; an empty display fails validation and shows the toast.
        String strret = labelTW.getText().toString();
        if (ValidCmdString(strret)) sendUdp(strret);
    }
    // clear all
    public void OnClic_ClrAll(android.view.View view)
    {
        // Skips ValidCmdString, since the fixed letter is always within the limit; the typed
        // digits are discarded first.
        labelTW.setText("");
        sendUdp("E");
    }
    // select all
    public void OnClic_SelAll(android.view.View view)
    {
        labelTW.setText("");
        sendUdp("A");
    }

    public void OnClic_Go(android.view.View view)
    {
        sendUdp("G");
    }

    public void OnClic_Pause(android.view.View view)
    {
        sendUdp("P");
    }
    public void OnClic_Back(android.view.View view)
    {
        sendUdp("B");
    }
    public void OnClic_Restart(android.view.View view)
    {
        sendUdp("Z");
    }
    public void OnClic_Master(android.view.View view)
    {
        // Same pattern as OnClic_Chan with the suffix M, e.g. a display of 5 sends "5M".
        String strret = labelTW.getText().toString();
        strret += "M";
        if (ValidCmdString(strret))
        {
            sendUdp(strret);
            labelTW.setText("");
        }
    }
    public void OnClic_Indep(android.view.View view)
    {
        String strret = labelTW.getText().toString();
        strret += "I";
        if (ValidCmdString(strret))
        {
            sendUdp(strret);
            labelTW.setText("");
        }
    }
}
