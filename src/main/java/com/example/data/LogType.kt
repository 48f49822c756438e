/*
 * Categories of log record: client, network and API error.
 */
package com.example.data

enum class LogType {
    CLIENT, NETWORK, API_ERROR
}
