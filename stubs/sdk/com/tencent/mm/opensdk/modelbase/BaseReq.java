// Stand-in for the WeChat open SDK: WeChat is never installed, so nothing is ever sent.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
