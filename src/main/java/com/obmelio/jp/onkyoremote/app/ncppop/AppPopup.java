/*
 * Tracks one popup controller per Iscp connection. It keeps the last POP message that parsed into
 * a popup tree and sends that tree back as XML when it is a dialog. create replaces the shared
 * instance, and activeInstance returns it. resetInstance clears the shared instance only when
 * given that same object, so an older controller cannot clear a newer one.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;

public class AppPopup {

	static AppPopup _instance = null;

	Iscp _iscp;
	NcpPopup _popup;

	public static AppPopup create(Iscp iscp) {
		_instance = new AppPopup();
		_instance._iscp = iscp;
		return _instance;
	}

	public static AppPopup activeInstance() {
		return _instance;
	}

	public static void resetInstance(AppPopup popup) {
		if (_instance == popup) {
			_instance = null;
		}
	}

	private AppPopup() {
	}

	/**
	 * Returns true only for a POP message whose parameter parses into a popup. Any other message,
	 * or a POP that fails to parse, returns false and leaves the stored popup unchanged.
	 */
	public boolean receiveMessage(IscpMessage mes) {
		if (mes.command() == IscpCommand.POP) {
			NcpPopup popup = NcpParser.parseNcpPopParam(mes.parameter());
			if (popup != null) {
				_popup = popup;
				return true;
			}
		}
		return false;
	}

	public NcpPopup popupElement() {
		return _popup;
	}

	/**
	 * Nothing is sent when there is no popup or when it is an overlay. The empty-textbox option is
	 * set only when the device info reports the text box problem.
	 */
	public void sendStatus() {
		if (_popup != null && _popup.type() == NcpElement.PopupTypeEnum.DIALOG) {
			int options = 0;
			if (_iscp.deviceInfo().hasXmlPopupTextBoxProblem()) {
				options |= NcpElement.NCP_SERIALIZE_OPTION_FIX_EMPTY_TEXTBOX_VALUE;
			}
			String xml = NcpSerializer.serializeWithPopup(_popup, "X---", options);
			_iscp.send(IscpCommand.POP, xml);
		}
	}

}
