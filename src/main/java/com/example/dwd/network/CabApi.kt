/*
 * Declares a suspending fare-estimate call whose Response return leaves HTTP error statuses for
 * the caller to check instead of throwing.
 */
package com.example.dwd.network

import com.example.dwd.models.EstimateRequest
import com.example.dwd.models.EstimateResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface CabApi {

    @POST("api/Estimates/get-fare")
    suspend fun getFareEstimates(@Body request: EstimateRequest): Response<List<EstimateResponse>>
}
