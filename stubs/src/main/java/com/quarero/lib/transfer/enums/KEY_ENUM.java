/*
 * STAND-IN: replaces the maker's phone-transfer library (com.quarero.lib.transfer), which is not
 * served. The keys of the messages exchanged with the phone; a key may carry a suffix after '_'
 * (CAR_LOG_<path>, MOBILE_TO_VT_ADFILE_<file name>).
 */
package com.quarero.lib.transfer.enums;

public enum KEY_ENUM {
    CAR_AD, CAR_LOG, CAR_SIGN, MOBILE_TO_VT_ADMSG, MOBILE_TO_VT_ADFILE
}
