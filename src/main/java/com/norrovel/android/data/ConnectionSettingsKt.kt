/*
 * Holds the upper limit on a profile alias's length.
 */
package com.norrovel.android.data

const val MAX_PROFILE_ALIAS_LENGTH = 64
