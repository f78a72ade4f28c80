/*
 * Builds one Retrofit adapter per API interface on first use and keeps it for the process, each
 * with its interface's ENDPOINT and an XML converter. The interfaces' SERVICE properties call
 * getService on their constant and cast the result, so each constant must return the type its
 * interface expects.
 */
package de.mitano.defiapp.api

import com.mobprofs.retrofit.converters.SimpleXmlConverter
import retrofit.RestAdapter

public enum class ServiceHolder {
    ROUTESERVICE {
        val routeService: RouteService by lazy {
            RestAdapter.Builder()
                       .setEndpoint(RouteService.ENDPOINT)
                       .setConverter(SimpleXmlConverter())
                       .build().create(RouteService::class.java)
        }
        override fun getService(): RouteService {
            return routeService
        }
    },

    DEFIBRILLATORSERVICE {
        val defiService: DefibrillatorService by lazy {
            RestAdapter.Builder()
                .setEndpoint(DefibrillatorService.ENDPOINT)
                .setConverter(SimpleXmlConverter())
                .build().create(DefibrillatorService::class.java)
        }
        override fun getService(): DefibrillatorService {
            return defiService
        }
    },

    SMSAPISERVICE {
        val smsApiService: SMSApiService by lazy {
            RestAdapter.Builder()
                .setEndpoint(SMSApiService.ENDPOINT)
                .setConverter(SimpleXmlConverter())
                .build().create(SMSApiService::class.java)
        }
        override fun getService(): SMSApiService {
            return smsApiService
        }
    };

    /**
     * Returns Any so each constant can override it with its own interface type; callers going
     * through the enum type must cast.
     */
    abstract fun getService(): Any
}
