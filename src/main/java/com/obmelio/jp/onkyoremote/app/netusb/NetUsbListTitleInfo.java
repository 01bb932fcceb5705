/*
 * Turns an NLT parameter into the few values the lists use: service id, UI type, item count, layer
 * and title text. create reads fixed offsets in the field block. parseText rebuilds the same
 * result from stored text. Setters let a caller change a parsed value.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameter;

import java.io.CharConversionException;

/**
 * A parsed NLT (list title). With its fields, NLT is "xxuycccciiiillrraabbss" + title: service id
 * (hex), UI type (NetUsbList.UiType id), layer kind, cursor, item count (hex), layer (hex),
 * reserved, left icon, right icon and status.
 */
public class NetUsbListTitleInfo {
    /**
     * The field template "xxuycccciiiillrraabbss" is 22 characters long, so the title begins at
     * index 22.
     */
    private static final int TEXT_START = 22;

    private NetworkServiceId _serviceId = NetworkServiceId.NONE;
    private NetUsbList.UiType _ui = NetUsbList.UiType.LIST;
    private int _layerIndex;
    private int _count;
    private String _text = "";

    private NetUsbListTitleInfo() {
    }

    /**
     * hasFields: the parameter starts with the field block (lists of 2010 and later models);
     * otherwise it is the title alone. Fields that do not parse keep NONE, LIST and 0.
     */
    public static NetUsbListTitleInfo create(IscpParameter parameter, boolean hasFields) {
        NetUsbListTitleInfo info = new NetUsbListTitleInfo();
        String s = parameter.toString();
        if (!hasFields) {
            info._text = s;
            return info;
        }
        if (s.length() >= TEXT_START) {
            // A parameter shorter than the field block keeps an empty title, but its fields are
            // still tried below.
            info._text = s.substring(TEXT_START);
        }
        try {
            NetworkServiceId id = NetworkServiceId.toEnum(parameter.parseIntegerHexAt(0, 2));
            // An id that toEnum does not know comes back as null here and is kept as NONE.
            info._serviceId = id != null ? id : NetworkServiceId.NONE;
            // A single decimal digit at index 2, so '4' gives KEYBOARD. A digit with no matching
            // type keeps LIST.
            int ui = parameter.parseIntegerAt(2, 1);
            for (NetUsbList.UiType t : NetUsbList.UiType.values()) {
                if (t.id() == ui) {
                    info._ui = t;
                }
            }
            // Positions 8 and 12 skip the layer kind at 3 and the cursor at 4–7. Count "0014"
            // gives 20 and layer "03" gives 3. If the count fails to parse, the service and UI
            // already read are kept and the layer stays 0.
            info._count = parameter.parseIntegerHexAt(8, 4);
            info._layerIndex = parameter.parseIntegerHexAt(12, 2);
        } catch (CharConversionException e) {
            // a short or broken NLT keeps what parsed so far
        }
        return info;
    }

    /**
     * The NLT parameter as text, e.g. the last one kept for a keyboard's title.
     */
    public static NetUsbListTitleInfo parseText(String text) {
        return create(IscpParameter.create(text), true);
    }

    public NetworkServiceId serviceId() { return _serviceId; }
    public void setServiceId(NetworkServiceId serviceId) { _serviceId = serviceId; }
    public NetUsbList.UiType ui() { return _ui; }
    public void setUi(NetUsbList.UiType ui) { _ui = ui; }
    public int layerIndex() { return _layerIndex; }
    public void setLayerIndex(int layerIndex) { _layerIndex = layerIndex; }
    public int count() { return _count; }
    public void setCount(int count) { _count = count; }
    public String text() { return _text; }
}
