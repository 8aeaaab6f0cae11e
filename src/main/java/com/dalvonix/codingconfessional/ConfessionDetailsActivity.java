/*
 * Shows one confession that was cached under the token passed in the TOKEN intent extra, with its
 * vote buttons and comments, and lets the user report it, vote once, post a comment or pull to
 * refresh. onCreate looks the confession up in ConfessionManager through getConfession and closes
 * the screen if it is absent. Otherwise populateConfession fills the views, and the comments are
 * either drawn from the cache or fetched by loadComments. The network callbacks write results into
 * the confession field and back into ConfessionManager, then redraw through reloadComments or
 * reloadView. Posting and refreshing share the swipe-refresh spinner, and both of their callbacks
 * turn it off on response and on failure.
 */
package com.dalvonix.codingconfessional;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfessionDetailsActivity extends AppCompatActivity
    implements SwipeRefreshLayout.OnRefreshListener, CommentBoxDialogFrag.CommentDialogListener {

  /**
   * Intent extra key under which the caller passes the confession token; getConfession reads it.
   */
  public final static String TOKEN = "TOKEN";
  private SwipeRefreshLayout mSwipeRefreshLayout;
  /**
   * Holds the object ConfessionManager returned, so changes made through the manager (votes, added
   * comments) show up here too; populateConfession clears and re-reads it, and loadConfession
   * replaces it.
   */
  private Confession confession;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_confession_details);

    // Set the toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
    upArrow.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
    getSupportActionBar().setHomeAsUpIndicator(upArrow);

    // The navigation arrow simply finishes this activity, returning to whatever screen started it.
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // Set up swipe refresh
    mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    mSwipeRefreshLayout.setOnRefreshListener(this);
    mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
        R.color.colorPrimaryDark,
        R.color.colorPrimaryDarker);

    // Without a cached confession for the token (e.g. after a process restart) there is nothing
    // to show, so the screen closes.
    if (getConfession() == null) {
      finish();
      return;
    }
    // Set the content from the confession
    populateConfession();
    // Comments already cached (from an earlier fetch or post) are drawn at once with no request;
    // otherwise the list and the empty label are both hidden while the spinner shows and the fetch
    // runs.
    if (confession != null && confession.comments != null) {
      reloadComments(confession.comments);
    } else {
      hideComments();
      hideNoComments();
      showLoading();
      loadComments();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.details_menu, menu);
    MenuItem reportButton = menu.findItem(R.id.action_report);
    reportButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        showReportDialog();
        // Returning false does not consume the click, so normal menu handling continues after the
        // dialog or comment box opens.
        return false;
      }
    });
    MenuItem replyButton = menu.findItem(R.id.action_reply);
    replyButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        showCommentBox();
        return false;
      }
    });
    return true;
  }


  private void showReportDialog() {
    new AlertDialog.Builder(this)
      .setTitle(R.string.report)
      .setMessage(R.string.report_message)
      .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // The report request takes no callback here, so the thank-you toast below is shown
          // without waiting for any server reply.
          Api.report(confession.token, User.getCookieId(getBaseContext()));
          dialog.cancel();
          Toast toast = Toast.makeText(getBaseContext(), "Thanks! This confession has been reported.", Toast.LENGTH_SHORT);
          toast.show();
        }
      })
      .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      })
      .setIconAttribute(android.R.attr.alertDialogIcon)
      .show();
  }

  private void populateConfession() {
    // Clearing the field makes getConfession re-read the cache by the intent token, so a redraw
    // after a refresh picks up the object loadConfession stored.
    confession = null;
    Confession c = getConfession();
    // Captured as final for the vote listeners, which keep using this token even if the field is
    // later replaced.
    final String token = c.token;

    Typeface oswaldLight = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/Oswald-Light.ttf");
    final Typeface oswaldRegular = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/Oswald-Regular.ttf");

    final Button replyBtn = (Button) findViewById(R.id.action_button);
    replyBtn.setTypeface(oswaldRegular);
    replyBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showCommentBox();
      }
    });

    ProgressBar bar = (ProgressBar) findViewById(R.id.loading_comments_spinner);
    bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);

    TextView body = (TextView) findViewById(R.id.confession_body);
    body.setText(c.body);
    TextView posted = (TextView) findViewById(R.id.confession_posted_at);
    posted.setText(c.posted_at_human);

    final Button absolveButton = (Button) findViewById(R.id.absolve_button);
    // Counts use the default locale, e.g. 12 absolves gives "12 ABSOLVE".
    absolveButton.setText(String.format(Locale.getDefault(), "%d ABSOLVE", confession.absolves));
    final Button condemnButton = (Button) findViewById(R.id.condemn_button);
    condemnButton.setText(String.format(Locale.getDefault(), "%d CONDEMN", confession.condemns));

    // Once either vote is recorded both buttons are disabled, and the chosen one gets the regular
    // font at full alpha. For example, user_absolved true and user_condemned false gives absolve
    // regular at 1.0, condemn light at 0.85, both disabled.
    if (confession.user_absolved) {
      absolveButton.setTypeface(oswaldRegular);
      absolveButton.setAlpha(1.0f);
      absolveButton.setEnabled(false);
      condemnButton.setEnabled(false);
    } else {
      absolveButton.setTypeface(oswaldLight);
      absolveButton.setAlpha(0.85f);
    }
    if (confession.user_condemned) {
      condemnButton.setTypeface(oswaldRegular);
      condemnButton.setAlpha(1.0f);
      absolveButton.setEnabled(false);
      condemnButton.setEnabled(false);
    } else {
      condemnButton.setTypeface(oswaldLight);
      condemnButton.setAlpha(0.85f);
    }
    // The buttons outlive repeated populateConfession calls, so this re-enables them when no vote
    // is recorded; otherwise a disabled state from an earlier redraw would persist.
    if (!confession.user_absolved && !confession.user_condemned) {
      absolveButton.setEnabled(true);
      condemnButton.setEnabled(true);
    }

    absolveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // ConfessionManager.absolve raises the cached count and sets the flag before sending the
        // request, so the returned object already includes this vote, e.g. 4 becomes 5 on the
        // button at once.
        Confession c = ConfessionManager.absolve(token, User.getCookieId(getBaseContext()));
        Button b = (Button) v;
        b.setTypeface(oswaldRegular);
        b.setAlpha(1.0f);
        b.setText(String.format(Locale.getDefault(), "%d ABSOLVE", c.absolves));

        // Both are disabled so only one vote, either way, can be cast from this screen.
        absolveButton.setEnabled(false);
        condemnButton.setEnabled(false);
      }
    });

    condemnButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Confession c = ConfessionManager.condemn(token, User.getCookieId(getBaseContext()));
        Button b = (Button) v;
        b.setTypeface(oswaldRegular);
        b.setAlpha(1.0f);
        b.setText(String.format(Locale.getDefault(), "%d CONDEMN", c.condemns));
        absolveButton.setEnabled(false);
        condemnButton.setEnabled(false);
      }
    });

  }

  /**
   * Lazy lookup by the intent token; returns null when the cache holds nothing under that token.
   */
  private Confession getConfession() {
    if (confession == null) {
      String token = getIntent().getStringExtra(TOKEN);
      confession = ConfessionManager.get(token);
    }
    return confession;
  }

  private void loadComments() {
    // All failure paths end in commentsFailed: a non-2xx status, a null body, success false, a
    // null list, or a network failure. On success the list is stored on the confession and re-put
    // into the cache so a later visit can skip the fetch.
    Api.getComments(confession.token, new Callback<Api.CommentResponse>() {
      @Override
      public void onResponse(Call<Api.CommentResponse> call, Response<Api.CommentResponse> response) {
        if (!response.isSuccessful()) {
          try {
            // Reading the error body can throw IOException; it is only logged, so the exception is
            // ignored.
            Log.w("app", response.errorBody().string());
          } catch (IOException e) {
            // nop
          }
          commentsFailed();
        } else {
          Api.CommentResponse decodedResponse = response.body();
          if (decodedResponse == null) {
            Log.w("app", "Getting Comments Failed: response.body() was null");
            commentsFailed();
          } else if (decodedResponse.success && decodedResponse.comments != null) {
            confession.comments = decodedResponse.comments;
            ConfessionManager.put(confession);
            reloadComments(decodedResponse.comments);
          } else {
            Log.w("app", "Getting Confessions Failed:");
            Log.w("app", String.valueOf(decodedResponse.error));
            commentsFailed();
          }
        }
      }

      @Override
      public void onFailure(Call<Api.CommentResponse> call, Throwable t) {
        Log.w("app", "FAILURE:");
        Log.w("app", String.valueOf(t.getMessage()));
        commentsFailed();
      }
    });
  }

  /**
   * Stops the comments spinner and tells the user; a pull to refresh loads them again.
   */
  private void commentsFailed() {
    hideLoading();
    Toast.makeText(getBaseContext(), "Comments could not be loaded. Pull to try again.", Toast.LENGTH_SHORT).show();
  }

  private void reloadComments(List<Comment> comments) {
    // A null list and an empty list are treated alike and show the "no comments" label.
    if (comments == null || comments.size() == 0) {
      hideLoading();
      hideComments();
      showNoComments();
    } else {
      hideNoComments();
      hideLoading();
      showComments(comments);
    }
  }

  private View createViewFor(Comment comment, LinearLayout layout) {
    // Inflated with attachToRoot false so the list's layout params apply; showComments adds the
    // view itself.
    View convertView = LayoutInflater.from(getBaseContext())
      .inflate(R.layout.comment_list_item, layout, false);
    TextView nameLabel = (TextView) convertView.findViewById(R.id.comment_name);
    // Comments for which hasName() is false are shown as "Anonymous".
    nameLabel.setText(comment.hasName() ? comment.name : "Anonymous");
    TextView bodyLabel = (TextView) convertView.findViewById(R.id.comment_body);
    bodyLabel.setText(comment.body);
    return convertView;
  }

  private void showComments(List<Comment> comments) {
    LinearLayout list = (LinearLayout) findViewById(R.id.comment_list);
    // Clearing first keeps a rebuild after a post or refresh from duplicating rows.
    list.removeAllViews();
    for (Comment c : comments) {
      View v = createViewFor(c, list);
      list.addView(v);
    }
    list.setVisibility(View.VISIBLE);
  }

  private void hideComments() {
    LinearLayout list = (LinearLayout) findViewById(R.id.comment_list);
    list.setVisibility(View.GONE);
  }

  private void showNoComments() {
    TextView label = (TextView) findViewById(R.id.no_comments_label);
    label.setVisibility(View.VISIBLE);
  }

  private void hideNoComments() {
    TextView label = (TextView) findViewById(R.id.no_comments_label);
    label.setVisibility(View.GONE);
  }

  private void showLoading() {
    ProgressBar loading = (ProgressBar) findViewById(R.id.loading_comments_spinner);
    loading.setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    ProgressBar loading = (ProgressBar) findViewById(R.id.loading_comments_spinner);
    loading.setVisibility(View.GONE);
  }

  // Show the dialog for posting a comment
  private void showCommentBox() {
    DialogFragment newFragment = new CommentBoxDialogFrag();
    newFragment.show(getSupportFragmentManager(), "");
  }

  // Post when the user hits the "post" button
  @Override
  public void onDialogPostClick(CommentBoxDialogFrag dialog) {
    // Reads both boxes from the dialog's own view. No check is made here on empty text; the server
    // reply decides what happens.
    Dialog dialogView = dialog.getDialog();
    EditText b = (EditText) dialogView.findViewById(R.id.new_comment_box);
    String comment = b.getText().toString();
    EditText n = (EditText) dialogView.findViewById(R.id.name_box);
    String name = n.getText().toString();
    postComment(name, comment);
  }

  private void postComment(String name, String comment) {
    // Show the swipe refresh
    if (!mSwipeRefreshLayout.isRefreshing()) {
      // setRefreshing is posted to the view's queue rather than called directly, so it runs on the
      // UI thread after the current work.
      mSwipeRefreshLayout.post(new Runnable() {
        @Override
        public void run() {
          mSwipeRefreshLayout.setRefreshing(true);
        }
      });
    }
    String cookieId = User.getCookieId(getBaseContext());
    // On success the returned comment is appended locally and cached, and the whole view is
    // redrawn; no comment list is refetched. A non-2xx status or an error reply shows a dialog,
    // while a network failure only logs and stops the spinner.
    Api.postComment(confession.token, cookieId, new Comment(name, comment), new Callback<Api.NewCommentResponse>() {
      @Override
      public void onResponse(Call<Api.NewCommentResponse> call, Response<Api.NewCommentResponse> response) {
        // Stop the swipe refresh
        mSwipeRefreshLayout.setRefreshing(false);
        if (!response.isSuccessful()) {
          try {
            // The user sees the connection message before the error body is read, so an
            // IOException from the read cannot suppress it.
            showError("Check your connection and try again.");
            Log.w("app", response.errorBody().string());
          } catch (IOException e) {
            // nop
          }
        } else {
          Api.NewCommentResponse decodedResponse = response.body();
          if (decodedResponse == null) {
            showError("Looks like our server is having some issues. Check back later");
          } else if (decodedResponse.success && decodedResponse.comment != null) {
            Comment c = decodedResponse.comment;
            confession.addComment(c);
            ConfessionManager.put(confession);
            reloadView();
          } else {
            // Falls back to "Unknown Error" when the server reports failure without a message.
            String s = (decodedResponse.error != null) ? decodedResponse.error : "Unknown Error";
            showError(s);
          }
        }
      }

      @Override
      public void onFailure(Call<Api.NewCommentResponse> call, Throwable t) {
        // Stop the swipe refresh
        mSwipeRefreshLayout.setRefreshing(false);
        Log.w("app", "FAILURE:");
        Log.w("app", String.valueOf(t.getMessage()));
      }
    });
  }

  private void showError(String message) {
    // Fills in the default dialog title for single-message errors.
    showError("Something went wrong...", message);
  }

  private void showError(String title, String message) {
    new AlertDialog.Builder(this)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        // The OK button only dismisses the dialog.
        public void onClick(DialogInterface dialog, int which) {
          // nop
        }
      })
      .setIconAttribute(android.R.attr.alertDialogIcon)
      .show();
  }

  // Called when user refreshes view
  @Override
  public void onRefresh() {
    // Pull to refresh refetches the whole confession, including counts and vote flags, not only
    // the comments.
    loadConfession();
  }

  // Reload the confession and comments
  private void loadConfession() {
    // Show the swipe refresh
    if (!mSwipeRefreshLayout.isRefreshing()) {
      mSwipeRefreshLayout.post(new Runnable() {
        @Override
        public void run() {
          mSwipeRefreshLayout.setRefreshing(true);
        }
      });
    }
    // A null body stops the spinner and shows nothing further; a non-2xx status is only logged.
    Api.getConfession(confession.token, new Callback<Api.GetConfessionResponse>() {
      @Override
      public void onResponse(Call<Api.GetConfessionResponse> call, Response<Api.GetConfessionResponse> response) {
        // Stop the swipe refresh
        mSwipeRefreshLayout.setRefreshing(false);
        if (!response.isSuccessful()) {
          try {
            Log.w("app", response.errorBody().string());
          } catch (IOException e) {
            // nop
          }
        } else {
          Api.GetConfessionResponse decodedResponse = response.body();
          if (decodedResponse != null) {
            if (decodedResponse.success) {
              // The reply object itself becomes the confession and replaces the cache entry.
              // reloadView then finds it again by the intent token, so this relies on the server
              // returning the same token.
              confession = decodedResponse;
              ConfessionManager.put(confession);
              reloadView();
            } else {
              String s = (decodedResponse.error != null) ? decodedResponse.error : "Unknown Error";
              showError(s);
            }
          }
        }
      }
      @Override
      public void onFailure(Call<Api.GetConfessionResponse> call, Throwable t) {
        // Stop the swipe refresh
        mSwipeRefreshLayout.setRefreshing(false);
        Log.w("app", "FAILURE:");
        Log.w("app", String.valueOf(t.getMessage()));
      }
    });
  }

  private void reloadView() {
    populateConfession();
    // If the refreshed object has no comment list, reloadComments treats the null as empty and
    // shows the "no comments" label.
    reloadComments(confession.comments);
  }
}
