/*
 * Lifecycle states a renderer reports to the player through onStateChanged.
 */
package com.dorsara.libsldp;

enum RENDER_STATE {
    INITIALIZED,
    STARTED,
    FAILED
}
