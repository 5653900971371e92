// Stand-in for Hyphenate's chat SDK (EaseUI constants): in-process chat service, not the real SDK.
// The app reads none of these keys through Constant, so it declares none.
package com.hyphenate.easeui;

public class EaseConstant {
}
