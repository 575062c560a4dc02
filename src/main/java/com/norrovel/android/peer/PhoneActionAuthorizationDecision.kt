/*
 * Outcomes that PhoneActionAuthorization.decide returns for a requested phone action.
 */
package com.norrovel.android.peer

enum class PhoneActionAuthorizationDecision { REQUIRE_APPROVAL, ALLOW, DENY }
