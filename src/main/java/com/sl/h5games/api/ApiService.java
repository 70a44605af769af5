/*
 * Declares the app server calls that Retrofit turns into HTTP requests, form-posted init or a raw
 * download from an absolute URL.
 */
package com.sl.h5games.api;

import com.sl.h5games.model.AppInit;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/** The app server's API, relative to RetrofitManager.baseUrl. */
public interface ApiService {
    @FormUrlEncoded
    @POST("app/system/appinit.do")
    Call<Result<AppInit>> appInit(@FieldMap Map<String, Object> fields);

    @Streaming
    @GET
    Call<ResponseBody> downloadImg(@Url String url);
}
