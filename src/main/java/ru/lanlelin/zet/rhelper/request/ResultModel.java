package ru.lanlelin.zet.rhelper.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The reply of the add, update, sign-in, register and send scripts: result is "ok" on success. */
public class ResultModel {
    @SerializedName("result")
    @Expose
    private String result;

    public String getResult() {
        return result;
    }
}
