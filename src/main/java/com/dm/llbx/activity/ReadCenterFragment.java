/*
 * Shows a paged list of AppInfo rows fetched in the background by GetReadInfoThread, which is run
 * through ThreadPoolUtil. The first page is requested in init and comes back to handler, which
 * replaces infos_list. Each tap on the load-more text requests page pageNum, and that reply comes
 * back to handler_more, which appends to infos_list. Both handlers parse the reply's "list",
 * filter it through ADInfoHelper and then OtherSdk.checkJDs, refresh the adapter (which reads
 * infos_list directly) and record the shown items with ADRecord.appShow. A receiver registered in
 * init and removed in onDestroyView redraws the rows when a download finishes or a package is
 * installed.
 */
package com.dm.llbx.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.codelib.download.DownLServiceUtil;
import com.dm.codelib.utils.ImageDownloader;
import com.dm.codelib.utils.LOG;
import com.dm.codelib.utils.TextUtil;
import com.dm.host.EntranceActivity;
import com.dm.host.MyListView;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.common.ADRecord;
import com.dm.llbx.common.App;
import com.dm.llbx.common.ViewOm;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.other.OtherSdk;
import com.dm.llbx.thread.GetReadInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读列表Fragment
 */
public class ReadCenterFragment extends Fragment implements View.OnClickListener {
    /**
     * Also used by loadImg to find the row that currently carries an image tag.
     */
    private MyListView mListView;

    //返回 标题
    private ImageView img_back;
    private TextView tv_title;


    //加载更多的控件
    private View load_more_layout;
    /**
     * Swaps places with load_more_loading: hidden while a request is out, shown again when a reply
     * arrives.
     */
    private TextView load_more_tv;
    private View load_more_loading;

    //自定义List Adapter
    private MainListAdapter mAdapter;

    //全部数据
    private ArrayList<AppInfo> infos_list = new ArrayList<>();

    /**
     * One instance is registered under two filters in init, and the single unregister call in
     * onDestroyView removes both.
     */
    private RefreshDownLoadListBroadcast refreshDownLoadListBroadcast;
    private RelativeLayout re_top;

    /**
     * The page the next load-more tap will ask for. It is set to 2 once the first request is sent
     * and is raised only by handler_more.
     */
    private int pageNum;

    /**
     * 首页数据Handler
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // A message that arrives after the fragment is detached is dropped, since
            // getActivity() would give no context for the toast or the filtering calls.
            if (ReadCenterFragment.this == null || !ReadCenterFragment.this.isAdded())
                return;
            switch (msg.what) {
                //处理异常
                case -1:
                    Toast.makeText(getActivity(), "网络异常!", Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    String resultStr = (String) msg.obj;
                    if (TextUtil.notNull(resultStr)) {
                        try {
                            JSONObject obj = new JSONObject(resultStr);
                            //有list的话
                            if (obj.has("list")) {
                                infos_list = new ArrayList<>();

                                JSONArray array = obj.getJSONArray("list");
                                // Only items that ADInfoHelper judges showable reach checkJDs, and
                                // only what checkJDs hands back to ok() is displayed.
                                infos_list = ADInfoHelper.getCanShowAppInfoArray(getActivity(), array, false);

                                OtherSdk.checkJDs(getActivity(), infos_list, new OtherSdk.TasksListener() {
                                    @Override
                                    public void ok(ArrayList<AppInfo> apps) {
                                        // The filtered list (empty for none) replaces infos_list.
                                        // The adapter reads this field directly, so the
                                        // reassignment must come before notifyDataSetChanged.
                                        infos_list = apps != null ? apps : new ArrayList<AppInfo>();
                                        // An empty result skips the refresh and the show record,
                                        // so appShow is never called with an empty group.
                                        if (infos_list != null && infos_list.size() > 0) {
                                            mAdapter.notifyDataSetChanged();

                                            // appShow takes a list of groups. Each call here sends
                                            // one group: the page just shown, with the same code 6
                                            // that getView passes to ViewOm.
                                            ArrayList<ArrayList<AppInfo>> record = new ArrayList<ArrayList<AppInfo>>();
                                            record.add(infos_list);
                                            //收集广告展示数据
                                            ADRecord.appShow(getActivity(), record, 6);
                                        }
                                    }
                                });

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached for every what-1 reply, including an empty string, a JSON error or a
                    // missing "list", so the user can still try the next page.
                    load_more_layout.setVisibility(View.VISIBLE);


                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 更多
     */
    private Handler handler_more = new Handler() {
        public void handleMessage(Message msg) {
            if (ReadCenterFragment.this == null || !ReadCenterFragment.this.isAdded())
                return;
            // Done before the switch so every reply, errors included, restores the tappable text
            // and hides the spinner.
            load_more_tv.setVisibility(View.VISIBLE);
            load_more_loading.setVisibility(View.INVISIBLE);
            switch (msg.what) {
                //处理异常
                case -1:
                    Toast.makeText(getActivity(), "网络异常!", Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    String resultStr = (String) msg.obj;
                    if (TextUtil.notNull(resultStr)) {
                        try {
                            JSONObject obj = new JSONObject(resultStr);
                            // Raised once the reply parses, before "list" is checked. After the
                            // first load pageNum is 2, a tap asks for page 2, and a parsed reply
                            // moves it to 3; a JSONException leaves it at 2.
                            pageNum++;
                            //有list的话
                            if (obj.has("list")) {
                                JSONArray array = obj.getJSONArray("list");
                                final ArrayList<AppInfo> infoArray = ADInfoHelper.getCanShowAppInfoArray(getActivity(), array, false);

                                OtherSdk.checkJDs(getActivity(), infoArray, new OtherSdk.TasksListener() {
                                    @Override
                                    public void ok(ArrayList<AppInfo> apps) {
                                        // An empty filtered page is treated as the end: the text
                                        // changes and the listener is removed, so later taps send
                                        // nothing.
                                        if (apps != null && apps.size() > 0) {

                                            for (AppInfo info : apps) {
                                                // Added in reply order after the rows already shown.
                                                // Only the new page is passed to appShow below.
                                                infos_list.add(info);
                                            }
                                            mAdapter.notifyDataSetChanged();

                                            ArrayList<ArrayList<AppInfo>> record = new ArrayList<ArrayList<AppInfo>>();

                                            record.add(apps);
                                            //收集广告展示数据
                                            ADRecord.appShow(getActivity(), record, 6);

                                            load_more_tv.setText("加载更多信息");
                                        } else {
                                            load_more_tv.setText("没有更多信息");
                                            load_more_tv.setOnClickListener(null);
                                        }
                                    }
                                });


                            } else {
                                // A reply with no "list" key ends paging in the same way as an
                                // empty page.
                                load_more_tv.setText("没有更多信息");
                                load_more_tv.setOnClickListener(null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id is looked up by name at run time. With a null parent, the layout params of
        // the layout's root are not applied.
        View mView = inflater.inflate(App.getIdByName(getActivity(), "layout", "dm_readcenter_main"), null);
        init(mView);
        return mView;
    }

    /**
     * 初始化控件
     */
    private void init(View mView) {
        img_back = (ImageView) mView.findViewById(App.getIdByName(getActivity(), "id", "dm_readcenter_img_back"));
        tv_title = (TextView) mView.findViewById(App.getIdByName(getActivity(), "id", "dm_readcenter_tv_title"));
        tv_title.setText(getString(App.getIdByName(getActivity(), "string", "dm_readcenter_title")));
        img_back.setOnClickListener(this);

        load_more_layout = mView.findViewById(App.getIdByName(getActivity(), "id", "dm_readcenter_load_more_layout"));
        // Kept hidden until the first page's reply arrives in handler.
        load_more_layout.setVisibility(View.GONE);

        load_more_tv = (TextView) mView.findViewById(App.getIdByName(getActivity(), "id", "dm_readcenter_load_more_tv"));
        load_more_tv.setText("加载更多信息");
        load_more_tv.setVisibility(View.VISIBLE);
        load_more_loading = mView.findViewById(App.getIdByName(getActivity(), "id", "dm_readcenter_load_more_loading"));
        load_more_loading.setVisibility(View.INVISIBLE);

        mListView = (MyListView) mView.findViewById(App.getIdByName(getActivity(), "id", "dm_readcenter_listview"));
        mListView.setDividerHeight(0);
        mAdapter = new MainListAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        //监听下载完成和应用安装广播
        refreshDownLoadListBroadcast = new RefreshDownLoadListBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownLServiceUtil.getBROADCAST_DOWNLOAD_OK(getActivity()));
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED intents carry a package: data URI, and a filter with no data scheme
        // would not match them.
        packageFilter.addDataScheme("package");
        getActivity().registerReceiver(refreshDownLoadListBroadcast, filter);
        getActivity().registerReceiver(refreshDownLoadListBroadcast, packageFilter);


        // The post-increment sends page 1 and leaves pageNum at 2 for the first load-more tap.
        pageNum = 1;
        ThreadPoolUtil.doThread(new GetReadInfoThread(handler, App.getUserBaseDeviceInfo(getActivity()), getActivity(),
                pageNum++));

        //加载更多数据
        load_more_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pageNum moves on when a page's reply is read, not when the request is sent, so a
                // tap after a failed page asks for that page again.
                ThreadPoolUtil.doThread(new GetReadInfoThread(handler_more, App.getUserBaseDeviceInfo(getActivity()),
                        getActivity(), pageNum));
                // The text is hidden while a request is out, so it can't be tapped again until
                // handler_more restores it.
                load_more_tv.setVisibility(View.INVISIBLE);
                load_more_loading.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * 销毁
     */
    public void onDestroyView() {
        // Pairs with the registrations made in init on each onCreateView. Without this, the
        // activity would keep the receiver after the view is gone.
        getActivity().unregisterReceiver(refreshDownLoadListBroadcast);
        super.onDestroyView();
    }


    /**
     * 下载完成或应用安装广播监听
     */
    class RefreshDownLoadListBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions only refresh the adapter, so getView runs again for the visible rows
            // and the ViewOm calls rebind each one. The null checks cover a broadcast that arrives
            // before the adapter exists.
            if (intent.getAction().equals(DownLServiceUtil.getBROADCAST_DOWNLOAD_OK(context))) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 自定义ListView适配器
     */
    class MainListAdapter extends BaseAdapter {
        //这个类也是用来加载xml文件中的View
        private LayoutInflater layoutInflater;

        public MainListAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        //下面四个方法也是必须重写的，作用是设定list的数目、每项、id、还有具体内容
        @Override
        public int getCount() {
            // Read on every call, so reassigning infos_list in handler takes effect at the next
            // refresh.
            return infos_list.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null for every position and 0 as the id, so anything that relies on getItem
            // or getItemId gets no row data.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * 为每个list项加载具体内容
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are built from infos_list itself. The position has to be within its current
            // size, which holds as long as every change to the list is followed by
            // notifyDataSetChanged.
            final AppInfo info = infos_list.get(i);
            ViewHolder holder;
            // Row views are reused. The holder kept in the view's tag saves repeated findViewById
            // lookups, and every field below is set again on each call so no old row's values are
            // left behind.
            if (view == null) {
                view = layoutInflater.inflate(App.getIdByName(getActivity(), "layout", "dm_readlist"), null);
                holder = new ViewHolder();
                holder.content = (LinearLayout) view.findViewById(App.getIdByName(getActivity(), "id", "dm_readlist_content"));
                holder.name = (TextView) view.findViewById(App.getIdByName(getActivity(), "id", "dm_readlist_txt_name"));
                holder.state = (TextView) view.findViewById(App.getIdByName(getActivity(), "id", "dm_readlist_txt_state"));
                holder.title = (TextView) view.findViewById(App.getIdByName(getActivity(), "id", "dm_readlist_txt_title"));
                holder.read = (TextView) view.findViewById(App.getIdByName(getActivity(), "id", "dm_readlist_txt_read"));
                holder.pic = (ImageView) view.findViewById(App.getIdByName(getActivity(), "id", "dm_readlist_img_pic"));
                holder.desc = (TextView) view.findViewById(App.getIdByName(getActivity(), "id", "dm_readlist_txt_desc"));

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ViewOm.setTextView(getActivity(), holder.read, info, 6);
            ViewOm.setBaseView(getActivity(), holder.content, info, 6);

            holder.name.setText(info.getAppName());
            // A book with no state shows the fixed text "完结".
            holder.state.setText(TextUtil.notNull(info.getBookState()) ? info.getBookState() : "完结");
            holder.title.setText(info.getAppCategory() + " · " + info.getDownloadNums());
            // Overrides the text set on the line above, and hides the title when neither part is
            // present.
            setOneView(info, holder.title);
            // The tag joins the icon URL with the position, so the same URL at two positions gets
            // two tags. A URL ending in a.png at row 3 gets a tag ending in a.png3. loadImg
            // matches on this tag.
            holder.pic.setTag(info.getAppIconUrl() + i);
            if (TextUtil.notNull(info.getAppIconUrl())) {
                loadImg(info.getAppIconUrl(), info.getAppIconUrl() + i, holder.pic);
            } else {
                // Rows with no icon URL get the placeholder drawable at once, so a reused view
                // does not keep the previous row's picture.
                holder.pic.setImageResource(App.getIdByName(getActivity(), "drawable", "dm_img_empty"));
            }
            LOG.v(info.getLongMs() + "info.getLongMs()");
            holder.desc.setText(info.getLongMs());
            return view;

        }


    }


    /**
     * With category "Novel" and count "1.2万", the title reads "Novel · 1.2万". With only one of
     * them, that one is shown alone. With neither, the title is GONE.
     */
    private void setOneView(AppInfo info, TextView title) {
        if (TextUtil.notNull(info.getAppCategory()) && TextUtil.notNull(info.getDownloadNums())) {
            title.setText(info.getAppCategory() + " · " + info.getDownloadNums());
            title.setVisibility(View.VISIBLE);
        } else if (TextUtil.notNull(info.getAppCategory())) {
            title.setText(info.getAppCategory());
            title.setVisibility(View.VISIBLE);
        } else if (TextUtil.notNull(info.getDownloadNums())) {
            title.setText(info.getDownloadNums());
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

    }

    /**
     * The bitmap goes to the view that currently carries the tag. If no view carries it, the
     * bitmap goes to the view passed in, while that still carries the tag.
     */
    private void loadImg(String url, final String tag, final ImageView view) {
        ImageDownloader.imageDownload(url, getActivity(), new ImageDownloader.OnImageDownload() {
            @Override
            public void onDownloadSucc(Bitmap bit, String path) {
                // A null bitmap changes nothing, and the view keeps whatever image it had.
                if (bit != null) {
                    // Searching the list by tag finds the view now showing this row, even if the
                    // view passed in has since been reused for another position.
                    ImageView img = (ImageView) mListView.findViewWithTag(tag);
                    if (img != null) {
                        img.setImageBitmap(bit);
                    } else if (tag.equals(view.getTag())) {
                        view.setImageBitmap(bit);
                    }
                }
            }
        }, 300);
    }


    /**
     * 声明控件对象
     */
    static class ViewHolder {
        /**
         * Filled once per inflated row in getView and reused whenever the view is recycled.
         */
        LinearLayout content;
        TextView name;
        TextView state;
        TextView title;
        TextView read;
        ImageView pic;
        TextView desc;
    }


    /**
     * Only the back image is given this listener. The fragment steps back only when its host is an
     * EntranceActivity; under any other activity the tap does nothing.
     */
    @Override
    public void onClick(View view) {
        if (this.getActivity() instanceof EntranceActivity) {
            ((EntranceActivity) this.getActivity()).backFragment();
        }

    }
}
