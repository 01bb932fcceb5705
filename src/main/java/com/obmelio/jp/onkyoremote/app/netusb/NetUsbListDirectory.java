/*
 * Directory of list entries that adds only a static create factory over the inherited constructor.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

public class NetUsbListDirectory extends NetUsbDirectory{
	protected NetUsbListDirectory(String title, int level, NetUsbList.UiType uiType, int count){
		super(title, level, uiType, count);
	}
	public static NetUsbListDirectory create(String title, int level, NetUsbList.UiType uiType, int count ){
		return new NetUsbListDirectory(title, level, uiType, count);		
	}
}
