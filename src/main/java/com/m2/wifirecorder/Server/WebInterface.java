package com.m2.wifirecorder.Server;

import com.m2.wifirecorder.Entity.EnResponse;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The web service's sign-in through its HTTP POST binding (.asmx/Method).
 */
public interface WebInterface {
    @FormUrlEncoded
    @POST("AuthenticateMobilePhoneUser")
    Call<ArrayList<EnResponse>> LoginUser(@Field("loginId") String loginId, @Field("password") String password);
}
