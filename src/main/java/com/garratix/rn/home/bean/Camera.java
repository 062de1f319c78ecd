package com.garratix.rn.home.bean;

/**
 * One entry of the capabilities' "camera" list. No caller reads its fields, so none are declared;
 * Gson skips the object's keys.
 */
class Camera {
}
