/*
 * Holds one block of at most ten menu rows and a cursor position, both filled from NLS parameters
 * passed in by the list. A parameter whose first character is C sets the cursor and then, by its
 * third character, notifies the delegate or clears the rows; U or A sets the text and icon of one
 * row.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameter;

import java.io.CharConversionException;
import java.util.ArrayList;

public final class NetUsbMenuDirectory extends NetUsbDirectory {
    private int _cursorPos;

    protected NetUsbMenuDirectory(String title, int layerIndex, NetUsbList.UiType ui, int count ) {
        // The row count is capped at one block, so 25 becomes 10 while 7 stays 7.
        super(title, layerIndex, ui, count >= 10 ? 10 : count);
        _cursorPos = 0;
    }
    public static NetUsbMenuDirectory create(String title, int layerIndex, NetUsbList.UiType ui, int count) {
        return new NetUsbMenuDirectory(title, layerIndex, ui, count);
    }

    public boolean parseNetUsbListItem(IscpParameter parameter) {
        String param = parameter.toString();

        // Parameters shorter than three characters, with an unreadable digit or an unknown first
        // character, return false and change nothing.
        if (param.length() >= 3) {
            switch (param.charAt(0)) {
            case 'C': // cursor pos
                try {
                    // The cursor is stored before the third character is checked, so a C line with
                    // another third character still moves it but returns false.
                    _cursorPos = parameter.parseIntegerAt(1, 1);
                } catch (CharConversionException e) { return false; }
                switch (param.charAt(2)) {
                case 'C':// list cursor information
                    if (_delegate != null) { _delegate.netUsbDirectoryCursorPositionChanged(this); }
                    return true;
                case 'P': // list device page
                    clearAllItems();
                    return true;
                }
                break;

            case 'U':
            case 'A':
                {
                    ArrayList<NetUsbContent> contents = new ArrayList<NetUsbContent>();
                    int pos;
                    
                    try {
                        pos = parameter.parseIntegerAt(1, 1); // 0-9
                    } catch(CharConversionException e) {
                        return false;
                    }

                    // For example "A4" followed by an icon character and "Song" sets row 4 to
                    // "Song"; any text after the third character becomes the row text.
                    if (pos < 0 || pos > 9) return false;

                    NetUsbContent.IconId icon_id = NetUsbContent.IconId.charToEnum(param.charAt(2)); 
                    contents.add( NetUsbContent.create(param.substring(3), icon_id.id()) );

                    // A one-item list placed at pos replaces just that row of the block.
                    setBlockContents(contents, pos);

                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean queryCompleted() {
        return true;
    }

    // properties
    public int cursorPosition() { return _cursorPos; }
}
