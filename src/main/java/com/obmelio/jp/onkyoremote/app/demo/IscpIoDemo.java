/*
 * I/O channel that swaps the network for the simulated DemoDevice. The I/O thread builds the
 * device, reports connected, then hands each queued message to it until the thread ends. The
 * device answers through reply, which posts the text as a received message. _running marks the
 * time between a successful start and the thread leaving its loop.
 */
package com.obmelio.jp.onkyoremote.app.demo;

import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;
import com.obmelio.jp.onkyoremote.app.iscp.IscpIo;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;

/**
 * IscpIo of the demo receiver: the queued messages go to the simulated DemoDevice on the I/O
 * thread, and its replies come back as received messages.
 */
public class IscpIoDemo extends IscpIo {
	/**
	 * volatile, as the I/O thread writes it and other threads read it through isConnecting.
	 */
	private volatile boolean _running;

	public IscpIoDemo(IscpDeviceInfo iscpInfo, Delegate delegate) {
		super(iscpInfo, delegate);

		_ioThreadProc = new Runnable() {
			@Override
			public void run() {
				DemoDevice demoDevice = DemoDevice.create(IscpIoDemo.this);
				// A device that cannot be built ends the thread with a connection failure and no
				// loop.
				if (demoDevice == null) {
					postConnectionFailed();
					return;
				}
				// Set before postConnected, so code told of the connection already sees
				// isConnecting true.
				_running = true;
				postConnected();
				try {
					while (!isThreadTerminated()) {
						IscpSendMessage sendMessage = waitNextSendMessage();
						// Each message is given the device's unit code before DemoDevice sees it,
						// as replies carry the same code.
						demoDevice.processMessage(IscpMessage.commandWithUnitCode(device().unitCode(), sendMessage.message()));
					}
				} catch (InterruptedException e) {
					// disconnected
				} finally {
					// Cleared on every way out of the loop, including the interrupt that a
					// disconnect causes.
					_running = false;
				}
			}
		};
	}

	@Override
	public boolean isConnecting() {
		return _running;
	}

	public void reply(IscpCommand cmd, String parameter) {
		// Builds the reply from command text and parameter, e.g. command NST and "Pxx" become
		// "NSTPxx", and delivers it as if read from the network.
		postMessageReceived(IscpMessage.commandWithUnitCode(device().unitCode(), cmd.toString() + parameter));
	}
}
