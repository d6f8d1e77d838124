/*
 * Runs a paged file search in two network stages and fills a RecyclerView with the results.
 * getDataServer sends the query, category, offset, a limit of 10 and the stored OAuth token pair
 * to SmartConnection. A successful reply yields apiurl, oauth and xclient, which get4shared hands
 * to Smart4shared to fetch the files. Each file is turned into a string map and inserted into the
 * adapter. A search starts from onCreateView when the tab position is 0, from loadData otherwise,
 * and later from the scroll listener. The flags hasLoaded, hasFinished, onLoading and loadmore,
 * shared by all these paths, decide when another request may start.
 */
package com.downloader.sharedmusic.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.sharedmusic.R;
import com.downloader.sharedmusic.adapter.Search4sharedAdapter;
import com.downloader.sharedmusic.utils.Facebook;
import com.downloader.sharedmusic.utils.GlobalUtils;
import com.downloader.sharedmusic.utils.ProgressInfo;
import com.downloader.sharedmusic.utils.Smart4shared;
import com.downloader.sharedmusic.utils.SmartConnection;
import com.downloader.sharedmusic.utils.SmartPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search4shared extends Fragment {
    private LinearLayout info;
    private TextView textinfo;
    private Resources res;
    private RecyclerView recyclerView;
    private Search4sharedAdapter adapter;
    private ArrayList<HashMap<String, String>> listitems;
    private ProgressInfo progressInfo;
    private String query, oauth_token, oauth_token_secret;
    private FragmentActivity activity;
    /**
     * offset moves up by 10 after every non-empty page while it is below maxOffset. Pages are
     * therefore requested at offsets 0, 10, ... 200: at offset 190 the step gives 200 with
     * loadmore still true, and the page at 200 turns loadmore off. categoryid is copied from the
     * arguments and sent unchanged with every request.
     */
    private int offset = 0, maxOffset = 200, categoryid = 0;
    /**
     * hasLoaded becomes true as soon as any request starts, and hasFinished after the first
     * non-empty page; together they stop loadData from starting a second first load. onLoading
     * covers the span between the start and finish callbacks, and loadmore allows scroll-triggered
     * paging.
     */
    private boolean hasLoaded = false, hasFinished = false, onLoading = false, loadmore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.search_fragment, container, false);
        res = getResources();
        activity = getActivity();
        final SmartPreferences smartPreferences = new SmartPreferences(activity);
        final GlobalUtils globalUtils = new GlobalUtils(activity);
        progressInfo = new ProgressInfo(activity);
        info = view.findViewById(R.id.info);
        textinfo = view.findViewById(R.id.textinfo);
        final NestedScrollView nestedScroll = view.findViewById(R.id.nestedScroll);
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);
        listitems = new ArrayList<>();
        //Arguments and Start
        Bundle bundle = getArguments();
        Facebook facebook = new Facebook(getActivity());
        adapter = new Search4sharedAdapter(getActivity(), listitems, globalUtils, res, facebook, smartPreferences);
        recyclerView.setAdapter(adapter);
        if(bundle != null){
            query = bundle.getString("query");
            if(query != null && !query.isEmpty()){
                oauth_token = smartPreferences.get_oauth_token();
                oauth_token_secret = smartPreferences.get_oauth_token_secret();
                categoryid = bundle.getInt("categoryid");
                int position = bundle.getInt("position");
                // Only the fragment at position 0 loads right away; fragments at other positions
                // stay empty until loadData is called on them.
                if(!hasLoaded && !hasFinished && position == 0){
                    getDataServer();
                }
                if(nestedScroll != null){
                    nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            // The last child's bottom minus the viewport's bottom edge gives the
                            // distance left to scroll. For example, a child bottom of 2000 with
                            // height 800 and scrollY 1200 gives 0, so the next page is requested
                            // only when the view is scrolled exactly to the end.
                            View view = v.getChildAt(v.getChildCount() - 1);
                            int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));
                            if (diff == 0 && loadmore && !onLoading) {
                                getDataServer();
                            }
                        }
                    });
                }
            }
            else {
                // With no usable query no request is made and no scroll listener is attached, so
                // the error text is the only content.
                setError(res.getString(R.string.general_error,"query null or empty"));
            }
        }
        else {
            setError(res.getString(R.string.general_error,"bundle null"));
        }
        return view;
    }

    /**
     * Entry point for fragments not loaded in onCreateView. It does nothing once a request has
     * been started or a page has arrived.
     */
    public void loadData(){
        if(!hasLoaded && !hasFinished){
            getDataServer();
        }
    }

    private void getDataServer(){
        // Set before the request is built, so a failed first request still blocks a later loadData
        // call.
        hasLoaded = true;
        try {
            JSONObject json = new JSONObject();
            json.put("action","searchFiles");
            json.put("query", query);
            json.put("category",categoryid);
            json.put("offset", offset);
            // The limit of 10 matches the step of 10 that get4shared adds to offset after a
            // non-empty page.
            json.put("limit",10);
            json.put("oauth_token", oauth_token);
            json.put("oauth_token_secret", oauth_token_secret);
            SmartConnection smartConnection = new SmartConnection(getActivity(), json.toString(), new SmartConnection.SmartResponse() {

                @Override
                public void onConnectionStart() {
                    onLoading = true;
                    if(progressInfo != null){
                        progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                        progressInfo.showing();
                    }
                }

                @Override
                public void onConnectionFinish(JSONObject smartContent) {
                    onLoading = false;
                    if(progressInfo != null){
                        progressInfo.diss();
                    }
                    if(smartContent != null){
                        try {
                            // A reply without an "error" key is treated as an error.
                            boolean error = true;
                            if(smartContent.has("error")){
                                error = smartContent.getBoolean("error");
                            }
                            if(!error){
                                String apiurl = null, oauth = null, xclient = null;
                                if(smartContent.has("apiurl") && smartContent.has("oauth")
                                        && smartContent.has("xclient")){
                                    apiurl = smartContent.getString("apiurl");
                                    oauth = smartContent.getString("oauth");
                                    xclient = smartContent.getString("xclient");
                                    if(apiurl == null || apiurl.isEmpty() || oauth == null || oauth.isEmpty()
                                            || xclient == null || xclient.isEmpty()){
                                        // Error text is shown only for the first page. On later
                                        // pages a failure is silent and leaves loadmore as it was,
                                        // so scrolling to the end again retries the same offset.
                                        if(offset == 0){
                                            setError(res.getString(R.string.general_error,"getDataServer smartContent data is empty"));
                                        }
                                        return;
                                    }
                                }
                                else {
                                    if(offset == 0){
                                        setError(res.getString(R.string.general_error,"getDataServer smartContent data null"));
                                    }
                                    return;
                                }
                                // get4shared() shows the progress dialog again with its own
                                // message and dismisses it when 4shared answers.
                                get4shared(xclient, apiurl, oauth);
                            }
                            else {
                                if(offset == 0){
                                    setError(res.getString(R.string.general_error,"getDataServer smartContent Unknow error"));
                                }
                            }
                        }
                        catch (JSONException e){
                            if(offset == 0){
                                setError(res.getString(R.string.general_error,"getDataServer smartContent " + e.getMessage()));
                            }
                        }
                    }
                    else {
                        if(offset == 0){
                            setError(res.getString(R.string.general_error,"getDataServer smartContent null"));
                        }
                    }
                }
            });
            // Runs asynchronously; the results arrive in the callbacks above, not on return.
            smartConnection.execute();
        }
        catch (JSONException e){
            if(offset == 0){
                setError(res.getString(R.string.general_error,"getDataServer " + e.getMessage()));
            }
        }
    }

    /**
     * Second stage: uses the apiurl, oauth and xclient values returned by the server to query the
     * file listing. Its callbacks manage onLoading and the progress dialog in the same way as the
     * first stage.
     */
    private void get4shared(String xclient, String apiurl, String oauth){
        Smart4shared smart4shared = new Smart4shared(getActivity(), apiurl, oauth, xclient, new Smart4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                onLoading = true;
                if(progressInfo != null){
                    progressInfo.setMsg(res.getString(R.string.getdatafrom4shared));
                    progressInfo.showing();
                }
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                if(progressInfo != null){
                    progressInfo.diss();
                }
                // Cleared before parsing, so the scroll listener may request the next page once
                // this one has been handled.
                onLoading = false;
                try {
                    if(jsonData != null){
                        if(jsonData.has("files")){
                            JSONArray files = jsonData.getJSONArray("files");
                            if(files.length() > 0){
                                for(int i = 0; i < files.length(); i++){
                                    HashMap<String, String> map = new HashMap<>();
                                    JSONObject data = files.getJSONObject(i);
                                    // getString throws if id, name, size, modified or downloads is
                                    // missing. That ends the loop through the catch block, keeping
                                    // the items already inserted from this batch and leaving
                                    // offset unadvanced.
                                    String id = data.getString("id");
                                    String name = data.getString("name");
                                    String size = data.getString("size");
                                    String modified = data.getString("modified");
                                    String hits = data.getString("downloads");
                                    String mimeType = "";
                                    if(data.has("mimeType")){
                                        mimeType = data.getString("mimeType");
                                    }
                                    String thumbnailUrl = "";
                                    // The isNull check stores a JSON null thumbnail as an empty
                                    // string rather than converting it to text.
                                    if(data.has("thumbnailUrl") && !data.isNull("thumbnailUrl")){
                                        thumbnailUrl = data.getString("thumbnailUrl");
                                    }
                                    // The "content" entry and the keys below are what the adapter
                                    // receives for each file; the downloads count is stored under
                                    // "hits".
                                    map.put("content", "files");
                                    map.put("id", id);
                                    map.put("name", name);
                                    map.put("size", size);
                                    map.put("modified", modified);
                                    map.put("mimeType", mimeType);
                                    map.put("thumbnailUrl", thumbnailUrl);
                                    map.put("hits", hits);
                                    adapter.insertItem(map, id);
                                }
                                if(offset < maxOffset){
                                    offset = offset + 10;
                                    loadmore = true;
                                }
                                else{
                                    loadmore = false;
                                }
                                // Set only after a non-empty page, which blocks any further
                                // loadData call.
                                hasFinished = true;
                            }
                            else {
                                // An empty list on the first page means the search found nothing.
                                // On a later page it only means the listing is exhausted, so
                                // paging stops.
                                if(offset == 0){
                                    setError(res.getString(R.string.search_notfound, query));
                                }
                                else {
                                    loadmore = false;
                                }
                            }
                        }
                        else {
                            if(offset == 0){
                                setError(res.getString(R.string.general_error,"files data not found"));
                            }
                        }
                    }
                    else {
                        if(offset == 0){
                            setError(res.getString(R.string.general_error,"get4shared jsonData null"));
                        }
                    }
                }
                catch (JSONException e){
                    if(offset == 0){
                        setError(res.getString(R.string.general_error,"get4shared " + e.getMessage()));
                    }
                }
            }
        });
        smart4shared.execute();
    }

    /**
     * Hides the progress dialog and shows the info panel with the message. Items already in the
     * list are kept.
     */
    private void setError(String msg){
        if(progressInfo != null){
            progressInfo.diss();
        }
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }

}
