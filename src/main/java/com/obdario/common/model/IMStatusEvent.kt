package com.obdario.common.model

/**
 * Posted on EventBus when the IM or network state changes (200 logged in, 512 login failed).
 */
class IMStatusEvent(val status: Int, val message: String)
