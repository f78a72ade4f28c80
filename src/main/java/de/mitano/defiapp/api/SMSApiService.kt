/*
 * Declares the same defibrillator-list fetch as DefibrillatorService against a separate endpoint,
 * once as an RxJava Observable and once as a blocking call that returns the parsed list.
 */
package de.mitano.defiapp.api

import de.mitano.defiapp.model.defibrillator.DefibrillatorList
import retrofit.http.GET
import rx.Observable

public interface SMSApiService {

    @GET(value = "")
    fun getAllDefibrillatoren(): Observable<DefibrillatorList>

    @GET(value = "")
    fun getAllDefibrillatorenSync(): DefibrillatorList


    companion object {
        val ENDPOINT: String = "https://smsapi.example/api"
        @Suppress("CAST_NEVER_SUCCEEDS")
        val SERVICE: SMSApiService by lazy { ServiceHolder.SMSAPISERVICE.getService() as SMSApiService }
    }
}
