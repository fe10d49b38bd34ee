/*
 * Sends one command at a time to the server over UDP and waits for the matching reply. doRequest
 * runs a CommunicatorTask on a background thread and blocks on its result. The task lazily opens a
 * socket, shared through the socket field, that later requests reuse until setIpAddress closes it.
 * Each datagram starts with a command byte and a sequence byte, and a reply must echo both before
 * its remaining bytes count as the answer.
 */
package com.quanevan.portablescanner.communication;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;

class Communicator
{
    /**
     * Command codes placed in the first byte of every request; a reply is accepted only if it
     * carries the same byte.
     */
    static final byte CMD_GET_NUMBER = 1;
    static final byte CMD_GET_TRANSPONDER = 2;
    static final byte CMD_FIND_TRANSPONDER = 3;
    static final byte CMD_UPDATE_TRANSPONDER = 4;
    static final byte CMD_UPDATE_PIG = 5;
    static final byte CMD_ADD_PIG = 6;
    static final byte CMD_GET_GROUPS = 7;
    static final byte CMD_GET_PENS = 8;
    static final byte CMD_GET_STRATEGIES = 9;
    static final byte CMD_UPDATE_PIGBOX = 10;

    /**
     * The task keeps listening until this many one-second receive timeouts have passed; packets
     * that do not match are skipped and do not count as a try.
     */
    private static final int MAX_RECEIVE_TRIES = 3;
    private static final int PORT_NUMBER = 51110;

    private DatagramSocket socket;
    private String mAddress;
    /**
     * Incremented before each request; as a byte it wraps from 127 to -128, so it only tells
     * recent requests apart.
     */
    private byte mSeqByte;

    Communicator()
    {
        mAddress = null;
        mSeqByte = 0;
    }

    /**
     * Closing the socket makes the next task create a new one connected to the new address.
     */
    void setIpAddress(String ipAddress)
    {
        mAddress = ipAddress;

        if (socket != null)
        {
            socket.close();
            socket = null;
        }
    }

    /**
     * Returns null with no address set, on interruption or task failure, or when no matching reply
     * arrives. Synchronized so only one request through this method uses the shared socket and
     * sequence byte at a time.
     */
    synchronized String doRequest(byte command, String request)
    {
        if (mAddress == null)
        {
            return null;
        }

        try
        {
            return new CommunicatorTask(command).execute(mAddress, request).get();
        }
        catch (InterruptedException | ExecutionException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    private class CommunicatorTask extends AsyncTask<String, Void, String>
    {
        private byte mType;

        CommunicatorTask(byte type)
        {
            mType = type;
        }

        @Override
        protected String doInBackground(String... params)
        {
            final String ip = params[0];
            final String data = params[1];
            String response = null;
            int tries = 0;

            try
            {
                InetSocketAddress server = new InetSocketAddress(ip, PORT_NUMBER);

                // The socket binds locally to the same port number as the server and connects to
                // it, so only datagrams from that server are received.
                if (socket == null || socket.isClosed())
                {
                    socket = new DatagramSocket(null);
                    socket.bind(new InetSocketAddress(PORT_NUMBER));
                    socket.connect(server);
                    socket.setSoTimeout(1000);
                }

                byte[] request;
                ++mSeqByte;

                if (data != null && !data.equals(""))
                {
                    byte[] requestPart = data.getBytes(Charset.forName("UTF-8"));
                    // Example: command 4, sequence 7 and text "12:ABC" give the bytes 4 and 7
                    // followed by the six UTF-8 bytes of the text.
                    request = new byte[2 + requestPart.length];
                    System.arraycopy(requestPart, 0, request, 2, requestPart.length);
                }
                else
                {
                    request = new byte[2];
                }

                request[0] = mType;
                request[1] = mSeqByte;

                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.send(packet);

                // Replies longer than 4096 bytes are cut to fit the buffer.
                byte[] buffer = new byte[4096];
                packet = new DatagramPacket(buffer, buffer.length);

                do
                {
                    try
                    {
                        socket.receive(packet);

                        if (buffer[0] == mType && buffer[1] == mSeqByte)
                        {
                            // success - end loop
                            tries = MAX_RECEIVE_TRIES;
                            // The payload after the two header bytes is decoded with the platform
                            // default charset.
                            response = new String(buffer, 2, packet.getLength() - 2);
                        }
                    }
                    catch (SocketTimeoutException e)
                    {
                        ++tries;
                    }
                } while (tries < MAX_RECEIVE_TRIES);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return response;
        }
    }
}
