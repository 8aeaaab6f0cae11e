/*
 * Wraps the confession service's REST endpoints in static methods that the rest of the app calls.
 * Two Retrofit interfaces describe the user endpoints (cookie and karma) and the confession
 * endpoints (feed, single confession, posting, voting, reporting and comments). The nested
 * response classes give Gson the JSON shapes to decode into. Each static method builds a fresh
 * Retrofit instance, creates the matching service and enqueues the call, so the network work runs
 * off the calling thread. Most methods hand the result to the caller's Callback, but getKarma and
 * report handle the response themselves and only pass it on or log it.
 */
package com.dalvonix.codingconfessional;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class Api {

    /**
     * Every path starts with a slash, so Retrofit resolves it against the host root of the base
     * URL, and any path segment in that base is dropped.
     */
    private interface UserService {
        @GET("/api/v1/cookie")
        Call<CookieResponse> getCookie(@Query("device_id") String device_id);
        @GET("/api/v1/cookie/karma")
        Call<KarmaResponse> getKarma(@Query("cookie_id") String cookie_id);
    }

    private interface ConfessionService {
        /**
         * The sort value is put into the path, and Retrofit leaves a null page or cookie_id out of
         * the query string.
         */
        @GET("/api/v1/feed/{sort}")
        Call<ConfessionsResponse> getConfessions(@Path("sort") String sort,
                                                 @Query("page") Integer page,
                                                 @Query("cookie_id") String cookie_id);
        @GET("/api/v1/confession/{token}")
        Call<GetConfessionResponse> getConfession(@Path("token") String token);
        /**
         * Although this is a POST, the confession text and cookie go as URL query parameters, not
         * in a request body, so long text makes a long URL.
         */
        @POST("/api/v1/confession")
        Call<NewConfessionResponse> postConfession(@Query("body") String body,
                                                   @Query("cookie_id") String cookie_id);
        /**
         * The three vote-style endpoints share one shape: the confession token in the path, the
         * caller's cookie in the query, and a bare success/error reply.
         */
        @POST("/api/v1/confession/{token}/absolve")
        Call<JudgementResponse> absolve(@Path("token") String token,
                                        @Query("cookie_id") String cookie_id);
        @POST("/api/v1/confession/{token}/condemn")
        Call<JudgementResponse> condemn(@Path("token") String token,
                                        @Query("cookie_id") String cookie_id);
        @POST("/api/v1/confession/{token}/report")
        Call<JudgementResponse> report(@Path("token") String token,
                                       @Query("cookie_id") String cookie_id);
        @GET("/api/v1/confession/{token}/comments")
        Call<CommentResponse> getComments(@Path("token") String token);
        /**
         * The comment's name and text also travel as query parameters on this POST.
         */
        @POST("/api/v1/confession/{token}/comment")
        Call<NewCommentResponse> postComment(@Path("token") String token,
                                             @Query("cookie_id") String cookie_id,
                                             @Query("name") String name,
                                             @Query("comment") String body);
    }

    /**
     * Builds a new Retrofit on every call, so a change to the api.url system property takes effect
     * on the next request. Without that property, API_URL is used.
     */
    private static Retrofit getRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("api.url", API_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Default base URL, used only when the api.url system property is unset.
     */
    private static final String API_URL = "https://www.app.example/";

    /**
     * Gson fills these classes by matching field names to JSON keys, so the snake_case names must
     * stay as the server sends them. success is a Boolean object and is left null when the key is
     * absent.
     */
    static class CookieResponse {
        Boolean success;
        String error;
        String cookie_id;
    }

    static class KarmaResponse {
        Boolean success;
        String error;
        Karma karma;
    }

    /**
     * Holds one feed page; next_page tells the caller whether a further page exists.
     */
    static class ConfessionsResponse {
        Boolean success;
        String error;
        String sort;
        Integer page;
        Boolean next_page;
        List<Confession> confessions;
    }

    static class NewConfessionResponse {
        Boolean success;
        String error;
        Confession confession;
    }

    static class CommentResponse {
        Boolean success;
        String error;
        List<Comment> comments;
    }

    static class NewCommentResponse {
        Boolean success;
        String error;
        Comment comment;
    }

    static class JudgementResponse {
        Boolean success;
        String error;
    }

    /**
     * NewConfessionResponse nests the confession under a key, but this reply carries the
     * confession's own fields at the top level next to success and error, hence the subclassing.
     */
    static class GetConfessionResponse extends Confession {
        Boolean success;
        String error;
    }

    public static void loadNewUserCookie(String deviceId, Callback<CookieResponse> callback) {
        UserService userService = getRetrofit().create(UserService.class);
        Call<CookieResponse> call = userService.getCookie(deviceId);
        call.enqueue(callback);
    }

    /**
     * Fetches karma for a cookie. On a decoded, successful reply it passes the karma to
     * User.updateKarma with the given context. Every other outcome is only logged, and the caller
     * gets nothing back.
     */
    public static void getKarma(final Context context, String cookieId) {
        UserService userService = getRetrofit().create(UserService.class);
        Call<KarmaResponse> call = userService.getKarma(cookieId);
        call.enqueue(new Callback<KarmaResponse>() {
            @Override
            public void onResponse(Call<KarmaResponse> call, Response<KarmaResponse> response) {
                // A non-2xx status has no decoded body, so the server's raw error text is logged
                // instead; an IOException while reading it is ignored and the method returns.
                if (!response.isSuccessful()) {
                    try {
                        Log.w("app", response.errorBody().string());
                    } catch (IOException e) { }
                    return;
                }
                KarmaResponse decodedResponse = response.body();
                if (decodedResponse == null) {
                    Log.w("app", "Getting Karma Failed: response.body() was null");
                    return;
                }
                // An HTTP success with a body is not enough; the server's own success flag decides
                // whether the karma is applied.
                if (decodedResponse.success) {
                    User.updateKarma(context, decodedResponse.karma);
                } else {
                    Log.w("app", "Getting Karma Failed:");
                    Log.w("app", String.valueOf(decodedResponse.error));
                }
            }
            // Runs for network or processing failures; HTTP error statuses arrive in onResponse
            // instead.
            @Override
            public void onFailure(Call<KarmaResponse> call, Throwable t) {
                Log.w("app", "Failed to load Karma:");
                Log.w("app", String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Loads one feed page for the given sort, sending the cookie id along with the request.
     */
    public static void loadConfessions(String sort, Integer page, String cookieId, Callback<ConfessionsResponse> callback) {
        ConfessionService confessionService = getRetrofit().create(ConfessionService.class);
        Call<ConfessionsResponse> call = confessionService.getConfessions(sort, page, cookieId);
        call.enqueue(callback);
    }

    public static void getConfession(String token, Callback<GetConfessionResponse> callback) {
        ConfessionService confessionService = getRetrofit().create(ConfessionService.class);
        Call<GetConfessionResponse> call = confessionService.getConfession(token);
        call.enqueue(callback);
    }

    public static void postConfession(String body, String cookieId, Callback<NewConfessionResponse> callback) {
        ConfessionService confessionService = getRetrofit().create(ConfessionService.class);
        Call<NewConfessionResponse> call = confessionService.postConfession(body, cookieId);
        call.enqueue(callback);
    }

    public static void absolve(String token, String cookieId, Callback<JudgementResponse> callback) {
        ConfessionService confessionService = getRetrofit().create(ConfessionService.class);
        Call<JudgementResponse> call = confessionService.absolve(token, cookieId);
        call.enqueue(callback);
    }

    public static void condemn(String token, String cookieId, Callback<JudgementResponse> callback) {
        ConfessionService confessionService = getRetrofit().create(ConfessionService.class);
        Call<JudgementResponse> call = confessionService.condemn(token, cookieId);
        call.enqueue(callback);
    }

    /**
     * Fire-and-forget: unlike absolve and condemn, it takes no callback, and the outcome is only
     * written to the log.
     */
    public static void report(String token, String cookieId) {
        ConfessionService confessionService = getRetrofit().create(ConfessionService.class);
        Call<JudgementResponse> call = confessionService.report(token, cookieId);
        call.enqueue(new Callback<JudgementResponse>() {
            @Override
            public void onResponse(Call<JudgementResponse> call, Response<JudgementResponse> response) {
                if (!response.isSuccessful()) {
                    try {
                        Log.w("app", response.errorBody().string());
                    } catch (IOException e) { }
                    return;
                }
                JudgementResponse decodedResponse = response.body();
                if (decodedResponse == null) {
                    Log.w("app", "Reporting Failed: response.body() was null");
                    return;
                }
                if (decodedResponse.success) {
                    Log.w("app", "Report Successful!");
                } else {
                    Log.w("app", "Reporting Failed:");
                    Log.w("app", String.valueOf(decodedResponse.error));
                }
            }
            @Override
            public void onFailure(Call<JudgementResponse> call, Throwable t) {
                Log.w("app", "Failed to Report Confession:");
                Log.w("app", String.valueOf(t.getMessage()));
            }
        });
    }

    public static void getComments(String token, Callback<CommentResponse> callback) {
        ConfessionService confessionService = getRetrofit().create(ConfessionService.class);
        Call<CommentResponse> call = confessionService.getComments(token);
        call.enqueue(callback);
    }

    /**
     * Sends the comment's name and body fields separately, so comment must not be null; a null
     * name is left out of the request.
     */
    public static void postComment(String token, String cookieId, Comment comment, Callback<NewCommentResponse> callback) {
        ConfessionService confessionService = getRetrofit().create(ConfessionService.class);
        Call<NewCommentResponse> call = confessionService.postComment(token, cookieId, comment.name, comment.body);
        call.enqueue(callback);
    }
}
