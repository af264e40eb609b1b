/*
 * Lists the current project's visitor QR codes from an admin REST endpoint and lets the user
 * search, sort, refresh, view and delete them. The one qrCodeList is handed to the adapter and
 * changed only in place: searchQrCodes clears and refills it, and requestDelete removes a single
 * row, with the adapter notified after each change. Reloads come from the first bind, the search
 * icon, the keyboard search action, the two sort headers, pull to refresh and a
 * refreshVisitorQrCode bus event. Every reload after the first passes currentSort and the current
 * search text. Tapping a row's QR icon opens a dialog whose download asks for storage permission
 * and then posts a download_qrcode event.
 */
package com.brirolor.wirelesstalk.page.visitor;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brirolor.code.http.RestClient;
import com.brirolor.code.http.RestClientBuilder;
import com.brirolor.code.mvp.view.PermissionBaseActivity;
import com.brirolor.code.mvp.view.base.BaseFragment;
import com.brirolor.code.ui.dialog.TipDialog;
import com.brirolor.code.utils.TimeUtil;
import com.brirolor.global.bean.Project;
import com.brirolor.global.bean.QrCodePage;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.global.resultcallback.ResultDataCallBack;
import com.brirolor.global.user.ProjectCache;
import com.brirolor.global.user.UserSessionCache;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.bean.QrCode;
import com.brirolor.wirelesstalk.page.qrcode.QrCodeDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VisitorListFragment extends BaseFragment implements View.OnClickListener{
    private RecyclerView rcv;
    private EditText edtSearchName;
    private ImageView imvSortTime;
    private ImageView imvSortReason;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shared with the adapter from initAdapter onward, so it is only cleared, added to or removed
     * from, never reassigned, and each change is followed by an adapter notification.
     */
    private List<QrCode> qrCodeList = new ArrayList<>();
    private QrCodeAdapter adapter;
    /**
     * Field name sent as the server sort key, either "effectiveTime" or "visitorReason". It is
     * always sorted descending because searchQrCodes appends " desc", so the sort-time header
     * sends "effectiveTime desc".
     */
    private String currentSort = "effectiveTime";

    @Override
    protected Object setLayout() {
        return R.layout.fragment_visitor_list;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState, View view) {
        // initViews must run first: the listeners set up next read swipeRefreshLayout and
        // edtSearchName, which are null until findView has filled them.
        initViews();
        initListeners();
        // ic_sort_y marks the active sort header and ic_sort_n the other, matching the default
        // currentSort.
        imvSortTime.setImageResource(R.drawable.ic_sort_y);
        imvSortReason.setImageResource(R.drawable.ic_sort_n);
        // The first load matches the default currentSort and the icons above. showLoading is
        // false, so no loading dialog is shown and a missing project gives no toast.
        searchQrCodes(false, "effectiveTime", edtSearchName.getText().toString());
    }

    private void initViews() {
        rcv = findView(R.id.rcv);
        edtSearchName = findView(R.id.edtSearchName);
        imvSortTime = findView(R.id.imvSortTime);
        imvSortReason = findView(R.id.imvSortReason);
        swipeRefreshLayout = findView(R.id.swipeRefreshLayout);
        // Runs after rcv has been found just above, since the layout manager and adapter are set
        // on it.
        initAdapter();
    }

    private void initAdapter() {
        rcv.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new QrCodeAdapter(qrCodeList, new QrCodeAdapter.OnQrCodeClickCallBack() {
            @Override
            public void onClickDelete(int position, QrCode bean) {
                // Deletion happens only after the user confirms; cancelling closes the dialog and
                // leaves the list untouched.
                showTipDialog(getString(R.string.is_confirm_delete_visitor_qrcode), new TipDialog.TipClickCallBack() {
                    @Override
                    public void onConfirm() {
                        requestDelete(position, bean);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

            @Override
            public void onClickQrCodeIcon(int position, QrCode bean) {
                showQrCode(bean);
            }
        });
        rcv.setAdapter(adapter);
    }

    private void showQrCode(QrCode bean)
    {
        // The QR content is the fixed prefix "tc.qr:" followed by the code id, so a code with id
        // 42 encodes "tc.qr:42".
        String codeInfo = "tc.qr:" + bean.getCodeId();
        QrCodeDialog dialog =new QrCodeDialog(getContext(), codeInfo, bean.getVisitorName(), new QrCodeDialog.OnDownloadCallback() {
            @Override
            public void requestPermission() {
                // Permission is asked only when the dialog requests a download. On allow, a
                // download_qrcode event with null data is posted for bus subscribers to act on; a
                // rejection does nothing.
                checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionBaseActivity.OnPermissionResultListener() {
                    @Override
                    public void onAllow() {
                        EventBus.getDefault().post(new EventData<>(EventAction.download_qrcode, null));
                    }

                    @Override
                    public void onReject() {

                    }
                });
            }
        });
        dialog.show();

    }

    private void requestDelete(final int position, QrCode bean)
    {
        Project currentProject = ProjectCache.get().getCurrentProject();
        if(currentProject==null)
        {
            showShort(getString(R.string.delete_qrcode_fail_projectinfo_err));
            return;
        }
        // Sends a DELETE for this code's id with the session user's access token as a bearer
        // header, showing a loading dialog while it runs.
        RestClient.builder()
                .loading(true, getContext())
                .url("/acs/adminapi/qrcodes/" + bean.getId())
                .header("Authorization", "Bearer " + UserSessionCache.get().getUser().getAccess_token())
                .callback(new ResultDataCallBack<Boolean>(Boolean.class) {
                    @Override
                    public void onSuccess(Boolean deleteResult) {
                        Log.d(TAG, "deleteQrCode onSuccess: " + deleteResult);
                        // The local row changes only when the server deleted the code, so a failed
                        // request leaves the list as it was. The row is found by id, as the list may
                        // have been reloaded since the tap.
                        for (int i = 0; Boolean.TRUE.equals(deleteResult) && i < qrCodeList.size(); i++) {
                            if (qrCodeList.get(i).getId().equals(bean.getId())) {
                                qrCodeList.remove(i);
                                adapter.notifyItemRemoved(i);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onFail(int errorCode, String info) {
                        Log.w(TAG, "deleteQrCode onFail: " + info);
                        // A failed request only logs and toasts, so the row stays in the list.
                        showShort("deleteQrCode onFail: " + info);
                    }
                })
                .build()
                .delete();
    }

    private void initListeners() {
        this.findView(R.id.imvSearch).setOnClickListener(this);
        this.findView(R.id.btnVisitorRegist).setOnClickListener(this);
        this.findView(R.id.vgSortTime).setOnClickListener(this);
        this.findView(R.id.vgSortReason).setOnClickListener(this);
        // Pull to refresh reloads without a dialog; the spinner is stopped in both the success and
        // failure callbacks of searchQrCodes.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                searchQrCodes(false, currentSort, edtSearchName.getText().toString());
            }
        });

        edtSearchName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Returning false for any other
                // action leaves the editor's default handling in place.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    searchQrCodes(true, currentSort, edtSearchName.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * When showLoading is true, a loading dialog is shown and a missing project produces a toast.
     * When false, both are skipped, as for the first load, pull refresh and event reload.
     */
    private void searchQrCodes(boolean showLoading, String sortType, String name)
    {
        Project currentProject = ProjectCache.get().getCurrentProject();
        if(currentProject==null)
        {
            if(showLoading)
                showShort(getString(R.string.search_qrcode_fail_projectinfo_err));
            return;
        }
        // Builds the GET request. orderBy is sortType plus " desc", so "visitorReason" becomes
        // "visitorReason desc", and projectId limits results to the current project.
        RestClientBuilder builder = RestClient.builder()
                .loading(showLoading, getContext())
                .url("/acs/adminapi/qrcodes/1/500")
                .header("Authorization", "Bearer " +UserSessionCache.get().getUser().getAccess_token())
                .param("orderBy", sortType + " desc")
                .param("projectId",currentProject.getId());
        // The name filter is sent only for non-empty text, so a blank search box asks for every
        // visitor of the project.
        if(!TextUtils.isEmpty(name))
            builder.param("visitorName",name);

        builder.callback(new ResultDataCallBack<QrCodePage>(QrCodePage.class) {
                    @Override
                    public void onSuccess(QrCodePage qrCodePage) {
                        Log.d(TAG, "searchQrCode onSuccess: " + qrCodePage);
                        // Clearing first makes each response replace the list instead of appending
                        // to it; a null page or null data array leaves the list empty.
                        qrCodeList.clear();
                        if(qrCodePage!=null&&qrCodePage.getDataArray()!=null)
                        {
                            for(QrCode bean : qrCodePage.getDataArray()) {
                                // Rows are kept only when their projectId equals the id of the
                                // project captured at request time, so rows for any other project
                                // are dropped even if the server returned them.
                                if (bean.getProjectId().equals(currentProject.getId())) {
                                    // Both times are converted from the server's UTC strings
                                    // through TimeUtil and written back into the bean, so the
                                    // adapter shows the converted text rather than the raw value.
                                    String startTime = TimeUtil.dateToyyyy_MM_dd_HH_mm(TimeUtil.utcStringToDate(bean.getEffectiveTime()));
                                    bean.setEffectiveTime(startTime);
                                    Log.d(TAG,"searchQrCode onSuccess: startTime = " + startTime);
                                    String endTime = TimeUtil.dateToyyyy_MM_dd_HH_mm(TimeUtil.utcStringToDate(bean.getExpirationTime()));
                                    bean.setExpirationTime(endTime);
                                    qrCodeList.add(bean);
                                }
                            }
                        }
                        // A full data-set notification is used because the whole list may have
                        // changed, not just single rows.
                        adapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFail(int errorCode, String info) {
                        Log.w(TAG, "searchQrCode onFail: " + info);
                        showShort("searchQrCode onFail: " + info);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .get();
    }
    /**
     * Delivered on the main thread because the reload ends by touching the adapter and refresh
     * view. It reloads only for refreshVisitorQrCode and only while isAlive() is true, so no
     * request starts once the fragment is gone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventData eventData) {
        if(eventData.getEventAction()== EventAction.refreshVisitorQrCode && isAlive()){
            searchQrCodes(false, currentSort, edtSearchName.getText().toString());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnVisitorRegist) {
            startActivity(AddVisitorActivity.class);
        } else if (id == R.id.vgSortTime) {
            // Each sort header sets currentSort, swaps the two icons and reloads with a loading
            // dialog, keeping the current search text.
            currentSort = "effectiveTime";
            imvSortTime.setImageResource(R.drawable.ic_sort_y);
            imvSortReason.setImageResource(R.drawable.ic_sort_n);
            searchQrCodes(true, currentSort, edtSearchName.getText().toString());
        } else if (id == R.id.vgSortReason) {
            currentSort = "visitorReason";
            imvSortTime.setImageResource(R.drawable.ic_sort_n);
            imvSortReason.setImageResource(R.drawable.ic_sort_y);
            searchQrCodes(true, currentSort, edtSearchName.getText().toString());
        } else if (id == R.id.imvSearch) {
            searchQrCodes(true, currentSort, edtSearchName.getText().toString());
        }

    }

    @Override
    protected boolean useEventBus() {
        return true;
    }
}
