/*
 * Retrofit GET to /andr_app/{scriptName} sending a mark's type, time, coordinates and comment as
 * query parameters, answered with a ResultModel.
 */
package ru.lanlelin.zet.rhelper.request;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface addMarkApi {
    @GET("/andr_app/{scriptName}")
    Call<ResultModel> getData(@Path("scriptName") String script, @Query("type") String type, @Query("time") String time, @Query("coord") String coord, @Query("com") String comment);
}
