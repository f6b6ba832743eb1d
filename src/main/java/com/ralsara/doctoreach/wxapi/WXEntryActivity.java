/*
 * Empty subclass; WeChat callback handling comes entirely from WXCallbackActivity.
 */
package com.ralsara.doctoreach.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
