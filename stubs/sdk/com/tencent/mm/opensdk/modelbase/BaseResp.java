// Stand-in for the WeChat open SDK: WeChat is never installed, so nothing is ever sent.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    public int errCode;
    public String errStr;
    public String openId;

    public abstract int getType();
}
