// Stand-in for the Tencent Open SDK's Tencent class: LoginFragmentActivity only declares a field of
// this type (its QQ sign-in goes through Web_Activity_For_QQ_Login), so it has no members.
package com.tencent.tauth;

public class Tencent {
}
