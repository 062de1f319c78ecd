package com.garratix.rn.home.bean;

/**
 * One entry of a notification message's "shares". No caller reads its fields, so none are
 * declared; Gson skips the object's keys.
 */
class MsgShare {
}
