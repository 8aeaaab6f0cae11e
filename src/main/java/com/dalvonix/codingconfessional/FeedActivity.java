/*
 * Shows a paged feed of confessions under three sort tabs: new, hot and random. Each tab keeps its
 * own token list, page number, has-more flag and saved scroll position, chosen by the lowercased
 * tab text. onCreate makes sure a user cookie exists, fetching one first if none is stored, and
 * then loadConfessions requests the current tab's page. Each response puts its confessions in
 * ConfessionManager and their tokens in the matching list, and reloadListView rebuilds the adapter
 * from those tokens and shows or hides a load-more footer. Pulling to refresh resets the page to
 * 0, posting a confession switches to the new tab and adds it at the top, and a local karma
 * broadcast refreshes the karma menu title.
 */
package com.dalvonix.codingconfessional;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class FeedActivity extends AppCompatActivity  implements SwipeRefreshLayout.OnRefreshListener,
                                                                ConfessionBoxDialogFrag.ConfessionDialogListener,
                                                                ConfessionAdapter.ConfessionViewDelegate

{
    /**
     * A list scroll position, passed to setSelectionFromTop to restore it: the first visible
     * adapter position and the pixel top of that row.
     */
    private class ScrollPos {
        ScrollPos(int firstEl, int offset) {
            this.firstElementIndex = firstEl;
            this.offset = offset;
        }
        public int firstElementIndex;
        public int offset;
    }

    private ConfessionAdapter adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Holds the checked tab's label. Every per-tab getter and setter lowercases it and compares it
     * with "new" and "hot", and any other value falls through to the random fields. The start
     * value "NEW" lowercases to "new".
     */
    private String currentSortFilter = "NEW";
    private View footer;
    private Button loadMoreButton;
    private ProgressBar loadMoreSpinner;
    private Typeface oswaldRegular;
    private MenuItem karmaButton;

    /**
     * Only tokens are kept per tab. The Confession objects are looked up in ConfessionManager by
     * token whenever the list is rebuilt.
     */
    private List<String> newConfessions = new ArrayList<>();
    private List<String> hotConfessions = new ArrayList<>();
    private List<String> randConfessions = new ArrayList<>();

    private ScrollPos newScrollPosition = new ScrollPos(0,0);
    private ScrollPos hotScrollPosition = new ScrollPos(0,0);
    private ScrollPos randScrollPosition = new ScrollPos(0,0);

    /**
     * The next_page flag from each tab's last successful response decides whether that tab shows
     * the load-more footer.
     */
    private boolean newHasMore = false;
    private boolean hotHasMore = false;
    private boolean randHasMore = false;
    /**
     * The page last requested for each tab. The load-more button raises it, a refresh sets it to 0
     * and loadMoreFailed lowers it again.
     */
    private int newPage = 0;
    private int hotPage = 0;
    private int randPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply Fonts
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/Muli-Regular.ttf");
        setContentView(R.layout.activity_feed);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitle("");
        setSupportActionBar(myToolbar);

        // Unregistered in onDestroy. While registered, each User.KARMA_UPDATED broadcast updates
        // the karma button title.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(User.KARMA_UPDATED));

        // initStyles has to run before any load, because loadConfessions uses mSwipeRefreshLayout.
        // initListAdapter has to run before any reloadListView, which uses adapter.
        initStyles();
        initTabs();
        initListAdapter();

        // With no stored cookie, a new one is fetched first, and karma and confessions load only
        // after it is saved. Otherwise both are requested right away.
        String userCookie = User.getCookieId(this.getBaseContext());
        if(userCookie == null) {
            loadUserCookieThenConfessions();
        } else {
            Api.getKarma(this.getBaseContext(), userCookie);
            loadConfessions();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rebuilds the list from the stored tokens each time the activity comes to the foreground,
        // including right after onCreate, when the asynchronous loads have usually not filled the
        // lists yet.
        reloadListView();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void initStyles() {
        setTitle("");
        oswaldRegular = Typeface.createFromAsset(getAssets(), "fonts/Oswald-Regular.ttf");
        RadioButton newTab = (RadioButton)findViewById(R.id.new_btn);
        RadioButton hotTab = (RadioButton)findViewById(R.id.hot_btn);
        RadioButton randTab = (RadioButton)findViewById(R.id.rand_btn);
        newTab.setTypeface(oswaldRegular);
        hotTab.setTypeface(oswaldRegular);
        randTab.setTypeface(oswaldRegular);
        mSwipeRefreshLayout =
                (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);
        // Swiping down calls onRefresh on this activity.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimaryDark, R.color.colorPrimaryDarker);
    }

    /**
     * Setup Tabs and the callback for when a tab is clicked
     */
    private void initTabs() {
// Add new, hot, random category tabs
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.tabs);
        // On a tab change, a tab that already has tokens is redrawn and scrolled back to where it
        // was left. An empty tab gets a cleared adapter, no footer and a fresh request.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
// checkedId is the RadioButton selected
                FeedActivity.this.saveCurrentScrollPos();
                RadioButton rb = (RadioButton) FeedActivity.this.findViewById(checkedId);
                // The button label becomes the filter, so the labels must lowercase to "new" or
                // "hot" to reach those tabs. Any other label is treated as random.
                FeedActivity.this.currentSortFilter = rb.getText().toString();

                // A tab counts as loaded only when its token list is non-empty, so a tab whose
                // fetch returned nothing is requested again every time it is chosen.
                if (FeedActivity.this.isConfessionsLoadedForCurrentFilter()) {
                    FeedActivity.this.reloadListView();
                    FeedActivity.this.jumpToLastScrollPos();
                } else {
                    FeedActivity.this.adapter.clear();
                    FeedActivity.this.hideLoadMore();
                    FeedActivity.this.loadConfessions();
                }
            }
        });
    }

    private void initListAdapter() {
        ArrayList<Confession> allConfessions = new ArrayList<>();

        // The adapter starts empty. reloadListView replaces its whole content each time.
        adapter = new ConfessionAdapter(this, this,  allConfessions);

        ListView listView = (ListView) this.findViewById(R.id.confession_list);
        listView.setAdapter(adapter);
    }

    private void loadUserCookieThenConfessions() {
        // The device's ANDROID_ID is sent along with the request for a new user cookie.
        String android_id = Settings.Secure.getString(this.getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Api.loadNewUserCookie(android_id, new retrofit2.Callback<Api.CookieResponse>() {
            @Override
            public void onResponse(Call<Api.CookieResponse> call, Response<Api.CookieResponse> response) {
                // Every failure path in this callback only logs, so confessions and karma are not
                // requested when the cookie cannot be obtained.
                if (!response.isSuccessful()) {
                    // handle request errors yourself
                    try {
                        Log.w("app", response.errorBody().string());
                    } catch (IOException e) {
                        // Do nothing
                    }
                } else {

                    Api.CookieResponse decodedResponse = response.body();
                    if(decodedResponse == null) {
                        Log.w("app", "Getting Cookie Failed: response.body() was null");
                    } else if(decodedResponse.success && decodedResponse.cookie_id != null &&
                            decodedResponse.cookie_id.length() != 0) {
                        User.setCookieId(FeedActivity.this.getBaseContext(), decodedResponse.cookie_id);
                        Log.w("app", "Cookie Set!");
                        Api.getKarma(FeedActivity.this.getBaseContext(), User.getCookieId(FeedActivity.this.getBaseContext()));
                        loadConfessions();
                    } else {
                        Log.w("app", "Getting Cookie Failed:");
                        Log.w("app", String.valueOf(decodedResponse.error));
                    }
                }
            }
            @Override
            public void onFailure(Call<Api.CookieResponse> call, Throwable t) {
                // handle execution failures like no internet connectivity
                Log.w("app", "FAILURE:");
                Log.w("app", String.valueOf(t.getMessage()));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.default_menu, menu);

        // Setup Karma Button
        karmaButton = menu.findItem(R.id.action_karma);
        // Returning false means the click is not consumed, so the menu's normal item handling
        // still runs after KarmaActivity is started.
        karmaButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showKarmaActivity();
                return false;
            }
        });
        // The menu can be created after a karma broadcast has already arrived, so the title is
        // filled from stored karma here as well as in the receiver.
        updateKarmaButton();
        return true;
    }

    private void showKarmaActivity() {
        Intent intent = new Intent(this, KarmaActivity.class);
        startActivity(intent);
    }

    /**
     * Delegate callback from the adapter. It opens the details screen for the given token.
     */
    public void showConfessionDetails(String confessionToken) {
        Intent intent = new Intent(this, ConfessionDetailsActivity.class);
        intent.putExtra(ConfessionDetailsActivity.TOKEN, confessionToken);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // A refresh asks for page 0 of the current tab. The response handler clears that tab's
        // token list when page 0 arrives, so stale items are replaced, not appended.
        this.setCurrentFilterPage(0);
        loadConfessions();
    }

    private void loadConfessions() {
        // Page and sort order are captured at request time, so the callbacks can report a failure
        // for the request actually made even if the user has since changed tabs.
        final Integer currentSortPage = getCurrentSortPage();
        final String currentSortOrder = getCurrentSortOrder();

        // Show Spinner while loading:
        if(!mSwipeRefreshLayout.isRefreshing() && currentSortPage == 0) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        String cookieId = User.getCookieId(this.getBaseContext());

        Api.loadConfessions(currentSortOrder, currentSortPage, cookieId, new retrofit2.Callback<Api.ConfessionsResponse>() {
            @Override
            public void onResponse(Call<Api.ConfessionsResponse> call, Response<Api.ConfessionsResponse> response) {
                // Every outcome, success or failure, stops the pull-to-refresh spinner.
                mSwipeRefreshLayout.setRefreshing(false);
                if (!response.isSuccessful()) {
                    // handle request errors yourself
                    try {
                        Log.w("app", response.errorBody().string());
                    } catch (IOException e) {
                        // Do nothing
                    }
                    // Any failed request hands its page back through loadMoreFailed, so the same
                    // page can be requested again.
                    loadMoreFailed(currentSortOrder, currentSortPage);
                } else {

                    Api.ConfessionsResponse decodedResponse = response.body();
                    if(decodedResponse == null) {
                        Log.w("app", "Getting Confessions Failed: response.body() was null");
                        loadMoreFailed(currentSortOrder, currentSortPage);
                    } else if(!decodedResponse.success || decodedResponse.confessions == null ||
                        decodedResponse.sort == null) {
                        Log.w("app", "Getting Confessions Failed:");
                        Log.w("app", String.valueOf(decodedResponse.error));
                        loadMoreFailed(currentSortOrder, currentSortPage);
                    } else {
                        // The tab to fill comes from the server's sort field, not the captured
                        // order, so a late response lands in its own tab. For example, a "HOT"
                        // reply arriving while "new" is shown fills hotConfessions, and the
                        // visible list is left untouched.
                        String responseSortFilter = decodedResponse.sort.toLowerCase();
                        // The page number reported by the server, not the requested one, decides
                        // whether the tab's list is cleared below.
                        final int page = decodedResponse.page;

                        // Fill Store with Confessions
                        FeedActivity.this.setFilterViewHasMore(responseSortFilter, decodedResponse.next_page);
                        List<String> filterList = FeedActivity.this.getViewTokenList(responseSortFilter);
                        if(page == 0) {
                            // Clear the view for this filter if it is the first page to avoid pagination / race conditions
                            filterList.clear();
                        }
                        for (Confession confession : decodedResponse.confessions) {
                            // Confessions with an image are skipped entirely: they are neither
                            // cached nor listed.
                            if (!confession.hasImage()) {
                                String token = confession.token;
                                ConfessionManager.put(confession);
                                filterList.add(token);
                            }
                        }
                        // Only the visible tab is redrawn. Other tabs show their new tokens when
                        // they are selected, through the tab listener.
                        if (responseSortFilter.equals(getCurrentSortOrder())) {
                            reloadListView();
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<Api.ConfessionsResponse> call, Throwable t) {
                mSwipeRefreshLayout.setRefreshing(false);
                // handle execution failures like no internet connectivity
                Log.w("app", "FAILURE:");
                Log.w("app", String.valueOf(t.getMessage()));
                loadMoreFailed(currentSortOrder, currentSortPage);
            }
        });
    }

    /**
     * A later page that failed gives its number back and, while its tab is shown, redraws the list
     * so the footer offers the load more button again.
     */
    private void loadMoreFailed(String sortOrder, Integer page) {
        // Only pages after the first are rolled back. For example, if page 2 fails on the shown
        // tab, the page returns to 1 and the footer is rebuilt, so the next press asks for page 2
        // again. A failed page 0 changes nothing.
        if (page > 0 && sortOrder.equals(getCurrentSortOrder())) {
            setCurrentFilterPage(page - 1);
            reloadListView();
        }
    }

    /**
     * Also re-creates the load-more footer, which resets its button and spinner after a page has
     * loaded. Re-setting the adapter around the footer scrolls the list to the top, so the scroll
     * position is taken first and restored at the end.
     */
    private void reloadListView() {
        ScrollPos scrollPos = getCurrentScrollPos();
        List<String> currentViewTokens = getCurrentViewTokenList();
        ArrayList<Confession> currentViewConfessions = new ArrayList<>();

        // Rows follow the token list order, so a token added at index 0, such as a newly posted
        // confession, is shown at the top.
        for(String cToken : currentViewTokens) {
            currentViewConfessions.add(ConfessionManager.get(cToken));
        }

        adapter.reloadConfessions(currentViewConfessions);

        // Show load more if it is relevant
        if(doesCurrentFilterHaveMore()) {
            showLoadMore();
        } else {
            hideLoadMore();
        }
        // Restores the position captured before the adapter was re-set around the footer.
        getListView().setSelectionFromTop(scrollPos.firstElementIndex, scrollPos.offset);
    }

    private List<String> getCurrentViewTokenList() {
        String currentFilter = getCurrentSortOrder();
        return getViewTokenList(currentFilter);
    }

    private List<String> getViewTokenList(String filter) {
        // Any filter other than "new" or "hot" maps to the random list.
        return "new".equals(filter) ? newConfessions :
          ("hot" .equals(filter) ? hotConfessions : randConfessions);
    }

    private boolean isConfessionsLoadedForCurrentFilter() {
        List<String> currentFilterTokenList = getCurrentViewTokenList();
        return !currentFilterTokenList.isEmpty();
    }

    /**
     * The tab listener calls this before the filter changes, so the position is stored under the
     * tab being left.
     */
    private void saveCurrentScrollPos() {
        ScrollPos currentScrollPos = getCurrentScrollPos();

        String currentFilter = getCurrentSortOrder();

        if("new".equals(currentFilter)) {
            this.newScrollPosition = currentScrollPos;
        } else if("hot".equals(currentFilter)) {
            this.hotScrollPosition = currentScrollPos;
        } else {
            this.randScrollPosition = currentScrollPos;
        }
    }

    private ScrollPos getCurrentScrollPos() {
        ListView lv = getListView();
        // The top position is used when there is no list or no visible row yet, for example before
        // the first load.
        if(lv == null) return new ScrollPos(0,0);
        View firstChild = lv.getChildAt(0);
        if(firstChild == null) return new ScrollPos(0,0);
        // The offset is the first row's top in pixels. It is negative when that row is partly
        // scrolled off the top.
        int firstEl = lv.getFirstVisiblePosition();
        return new ScrollPos(firstEl, firstChild.getTop());
    }

    private void jumpToLastScrollPos() {
        ScrollPos lastPos = getLastScrollPosForCurrentSort();
        getListView().setSelectionFromTop(lastPos.firstElementIndex, lastPos.offset);
    }

    private ScrollPos getLastScrollPosForCurrentSort() {
        String currentFilter = getCurrentSortOrder();

        return "new".equals(currentFilter) ? newScrollPosition :
                ("hot" .equals(currentFilter) ? hotScrollPosition : randScrollPosition);
    }

    /**
     * Receives the server's sort name, not the current tab, so a response can set the flag of a
     * tab that is not shown.
     */
    private void setFilterViewHasMore(String filter, Boolean hasMore) {
        if("new".equals(filter)) {
            this.newHasMore = hasMore;
        } else if("hot" .equals(filter)) {
            this.hotHasMore = hasMore;
        } else {
            this.randHasMore = hasMore;
        }
    }

    private void setCurrentFilterViewHasMore(Boolean hasMore) {
        String currentFilter = getCurrentSortOrder();
        setFilterViewHasMore(currentFilter, hasMore);
    }

    private boolean doesCurrentFilterHaveMore() {
        String currentFilter = getCurrentSortOrder();
        return "new".equals(currentFilter) ? newHasMore :
                ("hot" .equals(currentFilter) ? hotHasMore : randHasMore);
    }
    private Integer getCurrentSortPage() {
        String currentFilter = getCurrentSortOrder();
        return "new".equals(currentFilter) ? newPage :
                ("hot" .equals(currentFilter) ? hotPage : randPage);
    }

    private void setCurrentFilterPage(Integer pageNum) {
        String currentFilter = getCurrentSortOrder();
        if("new".equals(currentFilter)) {
            this.newPage = pageNum;
        } else if("hot" .equals(currentFilter)) {
            this.hotPage = pageNum;
        } else {
            this.randPage = pageNum;
        }
    }

    /**
     * The old footer is removed first, so at most one is ever attached. A freshly inflated one
     * then comes with its button visible and its spinner hidden. The adapter is detached and
     * reattached around addFooterView so the list picks up the new footer.
     */
    private void showLoadMore() {
        hideLoadMore();
        inflateFooter();
        ListView lv = getListView();
        lv.setAdapter(null);
        lv.addFooterView(footer);
        lv.setAdapter(adapter);
    }

    private void hideLoadMore() {
        // The footer count, not the footer field, decides whether there is anything to remove. The
        // view removed is the one currently held in footer.
        if(getListView().getFooterViewsCount() > 0) {
            ListView lv = getListView();
            lv.setAdapter(null);
            lv.removeFooterView(footer);
            lv.setAdapter(adapter);
        }
    }

    private void inflateFooter() {
        // The list is passed only for layout parameters (attachToRoot is false). showLoadMore adds
        // the footer to the list afterwards.
        footer = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.load_more_cell, getListView(), false);
        loadMoreButton = (Button) footer.findViewById(R.id.load_more_button);
        loadMoreButton.setTypeface(oswaldRegular);
        loadMoreSpinner = (ProgressBar) footer.findViewById(R.id.load_more_spinner);
        // Tints the footer's indeterminate spinner with the primary colour.
        loadMoreSpinner.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this.getBaseContext(), R.color.colorPrimary),
                PorterDuff.Mode.MULTIPLY );
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden, and the spinner is sized to 80% of the footer height and
                // centred with padding. For example, a 100x400 footer gives an 80px spinner,
                // vertical padding of 10 and left padding of 160.
                v.setVisibility(View.GONE);
                int spinnerSize = (int) Math.round(footer.getHeight() * 0.8);
                int vPadding = (int) Math.ceil((footer.getHeight() - spinnerSize) / 2);
                int hPadding = Math.round((footer.getWidth() - spinnerSize) / 2);
                footer.setPadding(hPadding, vPadding, 0, vPadding);
                loadMoreSpinner.setLayoutParams(new LinearLayout.LayoutParams(spinnerSize,spinnerSize));
                loadMoreSpinner.setVisibility(View.VISIBLE);
                // The page is advanced before the request. loadMoreFailed undoes the step if the
                // request fails.
                setCurrentFilterPage(getCurrentSortPage() + 1);
                loadConfessions();
            }
        });
    }

    private String getCurrentSortOrder() {
        // Lowercased so the label "NEW" and the literal "new" compare equal.
        return currentSortFilter.toLowerCase();
    }

    private ListView getListView() {
        // Looked up on every call, not cached in a field.
        return (ListView) this.findViewById(R.id.confession_list);
    }

    public void toggleConfessionBox(View v) {
        DialogFragment newFragment = new ConfessionBoxDialogFrag();
        // The dialog reports a post back through onDialogPostClick on this activity.
        newFragment.show(getSupportFragmentManager(), "");
    }

    @Override
    public void onDialogPostClick(ConfessionBoxDialogFrag dialog) {
        // The dialog's text is posted as typed, with no trimming or empty check here.
        EditText t = (EditText) dialog.getDialog().findViewById(R.id.new_confession_box);
        String confession = t.getText().toString();
        postConfession(confession);
    }

    private void postConfession(String confessionBody) {
        // Checking the new tab runs the tab listener when another tab was checked, which saves
        // that tab's scroll position and may load the new tab's page 0.
        jumpToNewTab();
        // Show Spinner while loading:
        if(!mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        String cookieId = User.getCookieId(this.getBaseContext());

        Api.postConfession(confessionBody, cookieId, new retrofit2.Callback<Api.NewConfessionResponse>() {
            @Override
            public void onResponse(Call<Api.NewConfessionResponse> call, Response<Api.NewConfessionResponse> response) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (!response.isSuccessful()) {
                    // handle request errors yourself
                    try {
                        // The error dialog is shown before the error body is read, so it still
                        // appears if reading the body throws.
                        FeedActivity.this.showError("Check your connection and try again.");
                        Log.w("app", response.errorBody().string());
                    } catch (IOException e) {
                        // Do nothing
                    }
                } else {
                    Api.NewConfessionResponse decodedResponse = response.body();
                    if(decodedResponse == null) {
                        FeedActivity.this.showError("Looks like our server is having some issues. Check back later");
                    } else if(!decodedResponse.success || decodedResponse.confession == null) {
                        String s = decodedResponse.error != null
                                ? decodedResponse.error
                                : "Unknown Error";
                        FeedActivity.this.showError(s);
                    } else {
                        Confession newConfession = decodedResponse.confession;
                        ConfessionManager.put(newConfession);
                        // The post is added at index 0 of the new tab's list only, so it appears
                        // at the top there. The hot and random lists are not changed.
                        newConfessions.add(0, newConfession.token);
                        if("new".equals(getCurrentSortOrder())) {
                            reloadListView();
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<Api.NewConfessionResponse> call, Throwable t) {
                mSwipeRefreshLayout.setRefreshing(false);
                // handle execution failures like no internet connectivity
                Log.w("app", "FAILURE:");
                Log.w("app", String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Uses a generic title, with the server's or a fixed message as the body.
     */
    private void showError(String message) {
        showError("Something went wrong...", message);
    }

    private void showError(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // The OK button has no action beyond the dialog closing itself.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .show();
    }

    private void jumpToNewTab() {
        ((RadioGroup)findViewById(R.id.tabs)).check(R.id.new_btn);
    }

    @Override
    public Confession absolve(String confessionToken) {
        // Both vote callbacks pass the token and the stored cookie to ConfessionManager and return
        // whatever Confession it hands back to the adapter.
        return ConfessionManager.absolve(confessionToken, User.getCookieId(this.getBaseContext()));
    }

    @Override
    public Confession condemn(String confessionToken) {
        return ConfessionManager.condemn(confessionToken, User.getCookieId(this.getBaseContext()));
    }

    private void updateKarmaButton() {
        Karma k = User.getKarma(this.getBaseContext());
        // The title shows the sum of good, bad and neutral karma, formatted in the default locale.
        long totalKarma = k.totalKarma();
        if(karmaButton != null) {
            karmaButton.setTitle(String.format(Locale.getDefault(), "%d", totalKarma));
        } else {
            Log.w("app", "NO KARMA BUTTON?");
        }
    }

    /**
     * As a field initializer, the receiver already exists when onCreate registers it.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateKarmaButton();
        }
    };
}
