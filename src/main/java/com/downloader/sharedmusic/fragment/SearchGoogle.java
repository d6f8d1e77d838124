/*
 * Shows search results from GoogleConnect, loaded one page at a time into a RecyclerView.
 * getGoogleData asks for the current page with the query and sortType. onResult may offer a
 * spelling correction once, then turns each result into a string map and adds only audio or
 * unknown file types to the adapter. The first load starts from onCreateView at tab position 0, or
 * from loadData. After that, scrolling to the end fetches the next page while loadmore is true and
 * no request is running. Error text appears in the info panel only when the first page fails.
 */
package com.downloader.sharedmusic.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloader.sharedmusic.R;
import com.downloader.sharedmusic.activity.Search;
import com.downloader.sharedmusic.adapter.SearchGoogleAdapter;
import com.downloader.sharedmusic.utils.Facebook;
import com.downloader.sharedmusic.utils.GlobalUtils;
import com.downloader.sharedmusic.utils.GoogleConnect;
import com.downloader.sharedmusic.utils.ProgressInfo;
import com.downloader.sharedmusic.utils.SmartPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGoogle extends Fragment {
    private LinearLayout info;
    private TextView textinfo;
    private Resources res;
    private SearchGoogleAdapter adapter;
    private ArrayList<HashMap<String, String>> listitems;
    /**
     * correctedQuery keeps the suggestion from the last spelling reply. sortType is passed on to
     * GoogleConnect unchanged.
     */
    private String query, correctedQuery, sortType;
    private Activity activity;
    private GlobalUtils globalUtils;
    /**
     * Zero-based page index. It is advanced after every non-empty result set up to 4, so at most
     * five pages are requested.
     */
    private int page = 0;
    private boolean onLoading = false, hasLoaded = false, hasFinished = false, loadmore = false;
    /**
     * checkSpelling enables the correction offer, and showSpelling makes sure the dialog appears
     * at most once per fragment. getSpelling is not read anywhere in this class.
     */
    private Boolean getSpelling = false, checkSpelling = false, showSpelling = false;
    private ProgressInfo progressInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        res = getResources();
        activity = getActivity();
        globalUtils = new GlobalUtils(getActivity());
        progressInfo = new ProgressInfo(getActivity());
        SmartPreferences smartPreferences = new SmartPreferences(getActivity());
        info = view.findViewById(R.id.info);
        textinfo = view.findViewById(R.id.textinfo);
        NestedScrollView nestedScroll = view.findViewById(R.id.nestedScroll);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);
        Facebook facebook = new Facebook(getActivity());
        //Arguments
        Bundle bundle = getArguments();
        listitems = new ArrayList<>();
        adapter = new SearchGoogleAdapter(getActivity(), listitems, facebook, smartPreferences, res);
        recyclerView.setAdapter(adapter);
        if(bundle != null){
            query = bundle.getString("query");
            if(query != null && !query.isEmpty()){
                sortType = bundle.getString("sortType");
                // Spelling suggestions are checked only when sortType is present but empty; a
                // missing sortType leaves checkSpelling false.
                if(sortType != null && sortType.isEmpty()){
                    checkSpelling = true;
                }
                int position = bundle.getInt("position");
                // Only the fragment at position 0 loads immediately; others wait for loadData.
                if(!hasLoaded && !hasFinished && position == 0){
                    getGoogleData();
                }
                if(nestedScroll != null){
                    nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            // The request fires only when the remaining scroll distance is exactly
                            // 0. For example, a child bottom of 1500 with height 700 and scrollY
                            // 800 gives 0, and the view is at the end.
                            View view = v.getChildAt(v.getChildCount() - 1);
                            int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));
                            if (diff == 0 && loadmore && !onLoading) {
                                getGoogleData();
                            }
                        }
                    });
                }
            }
            else {
                setError(res.getString(R.string.general_error,"query null or empty"));
            }
        }
        else {
            setError(res.getString(R.string.general_error,"bundle null"));
        }
        return view;
    }

    /**
     * Does nothing once a request has started or a non-empty page has arrived.
     */
    public void loadData(){
        if(!hasLoaded && !hasFinished){
            getGoogleData();
        }
    }

    private void getGoogleData(){
        // Set before the request, so even a failed first load keeps loadData from trying again.
        hasLoaded = true;
        GoogleConnect googleConnect = new GoogleConnect(getActivity(), query, page, sortType, globalUtils, new GoogleConnect.OnConnectResponse() {

            @Override
            public void onConnect() {
                onLoading = true;
                if(progressInfo != null){
                    progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                    progressInfo.showing();
                }
            }

            @Override
            public void onResult(JSONObject jsonObject) {
                // Cleared first so the scroll listener can fetch again once this reply is handled,
                // whatever its outcome.
                onLoading = false;
                if(progressInfo != null){
                    progressInfo.diss();
                }
                try {
                    if(jsonObject != null){
                        // The suggestion is taken only from a "spelling" object whose type is
                        // SPELL_CORRECTED_RESULTS and which has a non-null correctedQuery. Setting
                        // showSpelling before the dialog keeps later pages from asking again.
                        if(jsonObject.has("spelling") && !jsonObject.isNull("spelling")
                                && checkSpelling && !showSpelling){
                            JSONObject spelling = jsonObject.getJSONObject("spelling");
                            if(spelling.has("type") && !spelling.isNull("type")
                                    && StringUtils.equals(spelling.getString("type"), "SPELL_CORRECTED_RESULTS")
                                    && spelling.has("correctedQuery") && !spelling.isNull("correctedQuery")){
                                correctedQuery = spelling.getString("correctedQuery");
                                showSpelling = true;
                                spellingShow(correctedQuery);
                            }
                        }
                        if(jsonObject.has("results")){
                            JSONArray results = jsonObject.getJSONArray("results");
                            int resultscount = results.length();
                            // An empty page stops paging. The not-found message is shown only when
                            // nothing was ever loaded, that is on page 0.
                            if(resultscount == 0){
                                loadmore = false;
                                if(page == 0){
                                    setError(res.getString(R.string.search_notfound, query));
                                }
                            }
                            else {
                                for(int i = 0; i < resultscount; i++){
                                    HashMap<String, String> map = new HashMap<>();
                                    JSONObject item = results.getJSONObject(i);
                                    // A result missing titleNoFormatting or unescapedUrl throws,
                                    // which ends this page in the catch block. Items inserted
                                    // before it are kept, but page and loadmore are not updated.
                                    String title = item.getString("titleNoFormatting");
                                    String uri = item.getString("unescapedUrl");
                                    String thumb = "";
                                    if(item.has("richSnippet")){
                                        JSONObject richSnippet = item.getJSONObject("richSnippet");
                                        // isNull is also true when cseImage is absent, so a
                                        // richSnippet without an image leaves thumb empty.
                                        if(!richSnippet.isNull("cseImage")){
                                            thumb = richSnippet.getJSONObject("cseImage").getString("src");
                                        }
                                    }
                                    String filetype = globalUtils.FileType(uri);
                                    // Underscores in titles are shown as spaces.
                                    title = title.replace("_", " ");
                                    map.put("dataType", "content");
                                    map.put("titleNoFormatting", title);
                                    map.put("unescapedUrl", uri);
                                    map.put("filetype", filetype);
                                    // Thumbnails matching any of these three substrings are stored
                                    // as empty, the same as having no thumbnail.
                                    if(!thumb.isEmpty() && !StringUtils.containsIgnoreCase(thumb, "static.4shared.com") && !StringUtils.containsIgnoreCase(thumb, "general.png") && !StringUtils.containsIgnoreCase(thumb, "no-cover-d1-music.png")){
                                        map.put("thumb", thumb);
                                    }
                                    else{
                                        map.put("thumb", "");
                                    }
                                    //remove all img file
                                    if(StringUtils.equals(filetype,"file_audio") || StringUtils.equals(filetype,"file_unknown")){
                                        adapter.insertItem(map, uri);
                                    }
                                }
                                // page runs from 0 to 4. After the reply for page 4 it stays at 4
                                // and loadmore turns off.
                                if(page < 4){
                                    page++;
                                    loadmore = true;
                                }
                                else{
                                    loadmore = false;
                                }
                                // Set only after a non-empty result array, which blocks further
                                // loadData calls.
                                hasFinished = true;
                            }
                        }
                        else {
                            if(page == 0){
                                setError(res.getString(R.string.general_error,"jsonObject results not found"));
                            }
                        }
                    }
                    else {
                        if(page == 0){
                            setError(res.getString(R.string.general_error, "jsonObject null"));
                        }
                    }
                }
                catch (JSONException e){
                    if(page == 0){
                        setError(res.getString(R.string.general_error,e.getMessage()));
                    }
                }
            }
        });
        googleConnect.execute();
    }

    private void setError(String msg){
        if(progressInfo != null){
            progressInfo.diss();
        }
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }

    /**
     * Offers the corrected query in a dialog. Yes opens a new Search activity with that query and
     * the slide animations, and No just closes the dialog. The dialog is not shown if the activity
     * is finishing.
     */
    private void spellingShow(final String correctedQuery){
        if(activity != null && correctedQuery != null && !correctedQuery.isEmpty()){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
            builder
                    .setMessage(res.getString(R.string.search_spelling,correctedQuery))
                    .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intentSearch = new Intent(activity, Search.class);
                            intentSearch.putExtra("query", correctedQuery);
                            startActivity(intentSearch);
                            activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        }
                    })
                    .setNeutralButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            if(!activity.isFinishing()){
                alert.show();
            }
        }
    }
}
