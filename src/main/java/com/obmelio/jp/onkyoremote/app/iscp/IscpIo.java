/*
 * Gives a device connection a background I/O thread: the factory picks a demo or real subclass
 * from the device info and starts that subclass's runnable on a thread named "ISCP IO". Callers
 * queue outgoing command strings, and the I/O thread takes them in order. One lock guards the
 * queue shared by callers and the I/O thread, and the same lock wakes a waiting sender. Connection
 * events and received messages are posted through a Handler made in the constructor, so delegate
 * callbacks run on the constructing thread's Looper. disconnect interrupts the thread and waits
 * for it to end.
 */
package com.obmelio.jp.onkyoremote.app.iscp;

import android.os.Handler;

import com.obmelio.jp.onkyoremote.app.demo.DemoIscpDeviceInfo;
import com.obmelio.jp.onkyoremote.app.demo.IscpIoDemo;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;

import java.util.LinkedList;

public abstract class IscpIo {
	public interface Delegate {
		void notifyConnected(IscpDeviceInfo iscpInfo);

		void notifyConnectionFailed();

		void notifyDisconnected();

		void notifyMessageReceived(IscpMessage message);
	}

	private IscpDeviceInfo _iscpInfo;
	private Thread _ioThread;
	private Handler _ioHandler;
	private Object _sendMessageLock = new Object();
	private final LinkedList<IscpSendMessage> _sendMessageQueue;
	private Delegate _delegate;

	protected IscpIo(IscpDeviceInfo iscpInfo, Delegate delegate) {
		_iscpInfo = iscpInfo;
		_delegate = delegate;

		_ioHandler = new Handler();
		_sendMessageQueue = new LinkedList<IscpIo.IscpSendMessage>();
	}

	/**
	 * The factory passes this to the new Thread, so it has to be set while the subclass is being
	 * built; if it is null, the thread runs nothing.
	 */
	protected Runnable _ioThreadProc;

	// ファクトリメソッド
	public static IscpIo connect(IscpDeviceInfo iscpInfo, Delegate delegate) {
		IscpIo io = null;
		if (DemoIscpDeviceInfo.isDemoDevice(iscpInfo)) {
			io = new IscpIoDemo(iscpInfo, delegate);
		} else {
			io = new IscpIoReal(iscpInfo, delegate);
		}
		io._sendMessageQueue.clear();

		io._ioThread = new Thread(io._ioThreadProc);
		io._ioThread.setName("ISCP IO");
		io._ioThread.start();

		return io;
	}

	public abstract boolean isConnecting();

	public void disconnect() {
		try {
			if ((_ioThread != null) && _ioThread.isAlive()) {
				// The interrupt ends a blocked waitNextSendMessage with InterruptedException or
				// makes isThreadTerminated return true. join then blocks until the loop exits.
				_ioThread.interrupt();
				_ioThread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		_ioThread = null;
		_iscpInfo = null;
	}

	protected boolean isThreadTerminated() {
		return _ioThread.isInterrupted();
	}

	public IscpDeviceInfo device() {
		return _iscpInfo;
	}

	protected void postConnectionFailed() {
		_ioHandler.post(new Runnable() {

			@Override
			public void run() {
				_delegate.notifyConnectionFailed();
			}
		});
	}

	protected void postConnected() {
		_ioHandler.post(new Runnable() {

			@Override
			public void run() {
				_delegate.notifyConnected(_iscpInfo);
			}
		});
	}

	protected void postDisconnected() {
		_ioHandler.post(new Runnable() {

			@Override
			public void run() {
				_delegate.notifyDisconnected();
			}
		});

	}

	protected void postMessageReceived(final IscpMessage iscpMessage) {
		_ioHandler.post(new Runnable() {
			@Override
			public void run() {
				// A message whose post runs after the connection has dropped is discarded rather
				// than delivered.
				if (isConnecting()) {
					_delegate.notifyMessageReceived(iscpMessage);
				}
			}
		});
	}

	protected class IscpSendMessage {
		private IscpCommand _overlapId;
		private String _message;

		public IscpSendMessage(IscpCommand overlapId, String message) {
			_overlapId = overlapId;
			_message = message;
		}

		public IscpCommand overlapId() {
			return _overlapId;
		}

		public String message() {
			return _message;
		}
	}

	public void send(IscpCommand cmd, String parameter) {
		// With the nul id, a message is never merged with others in the queue.
		queueMessage(IscpCommand.nul, cmd.toString() + parameter);
	}

	public void sendWithOverlapId(IscpCommand overlapId, IscpCommand cmd, String parameter) {
		queueMessage(overlapId, cmd.toString() + parameter);
	}

	public void sendQuery(IscpCommand cmd) {
		// Appending "QSTN" to the command asks the device for its current value.
		queueMessage(IscpCommand.nul, cmd.toString() + "QSTN");
	}

	protected void queueMessage(IscpCommand overlapId, String message) {
		// Keeps at most two queued entries per id. For example, queuing A3 onto [A1, A2] removes
		// A2 and gives [A1, A3]. Queuing A3 onto [A1] gives [A1, A3].
		if (overlapId != IscpCommand.nul) { // 同じoverlapIdの2件目が待機中なら取り除き、最新のものだけを残す
			synchronized (_sendMessageLock) {
				boolean twiceRegist = false;
				for (IscpSendMessage sendMessage : _sendMessageQueue) {
					if (sendMessage.overlapId() == overlapId) {
						if (twiceRegist) {
							_sendMessageQueue.remove(sendMessage);
							break;
						}
						twiceRegist = true;
					}
				}
				_sendMessageQueue.add(new IscpSendMessage(overlapId, message));
			}
		} else {
			synchronized (_sendMessageLock) {
				_sendMessageQueue.add(new IscpSendMessage(overlapId, message));
			}
		}

		// WaitNextSendMessage用に
		synchronized (_sendMessageLock) {
			// Wakes one thread blocked in waitNextSendMessage.
			_sendMessageLock.notify();
		}
	}

	protected boolean hasSendMessage() {
		synchronized (_sendMessageLock) {
			return !_sendMessageQueue.isEmpty();
		}
	}

	/**
	 * Unlike waitNextSendMessage, returns null at once when the queue is empty.
	 */
	protected IscpSendMessage pollFirstSendMessage() {
		synchronized (_sendMessageLock) {
			if (!_sendMessageQueue.isEmpty()) {
				return _sendMessageQueue.pollFirst();
			}
			return null;
		}
	}

	/**
	 * wait releases the lock while sleeping, so queueMessage can add an entry. The loop re-checks
	 * the queue after each wake-up.
	 */
	protected IscpSendMessage waitNextSendMessage() throws InterruptedException {
		synchronized (_sendMessageLock) {
			// 送信待ち状態に入る
			while (_sendMessageQueue.peekFirst() == null) {
				// エントリーがないのでスリープしてエントリーを待つ
				_sendMessageLock.wait();
			}
			return _sendMessageQueue.pollFirst();
		}
	}
}
