/*
 * Retrofit endpoint: a GET with query v=fe returns the holiday list.
 */
package de.mitano.defiapp.model.feiertage;

import java.util.List;

import retrofit.http.GET;

public interface FeiertageService {

	@GET("/?v=fe")
	public	List<Feiertag>	getFeiertage();
}
