/*
 * Checks that a session counts as valid only once both a GUID and a phone are saved, that a later
 * saveSession replaces the earlier values, and that clearSession invalidates it and leaves the
 * customer name as an empty string.
 */
package com.example.dwd.utils

import com.example.dwd.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest : AppTest() {

    @Test
    fun validOnlyWithLoginFlagGuidAndPhone() {
        assertFalse(session.isSessionValid())
        session.saveSession("guid-1", "")
        assertFalse(session.isSessionValid())
        session.saveSession("", "9876555551")
        assertFalse(session.isSessionValid())

        session.saveSession("guid-1", "9876555551")
        session.saveCustomerName("Asha")
        assertTrue(session.isSessionValid())
        assertEquals("guid-1", session.getCustomerGuid())

        session.clearSession()
        assertFalse(session.isSessionValid())
        assertEquals("", session.getCustomerName())
    }
}
