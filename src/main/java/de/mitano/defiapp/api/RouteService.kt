/*
 * Declares calls to a maps web API for distance matrices and directions between places, with
 * RxJava and blocking forms of the distance query. Path and query values come from the nested
 * enums. When a Kotlin caller omits them, the default arguments pick XML answers, metric units,
 * driving mode and sensor true. ServiceHolder's adapter parses replies with an XML converter,
 * which matches the ANSWERTYPE default.
 */
package de.mitano.defiapp.api

import de.mitano.defiapp.model.route.DirectionsResponse
import de.mitano.defiapp.model.route.DistanceMatrixResponse
import retrofit.http.GET
import retrofit.http.Path
import retrofit.http.Query
import rx.Observable

public interface RouteService {


    /**
     * The request runs when the Observable is subscribed to. Origins and destinations are passed
     * through unchanged.
     */
    @GET(value = "/maps/api/distancematrix/{type}")
    fun getDistanceFromTo(@Path(value = "type") answertype: ANSWERTYPE = ANSWERTYPE.XML,
                          @Query(value = "origins") origins: String,
                          @Query(value = "destinations") destinations: String,
                          @Query(value = "sensor") sensor: Boolean = true,
                          @Query(value = "units") units: UNITTYPE = UNITTYPE.METRIC,
                          @Query(value = "mode") mode: ROUTETYPE = ROUTETYPE.DRIVING): Observable<DistanceMatrixResponse>


    /**
     * Sends the same request as getDistanceFromTo, but on the calling thread. It returns the
     * parsed response directly and throws on failure instead of signalling the error through an
     * Observable.
     */
    @GET(value = "/maps/api/distancematrix/{type}")
    fun getDistanceFromToSync(@Path(value = "type") answertype: ANSWERTYPE = ANSWERTYPE.XML,
                              @Query(value = "origins") origins: String,
                              @Query(value = "destinations") destinations: String,
                              @Query(value = "sensor") sensor: Boolean = true,
                              @Query(value = "units") units: UNITTYPE = UNITTYPE.METRIC,
                              @Query(value = "mode") mode: ROUTETYPE = ROUTETYPE.DRIVING): DistanceMatrixResponse


    /**
     * Uses the singular origin and destination query names, unlike the distance-matrix calls, and
     * has only an Observable form.
     */
    @GET(value = "/maps/api/directions/{type}")
    fun getRouteFromTo(@Path(value = "type") answertype: ANSWERTYPE = ANSWERTYPE.XML,
                       @Query(value = "origin") origin: String,
                       @Query(value = "destination") destination: String,
                       @Query(value = "sensor") sensor: Boolean = true,
                       @Query(value = "units") units: UNITTYPE = UNITTYPE.METRIC,
                       @Query(value = "mode") mode: ROUTETYPE = ROUTETYPE.DRIVING): Observable<DirectionsResponse>


    companion object {
        val ENDPOINT: String = "https://maps.googleapis.com/"
        @Suppress("CAST_NEVER_SUCCEEDS")
        val SERVICE: RouteService by lazy { ServiceHolder.ROUTESERVICE.getService() as RouteService }
    }

    /**
     * toString returns value, so Retrofit writes the lowercase token into the path or query
     * instead of the constant name; ROUTETYPE and UNITTYPE work the same way.
     */
    enum class ANSWERTYPE(val value : String) {
        XML("xml"),
        JSON("json");

        override fun toString() : String {
            return value
        }
    }

    enum class ROUTETYPE(val value : String) {
        DRIVING("driving"),
        WALKING("walking"),
        BYCYCLING("bicycling"),
        TRANSIT("transit");

        override fun toString() : String {
            return value
        }
    }

    enum class UNITTYPE(val value : String) {
        METRIC("metric"),
        IMPERIAL("imperial");

        override fun toString() : String {
            return value
        }
    }
}
