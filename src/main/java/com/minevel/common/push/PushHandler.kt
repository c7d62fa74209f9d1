package com.minevel.common.push

import android.content.Context
import java.util.Collections

internal interface PushHandler {

    enum class PushService {
        Firebase,
    }

    companion object {
        // Global handlers.
        val pushHandlers: MutableMap<PushService, PushHandler> = Collections.synchronizedMap(mutableMapOf())

        /**
         * EXTRA_PUSH_SERVICE and EXTRA_TOKEN are keys that go with this action.
         */
        const val ACTION_DEVICE_TOKEN_UPDATED = "com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED"
        const val EXTRA_PUSH_SERVICE = "push_service"
        const val EXTRA_TOKEN = "token"

        // Remote message.
        const val ACTION_RECEIVE_MESSAGE = "com.minevel.common.push.PushHandler_RECEIVE_MESSAGE"
        const val EXTRA_MESSAGE_DATA = "message_data"
    }

    // Initialize context only. Should lightweight enough to call inside a application context.
    fun initialize(context: Context)

    // Get the push token.
    fun getToken(params: Map<String, String>): String?

    // Translate object into a dictionary.
    fun translateMessage(message: Any): Map<String, String>?

    // Process the remote message.
    fun handleRemoteMessage(message: Any): Boolean
}
