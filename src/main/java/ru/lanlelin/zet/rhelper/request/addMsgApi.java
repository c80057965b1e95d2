/*
 * Retrofit GET to /andr_app/{scriptName} sending a user identifier, coordinates and message text
 * as query parameters; the reply maps to ResultModel.
 */
package ru.lanlelin.zet.rhelper.request;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface addMsgApi {
    @GET("/andr_app/{scriptName}")
    Call<ResultModel> getData(@Path("scriptName") String script, @Query("user_id") String user_hash, @Query("coord") String coord, @Query("text") String text);
}
