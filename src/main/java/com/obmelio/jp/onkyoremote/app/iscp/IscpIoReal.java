/*
 * Connects to the device on the I/O thread through the _ioThreadProc handed to the IscpIo base,
 * then starts a reader thread. The I/O thread loops in waitNextSendMessage and writes each message
 * framed with the device's unit code. The reader ends when the socket closes or reaches end of
 * stream, reports a disconnect unless disconnect() has run, and interrupts the I/O thread to end
 * its wait. The I/O thread then closes the socket and joins the reader. _closing tells a requested
 * disconnect from a dropped connection.
 */
package com.obmelio.jp.onkyoremote.app.iscp;

import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * ISCP over TCP to the device's host and port. The I/O thread connects and writes the send queue;
 * a reader thread splits the input into packets. disconnect() closes the socket first, so neither
 * thread waits on the network, and nothing is posted after it.
 */
public class IscpIoReal extends IscpIo {
    private static final int CONNECT_TIMEOUT = 5000;

    private final Socket _socket = new Socket();
    private final char _unitCode;
    /**
     * Both flags are written on the I/O or reader threads and by disconnect(), and are read on
     * others, hence volatile.
     */
    private volatile boolean _connected;
    private volatile boolean _closing;

    public IscpIoReal(IscpDeviceInfo iscpInfo, Delegate delegate) {
        super(iscpInfo, delegate);
        _unitCode = iscpInfo.unitCode();
        // The address is built once here from the device's host and ISCP port; the connection is
        // made later on the I/O thread.
        final InetSocketAddress address = new InetSocketAddress(iscpInfo.host(), iscpInfo.iscpPort());
        _ioThreadProc = new Runnable() {
            @Override
            public void run() {
                runIo(address);
            }
        };
    }

    @Override
    public boolean isConnecting() {
        return _connected;
    }

    @Override
    public void disconnect() {
        // The flag is set before the socket closes, so when the blocked connect or read fails, the
        // thread that sees it posts nothing.
        _closing = true;
        close();
        super.disconnect();
    }

    private void close() {
        _connected = false;
        try {
            _socket.close();
        } catch (IOException e) {
            // closed anyway
        }
    }

    private void runIo(InetSocketAddress address) {
        try {
            // Waits up to 5 s; a disconnect() during the wait closes the socket, and connect then
            // fails without a failure being posted.
            _socket.connect(address, CONNECT_TIMEOUT);
        } catch (IOException e) {
            if (!_closing) {
                postConnectionFailed();
            }
            return;
        }
        _connected = true;
        postConnected();

        final Thread ioThread = Thread.currentThread();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
                // Only a connection lost from the other side, or ended by a write failure, is
                // reported; a requested disconnect is not.
                if (!_closing) {
                    close();
                    postDisconnected();
                }
                // The interrupt is what makes waitNextSendMessage throw InterruptedException,
                // ending the write loop when the connection drops while nothing is being sent.
                ioThread.interrupt();
            }
        }, "ISCP read");
        reader.start();
        try {
            OutputStream out = _socket.getOutputStream();
            while (true) {
                // The loop only ends through an exception: an interrupt from the reader, or a
                // write failure.
                out.write(IscpPacket.makeBytes(_unitCode, waitNextSendMessage().message()));
            }
        } catch (InterruptedException | IOException e) {
            // disconnected
        }
        // Closing here covers a write failure: the reader's blocking read then fails, the reader
        // ends, and the join below returns.
        close();
        try {
            reader.join();
        } catch (InterruptedException e) {
            // the reader has ended
        }
    }

    /** Reads until the socket closes; a byte that starts no packet is skipped. */
    private void read() {
        // len is the count of not yet parsed bytes at the start of buf.
        byte[] buf = new byte[4096];
        int len = 0;
        try {
            InputStream in = _socket.getInputStream();
            // New bytes go into the free tail; the loop ends at end of stream or when the socket
            // is closed.
            for (int n; (n = in.read(buf, len, buf.length - len)) > 0; ) {
                len += n;
                int size;
                // Packets are taken off the front while a complete one is there; a size of 0 waits
                // for more bytes, and a negative size is always at most len, so the next branch
                // handles it.
                while ((size = IscpPacket.getPacketSize(buf, 0, len)) != 0 && size <= len) {
                    if (size < 0) {
                        size = 1;
                    } else {
                        IscpMessage message = IscpPacket.parse(buf, 0, size);
                        if (message != null) {
                            postMessageReceived(message);
                        }
                    }
                    // The rest is moved to the front: len 30 with a 20-byte packet leaves 10 bytes
                    // at index 0 and len 10.
                    System.arraycopy(buf, size, buf, 0, len - size);
                    len -= size;
                }
                // size still holds the last length tested, so a packet longer than the buffer gets
                // room: a 4096-byte buffer facing a 5000-byte packet grows to exactly 5000.
                if (size > buf.length) {
                    buf = Arrays.copyOf(buf, size);
                }
            }
        } catch (IOException e) {
            // closed
        }
    }
}
