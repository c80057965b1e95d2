/*
 * Retrofit GET returning CoordModel marks for two "lat,lng" corner strings and a comma-separated
 * type filter, as NotifService builds them.
 */
package ru.lanlelin.zet.rhelper.request;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface getMarksApi {
    @GET("/andr_app/{scriptName}")
    Call<List<CoordModel>> getData(@Path("scriptName") String script, @Query("lup") String upLeftCoord, @Query("ldown") String downRightCoord, @Query("type") String markType);
}
