/*
 * Exercises the customer vehicle screens against Backend.store under Robolectric. The list shows
 * seeded vehicles in insertion order, and deleting one through its confirmation dialog removes it
 * from the store and reloads the list. The add button opens the add screen. The add form stays
 * open on a server 400, then saves and finishes once the brand is filled.
 */
package com.example.dwd.ui.home

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.dwd.AppTest
import com.example.dwd.R
import com.example.dwd.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CustomerVehiclesTest : AppTest() {

    /**
     * RecyclerView binds view holders only during layout, so the list is measured and laid out at
     * an exact 1080x1920 first; a row that did not fit would give a null holder and fail on !!.
     * Returns "name | number" per row, and an empty list while there is no adapter.
     */
    private fun RecyclerView.rows(): List<String> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return (0 until (adapter?.itemCount ?: 0)).map { i ->
            val row = findViewHolderForAdapterPosition(i)!!.itemView
            row.findViewById<TextView>(R.id.tvCarName).text.toString() + " | " + row.findViewById<TextView>(R.id.tvCarNumber).text
        }
    }

    @Test
    fun listsDeletesAndOpensAdd() {
        val guid = signIn("9876511501")
        val store = Backend.store
        // Only the first vehicle's id is kept, for the store check after the delete.
        val city = store.addVehicle(guid, "Honda", "City", "KA01AB1234", "Sedan", "Petrol", "Manual")
        store.addVehicle(guid, "Maruti", "Swift", "KA02CD5678", "Hatchback", "CNG", "Manual")
        val screen = launch<CustomerVehiclesActivity>().get()
        val rv = screen.findViewById<RecyclerView>(R.id.rvCustomerVehicles)
        waitFor("vehicles") { rv.adapter != null }
        assertEquals(listOf("Honda City | KA01AB1234", "Maruti Swift | KA02CD5678"), rv.rows())

        // Deleting takes two steps: the row's delete button opens an AlertDialog, and its positive
        // button confirms the delete.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // rows() measures and lays out again on each poll, so it picks up the adapter's new
        // contents after the reload.
        waitFor("reload after delete") { rv.rows() == listOf("Maruti Swift | KA02CD5678") }
        assertFalse(store.vehicles.containsKey(city.id))

        screen.click(R.id.fabAddVehicle)
        assertEquals(AddCustomerVehicleActivity::class.java.name, nextStarted(screen)!!.component!!.className)
    }

    @Test
    fun addVehicleRejectedByServerStaysThenSaves() {
        val guid = signIn("9876511502")
        val screen = launch<AddCustomerVehicleActivity>().get()
        // etBrand stays empty for this first submit, which must come back as "Server Error: 400"
        // and leave the form open with nothing stored.
        screen.findViewById<EditText>(R.id.etModel).setText("Creta")
        screen.findViewById<EditText>(R.id.etRegNo).setText("KA03EF9012")
        // Index 1 of each of the three spinners is expected to map to SUV, Diesel and Automatic,
        // as the final assertion shows.
        screen.findViewById<Spinner>(R.id.spinnerBodyType).setSelection(1)
        screen.findViewById<Spinner>(R.id.spinnerFuel).setSelection(1)
        screen.findViewById<Spinner>(R.id.spinnerTransmission).setSelection(1)

        screen.click(R.id.btnSubmit)
        waitForToast("Server Error: 400")
        assertFalse(screen.isFinishing)
        assertTrue(Backend.store.vehicles(guid).isEmpty())

        screen.findViewById<EditText>(R.id.etBrand).setText("Hyundai")
        screen.click(R.id.btnSubmit)
        waitForToast("Vehicle Saved!")
        assertTrue(screen.isFinishing)
        val v = Backend.store.vehicles(guid).single()
        assertEquals(listOf("Hyundai", "Creta", "KA03EF9012", "SUV", "Diesel", "Automatic"),
            listOf(v.brand, v.modelName, v.registrationNumber, v.bodyType, v.fuelType, v.transmission))
    }
}
