/*
 * Turns NJA jacket-art messages into a Bitmap for a delegate. An enable-flag parameter switches
 * art on or off, and any other parameter is image data whose first character picks the type.
 * Inline BMP or JPEG data arrives hex-encoded in segments that are collected as ImageBlocks and
 * decoded together after the last one. A link type is fetched over HTTP instead, with retries
 * posted through the Handler. Each new image first cancels pending requests and retries.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameter;
import com.obmelio.jp.onkyoremote.util.HttpGetTask;
import com.obmelio.jp.onkyoremote.util.RepeatTask;

import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class IscpImageReceiver {

	static private final String
		TAG = "<IscpImageReceiver>";

	public interface Delegate {
		public void iscpImageUpdated(Bitmap bmp);
	};

	private Delegate _delegate;
	private boolean _enabled;
	private ImageType _imageType;
	private int _totalSize;
	private ArrayList<ImageBlock> _imageBlocks;
	private Bitmap _image;

	private Handler _handler;

	private HttpGetTask _httpGet;
	private RepeatTask _retryTask;
	/**
	 * Counts failed URL fetches since the last cancelQueryImage; with MAX_QUERY_RETRY_COUNT 5, the
	 * first request is followed by at most four retries.
	 */
	private int _queryRetryCount;
	private final int
		QUERY_TIMEOUT = 5,
		QUERY_RETRY_INTERVAL = 3000,
		MAX_QUERY_RETRY_COUNT = 5;

	static public IscpImageReceiver create(Delegate delegate) {
		Log.d(TAG, "create()");
		return new IscpImageReceiver(delegate);
	}

	private IscpImageReceiver(Delegate delegate) {
		_delegate = delegate;
		// Handler() binds to the creating thread's looper, so create must run on a looper thread;
		// HTTP results and retries run there.
		_handler = new Handler();
		_httpGet = new HttpGetTask();
	}

	public boolean jacketArtEnabled() {
		return _enabled;
	}

	/**
	 * Returns true only for NJA. A parameter that parses as an enable flag sets it. Anything else
	 * lands in the CharConversionException path and is treated as image data, which the receiver
	 * sends only while art is enabled.
	 */
	public boolean receiveMessage(IscpMessage message) {
		if(message.command() == IscpCommand.NJA) {
			try {
				_enabled = message.parameter().parseEnable();
				if(!_enabled) {
					resetImage();
				}
			}
			catch (CharConversionException ex) {
				_enabled = true;
				parseJacketImage(message.parameter());
			}
			return true;
		}
		return false;
	}

	private static final int
		BUFFER_SIZE = 512;

	private class ImageBlock {
		int _size;
		byte[] _buffer;

		public ImageBlock() {
			_size = 0;
			_buffer = new byte[BUFFER_SIZE];
		}
	}

	private void parseJacketImage(IscpParameter parameter) {

		// The first character selects the type: 'n' clears the image, '2' is a URL starting at
		// index 2, and '0' or '1' are inline data. Any other character gives UNKNOWN.
		ImageType type = ImageType.toEnum(parameter.toString().charAt(0));
		cancelQueryImage();

		switch(type) {
		case NONE:
			resetImage();
			break;

		case LINK:
			queryImageWithUrl(parameter.toString().substring(2));
			break;

		default:
			queryImageWithIscp(parameter, type);
			break;
		}
	}

	private void queryImageWithIscp(IscpParameter parameter, ImageType type) {

		char segment = parameter.toString().charAt(1);
		if(segment == '0') {
			clearBuffer();
			// An UNKNOWN start only clears the buffer; later segments are then dropped because
			// _imageBlocks stays null.
			if(type == ImageType.UNKNOWN) return;

			_imageType = type;
			_imageBlocks = new ArrayList< ImageBlock>();
		}
		else {
			if(_imageBlocks == null) return;
			if(type != _imageType) {
				clearBuffer();
				return;
			}
		}

		ImageBlock blk = parseBlock(parameter);
		if(blk == null) {
			clearBuffer();
		}
		else {
			_imageBlocks.add(blk);
			_totalSize += (blk._size);

			// Only segment '2' builds and delivers the image, after which the buffer is reset for
			// the next one.
			if(segment == '2') {
				buildImage();
				clearBuffer();
			}
		}
	}

	/**
	 * Decodes the hex pairs after the two header characters into at most BUFFER_SIZE bytes; e.g. a
	 * length of 10 gives 4 bytes. An odd length or more than 1026 characters returns null. A NUL
	 * character stops decoding, and a non-hex pair is skipped without adding a byte.
	 */
	private ImageBlock parseBlock(IscpParameter parameter) {
		int len = parameter.toString().length();
		if(((len & 0x0001) != 0) || len > (2 + 2*BUFFER_SIZE)) {
			return null;
		}

		ImageBlock blk = new ImageBlock();
		String str = parameter.toString();

		for(int idx = 2; idx < len; idx += 2) {
			if((str.charAt(idx) == 0x00) || (str.charAt(idx + 1) == 0x00)) {
				break;
			}
			try {
				blk._buffer[blk._size] = (byte)((parseHex(str.charAt(idx))<<4) | parseHex(str.charAt(idx + 1)));
				++blk._size;
			}
			catch(CharConversionException ex) {

			}
		}

		return blk;
	}

	/**
	 * Copies the blocks in arrival order into one array of _totalSize bytes. The delegate is
	 * called even when decoding fails and the image is null.
	 */
	private void buildImage() {
		if(_totalSize == 0 || _imageBlocks == null) {
			return;
		}

		byte[] buffer = new byte[_totalSize];
		int pos = 0;
		for(ImageBlock blk : _imageBlocks) {
			System.arraycopy(blk._buffer, 0, buffer, pos, blk._size);
			pos += blk._size;
		}

		_image = BitmapFactory.decodeByteArray(buffer, 0, _totalSize);
		_delegate.iscpImageUpdated(_image);
	}

	private byte parseHex(char ch) throws CharConversionException {
		byte value;
		if('0' <= ch && ch <= '9') {
			value = (byte)(ch - '0');
		}
		else if('A' <= ch && ch <= 'F') {
			value = (byte)(ch - 'A' + 0x0a);
		}
		else if('a' <= ch && ch <= 'f') {
			value = (byte)(ch - 'a' + 0x0a);
		}
		else {
			throw new CharConversionException();
		}
		return value;
	}

	/**
	 * Restores the idle state that queryImageWithIscp checks: type UNKNOWN, size 0 and null
	 * blocks.
	 */
	private void clearBuffer() {
		_imageType = ImageType.UNKNOWN;
		_totalSize = 0;
		if(_imageBlocks != null) {
			_imageBlocks.clear();
			_imageBlocks = null;
		}
	}

	/**
	 * Clears _image without notifying the delegate, then fetches the URL. The result is posted to
	 * the Handler even when it is null. A null response, an exception or a null bitmap also posts
	 * a retry that waits QUERY_RETRY_INTERVAL ms.
	 */
	private void queryImageWithUrl(final String url) {
		_image = null;

		_httpGet.request(url, "image/*", new HttpGetTask.Delegate() {
			@Override
			public void onResponse(HttpResponse response) {

				boolean success = false;

				if(response != null) {
					try {
						final Bitmap image = decodeImage(response.getEntity().getContent());
						if(image != null) {
							success = true;
						}
						_handler.post(new Runnable() {
							@Override
							public void run() {
								_image = image;
								_delegate.iscpImageUpdated(image);
							}
						});
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				if(!success) {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							_queryRetryCount++;
							if(_queryRetryCount < MAX_QUERY_RETRY_COUNT) {
								_retryTask = RepeatTask.create(new RepeatTask.Delegate() {
									@Override
									public void run() {
										retryQueryImageWithUrl(url);
									}
								}, true);

								_retryTask.start(false, QUERY_RETRY_INTERVAL);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * If the whole body fails to decode and is longer than 256 bytes, searches the first 255 bytes
	 * for CR LF CR LF and decodes from the byte after it. For example, a match at 100 restarts
	 * decoding at 104.
	 */
	private Bitmap decodeImage(InputStream inputStream) throws IOException {
		byte[] bmparray = readAll(inputStream);
		Bitmap bmp = BitmapFactory.decodeByteArray(bmparray, 0, bmparray.length);
		if(bmp == null && bmparray.length > 256) {
			// HACK ヘッダが付いた JPEG から Bitmap を作成できない症状への対処
			for(int i = 0; i < 252; ++i) {
				if(	bmparray[i    ] == '\r' &&
					bmparray[i + 1] == '\n' &&
					bmparray[i + 2] == '\r' &&
					bmparray[i + 3] == '\n') {
					i += 4;

					bmp = BitmapFactory.decodeByteArray(bmparray, i, bmparray.length - i);
					break;
				}
			}
		}
		return bmp;
	}

	private byte[] readAll(InputStream inputStream) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		byte[] data = new byte[1024];
		int l;
		while((l = inputStream.read(data)) >= 0) {
			bout.write(data, 0, l);
		}

		return bout.toByteArray();
	}

	private void retryQueryImageWithUrl(String url) {
		if(_retryTask != null) {
			_retryTask.stop();
			_retryTask = null;
		}

		if(url != null) {
			queryImageWithUrl(url);
		}
	}

	/**
	 * The delegate is told only when an image was set, so repeated resets send one null update.
	 */
	public void resetImage() {
		cancelQueryImage();

		if(_image != null) {
			_image = null;
			_delegate.iscpImageUpdated(null);
		}
	}

	private void cancelQueryImage() {
		if(_retryTask != null) {
			_retryTask.stop();
			_retryTask = null;
		}
		_queryRetryCount = 0;

		_httpGet.cancelAllTask();
	}

	public Bitmap currentImage() {
		return _image;
	}

	/**
	 * Maps the type character of an NJA parameter. toEnum returns UNKNOWN for unlisted characters,
	 * and '*' also maps to UNKNOWN.
	 */
	private enum ImageType {
		UNKNOWN('*'),
		NONE('n'),
		BMP('0'),
		JPEG('1'),
		LINK('2');

		private final char _id;
		ImageType(char id) {
			_id = id;
		}

		private static final Map<Character, ImageType> idMap = new HashMap<Character, ImageType>();
		static {
			for (ImageType thisEnum : ImageType.values()) {
				idMap.put(thisEnum._id, thisEnum);
			}
		}

		public static ImageType toEnum(char id) {
			ImageType thisEnum = idMap.get(id);
			if(thisEnum == null) {
				thisEnum = ImageType.UNKNOWN;
			}
			return thisEnum;
		}
	}

}
