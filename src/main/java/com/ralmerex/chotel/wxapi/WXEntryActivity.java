/*
 * Reuses the share library's WeChat callback activity at the package path and name WeChat's SDK
 * expects.
 */
package com.ralmerex.chotel.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
