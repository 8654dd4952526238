/*
 * Three states, named idle, recording and transcribing.
 */
package com.brilevio.simplephone.ui

enum class MicState {
    IDLE,
    RECORDING,
    TRANSCRIBING
}
