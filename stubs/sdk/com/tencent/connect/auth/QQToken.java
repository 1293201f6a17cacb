// Stand-in for the QQ sign-in SDK: no session is ever valid and every login is cancelled.
package com.tencent.connect.auth;

public class QQToken {
}
