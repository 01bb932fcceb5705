/*
 * An NCP dialog popup that remembers the screen and layer it opened over and sends its current
 * element back to the receiver as an NCP message. setCurrentUi must be called before sendStatus,
 * which reads _uiType without a null check.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpPopup;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpSerializer;

public class NetUsbPopupCustom extends NetUsbPopupNew {
    private Iscp          _iscp;
    private NetUsbList    _netUsbList;
    private NetUsbList.UiType _uiType;
    private int           _layerIndex;

	protected NetUsbPopupCustom(Iscp iscp, NetUsbList netUsbList) {
        _iscp = iscp;
        _netUsbList = netUsbList;
    }
    public static NetUsbPopupCustom create(Iscp iscp, NetUsbList netUsbList) { return new NetUsbPopupCustom(iscp, netUsbList); }

    @Override
    public void setPopupElement(NcpPopup popupElement) {
        super.setPopupElement(popupElement);
    }

    // helper method to get UiType and LayerIndex during multi-keyboard state
    public void setCurrentUi(NetUsbList.UiType ui, int layerIndex) {
        _uiType = ui;
        _layerIndex = layerIndex;
    }

    @Override
    public void sendStatus() {
        // send NCP
        if (popupElement() != null) {
            // Screen id, two-digit layer and "0": screen id 1 at layer 3 gives "1030".
            String header = String.format("%d%02d0", _uiType.id(), _layerIndex);
            int options = 0;
            // Devices flagged with the text box problem get an extra serializer option bit, so
            // empty text box values are written in the fixed form.
            if (_iscp.deviceInfo().hasXmlPopupTextBoxProblem()) {
                // text box workaround option
                options |= NcpElement.NCP_SERIALIZE_OPTION_FIX_EMPTY_TEXTBOX_VALUE;
            }
            String ncp = NcpSerializer.serializeWithPopup(popupElement(), header, options);
            _iscp.send(IscpCommand.NCP, ncp);
        }
    }
}
