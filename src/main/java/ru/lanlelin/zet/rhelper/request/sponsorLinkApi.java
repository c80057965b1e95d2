/*
 * Retrofit GET to /andr_app/{scriptName} with no parameters, whose JSON reply is read into a
 * LinkModel.
 */
package ru.lanlelin.zet.rhelper.request;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface sponsorLinkApi {
    @GET("/andr_app/{scriptName}")
    Call<LinkModel> getData(@Path("scriptName") String script);
}
