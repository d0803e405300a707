/*
 * Holds the action strings the app passes around as fixed identifiers, grouped by area: web reload
 * and push SDK setup, navigation, address and hotel picking, order lists by state, user info,
 * goods, cart and assets, picture selection, customer service, notices, badge counts and chat.
 * Each value is a plain string constant, so a sender and a receiver match only when both use
 * exactly the same text.
 */
package com.ralmerex.chotel.util;

/**
 * 静态全局变量、动作
 * 
 */
public class ActionNames {
	public static final String ACTION_WEB_RELOAD = "czy.ACTION_WEB_RELOAD";//webview 重新加载数据
	public static final String ACTION_SET_JIGUANG_SDK = "czy.ACTION_SET_JIGUANG_SDK";
	
	public static final String ACTION_SET = "czy.ACTION_SET";
	public static final String ACTION_HOME = "czy.ACTION_HOME";
	public static final String ACTION_BACK_HOME = "czy.ACTION_BACK_HOME";
	/**
	 * The value ends in CATERY rather than CATEGORY, and anything matching on the string must use
	 * this spelling as written.
	 */
	public static final String ACTION_BACK_CATEGORY = "czy.ACTION_BACK_CATERY";
	public static final String ACTION_EMPLOYEE = "czy.ACTION_EMPLOYEE";
	public static final String ACTION_DISPLAY_PIC = "czy.ACTION_DISPLAY_PIC";
	public static final String ACTION_DISPLAY_DETAIL = "czy.ACTION_DISPLAY_DETAIL";

	public static final String ACTION_ADDRESS = "czy.ACTION_ADDRESS";
	public static final String ACTION_HOTEL_PICK = "czy.ACTION_HOTEL_PICK";
	public static final String ACTION_HOTEL_MULTIPLE_PICK = "czy.ACTION_HOTEL_MULTIPLE_PICK";
	
	public static final String ACTION_ORDER_ALL = "czy.ACTION_ORDER_ALL";
	public static final String ACTION_ORDER_FINISH = "czy.ACTION_ORDER_FINISH";
	public static final String ACTION_DELIVER_WAIT = "czy.ACTION_DELIVER_WAIT";
	public static final String ACTION_PAYMENT_WAIT = "czy.ACTION_PAYMENT_WAIT";
	public static final String ACTION_RECEIVED_WAIT = "czy.ACTION_RECEIVED_WAIT";
	public static final String ACTION_ORDER_SEARCH = "czy.ACTION_ORDER_SEARCH";
	public static final String ACTION_ORDER_CUSTOM = "czy.ACTION_ORDER_CUSTOM";
	/**
	 * Unlike its neighbours, this value uses mixed case after the prefix, and string matching is
	 * case-sensitive.
	 */
	public static final String ACTION_INVITE_CODE = "czy.ACTION_InviteCode";
	public static final String ACTION_ORDER_EDIT = "czy.ACTION_ORDER_EDIT";
	/**
	 * This value and ACTION_CART use the chotel. prefix while the rest use czy., so a filter on
	 * one prefix will not catch both.
	 */
	public static final String ACTION_MEMBER = "chotel.ACTION_MEMBER";
	
	public static final String ACTION_USER_INFO = "czy.ACTION_USER_INFO";
	
	public static final String ACTION_GOODS_INFO = "czy.ACTION_GOODS_INFO";
	public static final String ACTION_GOODS_EDIT = "czy.ACTION_GOODS_EDIT";
	public static final String ACTION_GOODS_AFF = "czy.ACTION_GOODS_AFF";
	public static final String ACTION_GOODS_SEARCH = "czy.ACTION_GOODS_SEARCH";
	public static final String ACTION_CART = "chotel.ACTION_CART"; 
	public static final String ACTION_ASSETS = "czy.ACTION_ASSETS";
	
	public static final String ACTION_SELECT_PIC = "czy.ACTION_SELECT_PIC";
	
	public static final String ACTION_KEFU = "czy.ACTION_KEFU";
	
	public static final String ACTION_TONGZHI = "czy.ACTION_TONGZHI";
	
	/**
	 * Goods, order and message counts are separate strings, so each count can be signalled on its
	 * own.
	 */
	public static final String ACTION_GOODS_COUNT = "czy.ACTION_GOODS_COUNT";
	public static final String ACTION_ORDER_COUNT = "czy.ACTION_ORDER_COUNT";
	
	public static final String ACTION_MSG_COUNT = "czy.ACTION_MSG_COUNT";
	
	public static final String ACTION_CHAT = "czy.ACTION_CHAT";
}
