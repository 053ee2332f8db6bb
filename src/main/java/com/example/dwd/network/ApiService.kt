/*
 * Declares Retrofit endpoints for cancelling a booking and listing bookings;
 * RetrofitClient.instance builds them with Gson, and each Call does nothing until executed or
 * enqueued.
 */
package com.example.dwd.network

import com.example.dwd.models.CancelBookingDto
import com.example.dwd.models.MyBookingsResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @POST("api/Bookings/customer-cancel-booking")
    fun customerCancelBooking(@Body dto: CancelBookingDto): Call<ResponseBody>

    /**
     * A null driverGuid is left out of the query string, so the list can be filtered by customer
     * alone.
     */
    @GET("api/Bookings/my-bookings")
    fun getMyBookings(
        @Query("customerGuid") customerGuid: String,
        @Query("driverGuid") driverGuid: String? = null
    ): Call<MyBookingsResponse>

}
