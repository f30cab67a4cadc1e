// Stand-in for the Tencent Open SDK's UiError: only the type is used.
package com.tencent.tauth;

/**
 * Empty here; the Tencent SDK's UiError carries errorCode, errorMessage and errorDetail.
 */
public class UiError {
}
