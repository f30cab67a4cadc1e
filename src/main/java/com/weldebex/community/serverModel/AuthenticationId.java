package com.weldebex.community.serverModel;

/**
 * Element type of a list My_Renzheng_Activity declares but never fills; it carries no data.
 */
public class AuthenticationId {
}
