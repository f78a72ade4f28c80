/*
 * Declares the defibrillator-list request in two forms: an RxJava Observable that sends no
 * position, and a blocking call that sends lat and lon as query strings.
 */
package de.mitano.defiapp.api

import de.mitano.defiapp.model.defibrillator.DefibrillatorList
import retrofit.http.GET
import retrofit.http.Query
import rx.Observable

public interface DefibrillatorService {

    @GET(value = "/?v=4")
    fun getAllDefibrillatoren(): Observable<DefibrillatorList>

    @GET(value = "/?v=4")
    fun getAllDefibrillatorenSync(@Query(value = "lat") lat:String, @Query(value = "lon") lon:String): DefibrillatorList


    companion object {
        val ENDPOINT: String = "https://defiapp.example/api/"
        /**
         * Built on first access through ServiceHolder, then reused.
         */
        @Suppress("CAST_NEVER_SUCCEEDS")
        val SERVICE: DefibrillatorService by lazy { ServiceHolder.DEFIBRILLATORSERVICE.getService() as DefibrillatorService }
    }
}
