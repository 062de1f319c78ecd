package com.garratix.rn.home.bean;

/**
 * A device's "dormantPlan". No caller reads its fields, so none are declared; Gson skips the
 * object's keys.
 */
class DormantPlan {
}
