package com.garratix.rn.httpapi;

/**
 * api接口
 */

public interface ApiService {

}
