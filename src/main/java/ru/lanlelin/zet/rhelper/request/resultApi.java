/*
 * Retrofit GET to /andr_app/{scriptName} sending login and password as query parameters l and p,
 * answered with a ResultModel.
 */
package ru.lanlelin.zet.rhelper.request;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface resultApi {
    @GET("/andr_app/{scriptName}")
    Call<ResultModel> getData(@Path("scriptName") String script, @Query("l") String login, @Query("p") String password);
}
