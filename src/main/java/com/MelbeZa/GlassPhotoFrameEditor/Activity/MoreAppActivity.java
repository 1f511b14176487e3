/*
 * Shows a grid of other apps, loaded from a local cache or fetched page by page through
 * RequestTask, and saves each fetched item in AppDatabase. onCreate runs initViews and then
 * initData. initData shows any cached rows, or else asks for the first page. Each result arrives
 * in onLoaded with its request code: code 1 replaces the list and the cache, and code 2 appends to
 * both. Requests come from pull-to-refresh and from the scroll listener in setupRecyclerView. They
 * share loadedCount as the page offset and the loading flag to avoid duplicate requests.
 */
package com.MelbeZa.GlassPhotoFrameEditor.Activity;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.AppUtils;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.MelbeZa.GlassPhotoFrameEditor.adapter.MoreAppsAdapter;
import com.MelbeZa.GlassPhotoFrameEditor.task.RequestTask;
import com.MelbeZa.GlassPhotoFrameEditor.database.AppDatabase;
import com.MelbeZa.GlassPhotoFrameEditor.model.AppItem;
import com.MelbeZa.GlassPhotoFrameEditor.model.AppListResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreAppActivity extends AppCompatActivity implements RequestTask.ResultListener {
    ImageView backButton;
    RecyclerView appRecyclerView;
    SwipeRefreshLayout refreshLayout;

    MoreAppsAdapter appAdapter;
    AppUtils connectionHelper;

    ArrayList<AppItem> appList;

    JSONArray jsonArray;
    JSONObject currentApp;

    ProgressDialog loadingDialog;

    AppDatabase appDatabase;

    /**
     * getColumnCount overwrites this with 4 in portrait or 6 in landscape; this starting value is
     * returned only if the orientation is neither and no earlier call set it.
     */
    int columnCount = 251;
    /**
     * Number of apps held, sent as the offset of the next page request; it grows by one for each
     * parsed item and is reset to 0 only by pull-to-refresh.
     */
    int loadedCount = 0;
    int itemWidth;
    int itemHeight;

    /**
     * True while a page-append request is in flight, and also after an empty page, so the scroll
     * listener stops asking for more.
     */
    boolean loading = false;

    Boolean storageGranted = false;

    private int permissionRequestCode = 123;



    private void initViews() {
        connectionHelper = new AppUtils();
        backButton = findViewById(R.id.iv_back);
        appRecyclerView = findViewById(R.id.rv_more_app);
        refreshLayout = findViewById(R.id.swipe_refresh_layout);

        loadingDialog = new ProgressDialog(this, R.style.MyTheme);
        loadingDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCancelable(true);

        appDatabase= new AppDatabase(this);

        // Read before the permission request is made, so the adapter gets the permission state as
        // it was when the screen opened.
        storageGranted = AppUtils.hasStoragePermission(this);
        AppUtils.requestStoragePermission(this, permissionRequestCode);



    }
    private void initData() {
        // Cached rows are shown at once without a network call, and loadedCount takes their number
        // so the next appended page starts after them.
        appList = appDatabase.getMoreApps();

        if (appList.size() > 0) {
            loadedCount = appList.size();
            setupRecyclerView();
        } else if (connectionHelper.isNetworkConnected(this)) {
            loadingDialog.show();
            // Request code 1 asks for the first page (loadedCount is still 0 here, since the cache
            // was empty), and onLoaded treats its result as a full replacement.
            RequestTask requestTask = new RequestTask(getPackageName(), String.valueOf(Glob.moreAppsPageSize), String.valueOf(loadedCount),1);
            requestTask.listener = this;
            requestTask.execute();
        } else {
            Toast.makeText(this, "No internet", Toast.LENGTH_SHORT).show();
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (connectionHelper.isNetworkConnected(MoreAppActivity.this)) {
                    // Starting again from offset 0 with request code 1 makes onLoaded replace the
                    // whole list and cache rather than append; the swipe indicator takes the place
                    // of the dialog.
                    loadedCount = 0;
                    RequestTask requestTask = new RequestTask(getPackageName(), String.valueOf(Glob.moreAppsPageSize), String.valueOf(loadedCount),1);
                    requestTask.listener = MoreAppActivity.this;
                    requestTask.execute();
                } else {
                    // When offline, the indicator is stopped at once, since no response will
                    // arrive to stop it.
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Uses request code 2, which appends starting at offset loadedCount. The loading flag keeps
     * the scroll listener from sending duplicate requests until onLoaded or onFailed runs.
     * Nothing is sent, and loading stays false, when offline.
     */
    private void loadMoreApps() {
        if (connectionHelper.isNetworkConnected(this)) {
            loadingDialog.show();
            loading = true;
            RequestTask requestTask = new RequestTask(getPackageName(), String.valueOf(Glob.moreAppsPageSize), String.valueOf(loadedCount), 2);
            requestTask.listener = this;
            requestTask.execute();
        }
    }

    private void setupRecyclerView() {
        refreshLayout.setVisibility(View.VISIBLE);
        // A new layout manager is made on each call, so the column count follows the current
        // orientation.
        final GridLayoutManager layoutManager = new GridLayoutManager(appRecyclerView.getContext(), getColumnCount());
        appRecyclerView.setLayoutManager(layoutManager);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Each cell leaves 0.8 of a column as spacing, and its height is 1.5 times its width: a
        // 1080-pixel-wide portrait screen gives 1080 / 4.8 = 225 wide and 225 + 112 = 337 high.
        itemWidth = (int) (displayMetrics.widthPixels / (getColumnCount() + 0.8));
        itemHeight = itemWidth + itemWidth / 2;

        appAdapter = new MoreAppsAdapter(this, appList, storageGranted, itemWidth, itemHeight);
        appRecyclerView.setAdapter(appAdapter);

        // The listener of an earlier layout manager is dropped, or each would ask for pages.
        appRecyclerView.clearOnScrollListeners();
        appRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // True once the last item is on screen: with the first visible item at 16, 4
                // children and 20 items, 16 + 4 = 20 meets the total and the next page is
                // requested.
                if ((pastVisibleItems + visibleItemCount) >= totalItemCount) {
                    //End of list
                    if (visibleItemCount >= 0) {
                        if (!loading) {
                            loadMoreApps();
                        }
                    }
                }
            }
        });
    }

    private int getColumnCount() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnCount = 4;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 6;
        }
        return columnCount;
    }


    @Override
    public void onLoaded(String response, int requestCode, AppListResult result) {
        // The dialog, the flag and the refresh indicator are reset before the request code is
        // checked, so they return to idle whatever the response holds.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loading = false;
        refreshLayout.setRefreshing(false);
        switch (requestCode) {
            case 1:
                try {
                    // An empty page, exactly "[]" plus a newline, sets loading so the scroll
                    // listener stops requesting until a later response resets it; any other text
                    // is parsed as a JSON array, and a parse error is only printed.
                    if (response.equals("[]\n")) {
                        loading = true;
                    } else {
                        jsonArray = new JSONArray(response);
                        // A fresh list replaces the old one, and the cached rows and the hidden
                        // directory are cleared, so the new first page stands alone both in memory
                        // and in the database.
                        appList = new ArrayList<>();
                        appList.clear();

                        appDatabase.clearMoreApps();
                        connectionHelper.clearHiddenDirectory();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            currentApp = jsonArray.getJSONObject(i);
                            if (currentApp != null) {
                                AppItem newApp = new AppItem();
                                // optInt and optString give 0 and an empty string for missing
                                // keys; text fields pass through Html.fromHtml to decode markup
                                // and entities, while icon, priority and entry date are kept as
                                // they are.
                                newApp.assignAppId = currentApp.optInt("Assignapp_ID");
                                newApp.assignAppPackage = Html.fromHtml(currentApp.optString("Assignapp_Package")).toString();
                                newApp.appName = Html.fromHtml(currentApp.optString("App_Name")).toString();
                                newApp.appPackage = Html.fromHtml(currentApp.optString("App_Package")).toString();
                                newApp.appLink = Html.fromHtml(currentApp.optString("App_Link")).toString();
                                newApp.appIcon = currentApp.optString("App_Icon");
                                newApp.priorityId = currentApp.optString("PriorityID");
                                newApp.description = Html.fromHtml(currentApp.optString("Description")).toString();
                                newApp.entryDate = currentApp.optString("EntryDate");

                                appDatabase.addMoreApp(newApp.assignAppId, newApp.assignAppPackage, newApp.appName, newApp.appPackage,
                                        newApp.appLink, newApp.appIcon, newApp.priorityId, newApp.description, newApp.entryDate);

                                appList.add(newApp);
                                loadedCount++;
                            }
                        }
                        if(appList!=null){
                            // A new adapter is built because appList now refers to a new list that
                            // the old adapter does not hold.
                            setupRecyclerView();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 2:
                try {
                    if (response.equals("[]\n")) {
                        loading = true;
                    } else {
                        jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            currentApp = jsonArray.getJSONObject(i);
                            if (currentApp != null) {
                                AppItem newApp = new AppItem();
                                newApp.assignAppId = currentApp.optInt("Assignapp_ID");
                                newApp.assignAppPackage = Html.fromHtml(currentApp.optString("Assignapp_Package")).toString();
                                newApp.appName = Html.fromHtml(currentApp.optString("App_Name")).toString();
                                newApp.appPackage = Html.fromHtml(currentApp.optString("App_Package")).toString();
                                newApp.appLink = Html.fromHtml(currentApp.optString("App_Link")).toString();
                                newApp.appIcon = currentApp.optString("App_Icon");
                                newApp.priorityId = currentApp.optString("PriorityID");
                                newApp.description = Html.fromHtml(currentApp.optString("Description")).toString();
                                newApp.entryDate = currentApp.optString("EntryDate");

                                // Appended rows are also written to the cache, so the next launch
                                // shows every page loaded so far without going to the network.
                                appDatabase.addMoreApp(newApp.assignAppId, newApp.assignAppPackage, newApp.appName, newApp.appPackage,
                                        newApp.appLink, newApp.appIcon, newApp.priorityId, newApp.description, newApp.entryDate);

                                appList.add(newApp);
                                loadedCount++;
                            }
                        }
                        // The adapter holds appList, so the grid keeps its scroll position.
                        appAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    /**
     * Stops the refresh indicator and the dialog, and clears the loading flag so the next scroll to
     * the end asks again. The loaded count is left as it was.
     */
    @Override
    public void onFailed(String response, int requestCode, AppListResult result) {
        loading = false;
        refreshLayout.setRefreshing(false);
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run first, because initData uses the dialog, the database and the helper
        // it creates.
        setContentView(R.layout.activity_more_app);
        initViews();
        initData();
    }
}
