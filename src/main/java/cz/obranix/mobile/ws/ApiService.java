package cz.obranix.mobile.ws;

import cz.obranix.mobile.model.AccessToken;
import cz.obranix.mobile.model.LoginInfo;
import cz.obranix.mobile.model.ServerInfo;
import cz.obranix.mobile.ws.requests.AccessTokenRequest;
import cz.obranix.mobile.ws.requests.LoginRequest;
import cz.obranix.mobile.ws.requests.PrinterUnlockRequest;
import cz.obranix.mobile.ws.requests.ScanRequest;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The print server's REST calls; lang is the two-letter language of the device.
 */
public interface ApiService {

    @GET("api/v3/info")
    Call<ServerInfo> getServerInfo(@Query("lang") String lang);

    @POST("api/v3/login")
    Call<LoginInfo> login(@Body LoginRequest request, @Query("lang") String lang);

    @POST("api/v3/token")
    Call<AccessToken> requestAccessToken(@Body AccessTokenRequest request, @Query("lang") String lang);

    @POST("api/v3/validate")
    Call<ResponseBody> validateUser(@Body LoginRequest request, @Query("lang") String lang);

    @Multipart
    @POST("api/v3/logout")
    Call<Response<Void>> logout(@Part MultipartBody.Part file, @Query("lang") String lang);

    @POST("api/v3/unlock")
    Call<PrinterUnlockResponse> unlockPrinter(@Body PrinterUnlockRequest request, @Query("lang") String lang);

    @Multipart
    @POST("api/v3/print")
    Call<ResponseBody> printFile(@Part MultipartBody.Part file, @Part("metadata") RequestBody metadata, @Query("lang") String lang);

    @Multipart
    @POST("api/v3/print")
    Observable<Response<Void>> printFileReactive(@Part MultipartBody.Part file, @Part("metadata") RequestBody metadata, @Query("lang") String lang);

    @GET("api/v3/printers/{printer}/scans/{scan}")
    Call<ScanRequest> getScan(@Path("printer") String printerId, @Path("scan") String scanId);

    @GET("api/v3/scans/sample")
    Call<ResponseBody> getSamplePdf();

}
