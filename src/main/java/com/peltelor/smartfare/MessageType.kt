/*
 * Four message severities: success, error, warning and info.
 */
package com.peltelor.smartfare

enum class MessageType {
    SUCCESS,
    ERROR,
    WARNING,
    INFO
}
