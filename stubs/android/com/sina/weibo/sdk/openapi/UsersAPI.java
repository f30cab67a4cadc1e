// Stand-in for the Sina Weibo SDK's UsersAPI: LoginFragmentActivity only declares a field of this type.
package com.sina.weibo.sdk.openapi;

public class UsersAPI {
}
