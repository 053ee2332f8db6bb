/*
 * Feeds hand-built OkHttp responses straight into LoginCallback and GetMyVehiclesCallback, with no
 * network, and records the single result each reports. Login cases cover a full reply, missing
 * keys, a non-JSON body and a transport failure. Vehicle cases cover a parsed item, success false,
 * an error status and a malformed item.
 */
package com.example.dwd.network

import com.example.dwd.models.VehicleCustomer
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

/** How the reply handlers the APIs share turn a server reply into a result. */
@RunWith(RobolectricTestRunner::class)
class ReplyCallbacksTest {

    private val request = Request.Builder().url("http://127.0.0.1/").build()
    /**
     * The call is never executed; it only fills the callback's parameter.
     */
    private val call = OkHttpClient().newCall(request)

    /**
     * OkHttp's Response.Builder refuses to build without a request, protocol and message, so an
     * empty message is set.
     */
    private fun reply(code: Int, body: String) = Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
        .code(code).message("").body(body.toResponseBody()).build()

    private fun login(code: Int, body: String): Triple<Boolean, Boolean, String> {
        var result: Triple<Boolean, Boolean, String>? = null
        // The callbacks report synchronously inside onResponse, so result is already set on
        // return. The non-null assertion would throw if nothing were reported.
        LoginCallback { a, b, c -> result = Triple(a, b, c) }.onResponse(call, reply(code, body))
        return result!!
    }

    private fun vehicles(code: Int, body: String): Pair<Boolean, List<VehicleCustomer>?> {
        var result: Pair<Boolean, List<VehicleCustomer>?>? = null
        GetMyVehiclesCallback { ok, list -> result = ok to list }.onResponse(call, reply(code, body))
        return result!!
    }

    @Test
    fun loginReplies() {
        assertEquals(Triple(true, true, "g1"), login(200, """{"success":true,"skipOtp":true,"userId":"g1"}"""))
        // Missing skipOtp and userId read as false and "".
        assertEquals(Triple(true, false, ""), login(200, """{"success":true}"""))
        assertEquals(Triple(false, false, ""), login(200, "not json"))
        var failed: Triple<Boolean, Boolean, String>? = null
        LoginCallback { a, b, c -> failed = Triple(a, b, c) }.onFailure(call, IOException("down"))
        assertEquals(Triple(false, false, ""), failed)
    }

    @Test
    fun vehicleListReplies() {
        val (ok, list) = vehicles(200, """{"success":true,"data":[{"id":7,"brand":"Maruti","modelName":"Swift","registrationNumber":"KA01"}]}""")
        assertEquals(true, ok)
        assertEquals(listOf(7 to "Maruti Swift"), list!!.map { it.id to "${it.brand} ${it.modelName}" })
        // A 200 reply with success false still reports success, with an empty list.
        assertEquals(true to emptyList<VehicleCustomer>(), vehicles(200, """{"success":false}"""))
        assertEquals(false to null, vehicles(500, """{"success":true,"data":[]}"""))
        // A single non-object element in data fails the whole reply.
        assertEquals(false to null, vehicles(200, """{"success":true,"data":[1]}"""))
    }
}
