// Stand-in for the WeChat open SDK: WeChat is never installed, so nothing is ever sent.
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXOpenBusinessView {

    public static class Resp extends BaseResp {
        public String extMsg;
        public String businessType;

        @Override
        public int getType() {
            return 26;
        }
    }
}
