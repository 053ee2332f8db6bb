/*
 * Checks the profile-completion step: a customer signed in with a real name is sent straight home,
 * while one signed in without a name must first enter a valid name, which is then saved both to
 * the backend profile and to the session before home opens.
 */
package com.example.dwd.ui.profile

import com.example.dwd.AppTest
import com.example.dwd.R
import com.example.dwd.backend.Backend
import com.example.dwd.ui.home.CustomerHomeActivity
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompleteProfileActivityTest : AppTest() {

    @Test
    fun aRealNameSkipsStraightHome() {
        signIn("9876522221", "Asha Rao")
        val activity = launch<CompleteProfileActivity>().get()
        assertEquals(CustomerHomeActivity::class.java.name, waitForStart(activity).component!!.className)
        assertEquals("Asha Rao", session.getCustomerName())
    }

    @Test
    fun placeholderNameAsksForOneOfThreeCharsOrMore() {
        val guid = signIn("9876522222")
        val activity = launch<CompleteProfileActivity>().get()
        val etName = activity.findViewById<TextInputEditText>(R.id.etName)

        // " Al " is four characters untrimmed but two trimmed, so its rejection expects the input
        // to be trimmed before the three-character minimum is applied.
        etName.setText(" Al ")
        activity.click(R.id.btnContinue)
        assertEquals("Please enter valid name", etName.error)

        etName.setText("Vikram")
        activity.click(R.id.btnContinue)
        assertEquals(CustomerHomeActivity::class.java.name, waitForStart(activity).component!!.className)
        assertEquals("Vikram", Backend.store.profile(guid).fullName)
        assertEquals("Vikram", session.getCustomerName())
    }
}
