// Stand-in for the QQ sign-in SDK: no session is ever valid and every login is cancelled.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class UnionInfo {

    public UnionInfo(Context context, QQToken token) {
    }

    // Nobody is signed in, so there is no union id: the request is cancelled.
    public void getUnionId(IUiListener listener) {
        listener.onCancel();
    }
}
