package com.tencent.qgame.apn;

/**
 * Network constants shared by the apn classes.
 */
public interface NetworkConstant {
}
