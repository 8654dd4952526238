package com.brilevio.simplephone.ui

import com.brilevio.simplephone.domain.DialTab

/**
 * The dialer's tabs are DialTab's: KEYPAD, RECENTS, CONTACTS, then FAVORITES.
 */
typealias PhoneTab = DialTab
