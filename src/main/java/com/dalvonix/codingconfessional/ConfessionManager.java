package com.dalvonix.codingconfessional;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// This class caches and manages confessions
public class ConfessionManager {
  // Singleton Class
  private static ConfessionManager instance = null;

  // Constructor: Go to getInstance()
  public ConfessionManager() {
    // A token appears at most once. Putting a confession whose token is already present replaces
    // the older entry.
    confessions = new HashMap<String, Confession>();
  }

  // Map confessions to tokens
  private Map<String, Confession> confessions = null;

  // API
  public static void put(Confession confession) {
    ConfessionManager manager = getInstance();
    // The entry is keyed by the confession's token, so the confession must not be null.
    manager.confessions.put(confession.token, confession);
  }

  public static Confession get(String token) {
    ConfessionManager manager = getInstance();
    // Returns null when no confession is cached under the token.
    return manager.confessions.get(token);
  }

  /**
   * The single instance is created lazily on first use.
   */
  private static ConfessionManager getInstance() {
    if (instance == null) {
      instance = new ConfessionManager();
    }
    return instance;
  }

  /**
   * The token must already be cached, otherwise c is null. The count and flag change locally
   * before the request, and the response only logs, so the local change stays whatever the server
   * replies.
   */
  public static Confession absolve(String confessionToken, String userCookie) {
    Confession c = get(confessionToken);
    c.absolves += 1;
    c.user_absolved = true;
    Api.absolve(confessionToken, userCookie, new Callback<Api.JudgementResponse>() {
      @Override
      public void onResponse(Call<Api.JudgementResponse> call, Response<Api.JudgementResponse> response) {
        if (!response.isSuccessful()) {
          try {
            Log.w("app", response.errorBody().string());
          } catch (IOException e) {
            // nop
          }
          // TODO: Visual indication that something went wrong
        } else {
          Api.JudgementResponse decodedResponse = response.body();
          if (decodedResponse == null) {
            Log.w("app", "Passing Judgement Failed: response.body() was null");
            // TODO: Visual indication that something went wrong
          } else if (decodedResponse.success) {
            Log.w("app", "Absolve Successful!");
          } else {
            Log.w("app", "Passing Judgement Failed:");
            Log.w("app", String.valueOf(decodedResponse.error));
            // TODO: Visual indication that something went wrong
          }
        }
      }
      @Override
      public void onFailure(Call<Api.JudgementResponse> call, Throwable t) {
        Log.w("app", "FAILURE:");
        Log.w("app", String.valueOf(t.getMessage()));
        // TODO: Visual indication that something went wrong
      }
    });
    // get returned the cached object itself, so this re-stores the same entry.
    ConfessionManager.put(c);
    return c;
  }

  /**
   * Same flow as absolve: the cached count and flag are updated optimistically and the server
   * reply is only logged.
   */
  public static Confession condemn(String confessionToken, String userCookie) {
    Confession c = get(confessionToken);
    c.condemns += 1;
    c.user_condemned = true;
    Api.condemn(confessionToken, userCookie, new Callback<Api.JudgementResponse>() {
      @Override
      public void onResponse(Call<Api.JudgementResponse> call, Response<Api.JudgementResponse> response) {
        if (!response.isSuccessful()) {
          try {
            Log.w("app", response.errorBody().string());
          } catch (IOException e) {
            // nop
          }
          // TODO: Visual indication that something went wrong
        } else {
          Api.JudgementResponse decodedResponse = response.body();
          if (decodedResponse == null) {
            Log.w("app", "Passing Judgement Failed: response.body() was null");
            // TODO: Visual indication that something went wrong
          } else if (decodedResponse.success) {
            Log.w("app", "Condemn Successful!");
          } else {
            Log.w("app", "Passing Judgement Failed:");
            Log.w("app", String.valueOf(decodedResponse.error));
            // TODO: Visual indication that something went wrong
          }
        }
      }
      @Override
      public void onFailure(Call<Api.JudgementResponse> call, Throwable t) {
        Log.w("app", "FAILURE:");
        Log.w("app", String.valueOf(t.getMessage()));
        // TODO: Visual indication that something went wrong
      }
    });
    ConfessionManager.put(c);
    return c;
  }

}
