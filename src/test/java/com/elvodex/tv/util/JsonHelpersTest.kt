package com.elvodex.tv.util

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JsonHelpersTest {
    @Test
    fun channelUpdatePayloadIsReadAsTheRealtimeHandlersReadIt() {
        val payload = JsonParser.parseJsonObject(
            """{"action":"update","channel_id":"101","channel_data":{"id":"101","name":"News One HD",
               "tv_archive":"true","num":7,"category":{"id":"1"}}}"""
        )
        val data = payload.getJsonObject("channel_data")
        assertEquals("101", payload.getString("channel_id"))
        assertEquals("News One HD", data.getString("name"))
        assertEquals("1", data.getJsonObject("category").getString("id"))
        assertEquals(1, data.getBooleanOrInt("tv_archive"))
        // Numbers are not strings, and missing keys or objects give null.
        assertNull(data.getString("num"))
        assertNull(data.getJsonObject("missing").getString("id"))
    }

    @Test
    fun archiveFlagsAndIdListsAcceptTheirMixedForms() {
        val payload = JsonParser.parseJsonObject(
            """{"a":true,"b":0,"c":"1","d":"FALSE","e":"yes","ids":["3","1",2,null,"2"]}"""
        )
        assertEquals(listOf(1, 0, 1, 0, null), listOf("a", "b", "c", "d", "e").map { payload.getBooleanOrInt(it) })
        assertEquals(listOf("3", "1", "2"), payload.getStringArray("ids"))
        assertNull(JsonParser.parseJsonObject("{not json"))
    }
}
