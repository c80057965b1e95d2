/*
 * When the application is created, it builds a Retrofit client that uses Gson for replies and
 * keeps it in a static field. The getters below turn that client into the request interfaces the
 * screens use. The script constants are passed by those screens as the first argument of each
 * getData call. onCreate must run before any getter, because until then the field is null and
 * create would throw a NullPointerException.
 */
package ru.lanlelin.zet.rhelper;

import android.app.Application;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.lanlelin.zet.rhelper.request.addMarkApi;
import ru.lanlelin.zet.rhelper.request.addMsgApi;
import ru.lanlelin.zet.rhelper.request.addUserApi;
import ru.lanlelin.zet.rhelper.request.getMarksApi;
import ru.lanlelin.zet.rhelper.request.getMessageApi;
import ru.lanlelin.zet.rhelper.request.resultApi;
import ru.lanlelin.zet.rhelper.request.sponsorLinkApi;

/**
 * Holds the one Retrofit client of the app's web service, whose address is the service_url
 * setting, and names the service's scripts that the screens call.
 */
public class App extends Application {
    public static final String LOGIN_SCRIPT = "login.php";
    public static final String REGISTER_SCRIPT = "addUser.php";
    public static final String MESSAGES_SCRIPT = "getMessages.php";
    public static final String SEND_MESSAGE_SCRIPT = "addMessage.php";
    public static final String SPONSOR_LINK_SCRIPT = "sponsorLink.php";

    /**
     * Static, so screens and tests reach it through the class without an App instance; it is set
     * only in onCreate.
     */
    private static Retrofit retrofit;

    @Override
    public void onCreate() {
        super.onCreate();
        // Retrofit rejects a base URL that does not end in a slash, so service_url must end with
        // one.
        retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.service_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Each getter calls create again, so every call returns a new proxy over the same shared
     * client.
     */
    public static getMarksApi getMarksApi() {
        return retrofit.create(getMarksApi.class);
    }

    public static addMarkApi getAddMarkApi() {
        return retrofit.create(addMarkApi.class);
    }

    public static resultApi getResultApi() {
        return retrofit.create(resultApi.class);
    }

    public static addUserApi getAddUserApi() {
        return retrofit.create(addUserApi.class);
    }

    public static getMessageApi getMessageApi() {
        return retrofit.create(getMessageApi.class);
    }

    public static addMsgApi getAddMsgApi() {
        return retrofit.create(addMsgApi.class);
    }

    public static sponsorLinkApi getSponsorLinkApi() {
        return retrofit.create(sponsorLinkApi.class);
    }
}
