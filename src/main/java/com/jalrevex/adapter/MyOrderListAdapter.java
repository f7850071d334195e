/*
 * Binds a list of order records to a ListView, choosing one of three row layouts per order from
 * its pay, score and bonus status: awaiting payment, paid (awaiting or done with evaluation), and
 * closed or refunded. getItemViewType picks the layout, and getView inflates or recycles it, fills
 * a shared ViewHolder and wires row buttons that open the speed-up, complaint, evaluation and
 * login screens. The share button runs a chain: getShareContent fetches share entries for the
 * order, stores them in shareContent and calls goShare to show a DialogShare, and getShareBitmap
 * loads the chosen entry's image with Picasso before handing it to ShareUtil. shareContent and
 * dialogShare are fields shared along that chain, so goShare must run before any getShareBitmap
 * call.
 */
package com.jalrevex.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.bean.OrderListBean;
import com.jalrevex.bean.ShareContentBean;
import com.jalrevex.ui.ComplainActivity;
import com.jalrevex.ui.EvaluateActivity;
import com.jalrevex.ui.LoginActivity;
import com.jalrevex.ui.QuickExplainActivity;
import com.jalrevex.ui.SpeedDetailActivity;
import com.jalrevex.utils.BitmapUtil;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.DialogShare;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.jalrevex.utils.NumberFormatUtil;
import com.jalrevex.utils.SaveUserMsg;
import com.jalrevex.utils.ShareUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Backing list read directly by position; the adapter holds the caller's list reference, so
     * changes made to that list show after notifyDataSetChanged.
     */
    private List<OrderListBean.DataBean> data;
    /**
     * Share entries parsed from the last response with statusCode 200; null until one arrives, and
     * the dialog's share handlers do nothing while it is null.
     */
    private ShareContentBean shareContent;
    /**
     * Created by goShare each time it runs for a logged-in user; getShareBitmap dismisses it once
     * an image has loaded, so it must be set before that call.
     */
    private DialogShare dialogShare;
    private Target shareTarget; // Picasso holds targets weakly: kept here until the image loads
    /**
     * The three view-type values must stay within 0 to getViewTypeCount() - 1, that is 0, 1 and 2,
     * because ListView uses them as indexes when it recycles rows.
     */
    private int typePay = 0;    //'待支付'
    private int typeEvaluate = 1;  //'待评价'
    private int typeClose = 2;   //'已关闭'

    public MyOrderListAdapter(Context context, List<OrderListBean.DataBean> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    /**
     * Checks run in order and the first match wins: payStatus 0 gives the pay layout even when
     * bonusStatus is -1; payStatus 1 with scoreStatus 0 or 1 gives the evaluate layout; only after
     * that does a bonusStatus or payStatus of -1 give the closed layout. For example payStatus 1,
     * scoreStatus 2, bonusStatus -1 yields 2. Any other combination yields -1.
     */
    @Override
    public int getItemViewType(int position) {
        int type = -1;
        if (data.get(position).getPayStatus() == 0) {
            type = typePay;
        } else if ((data.get(position).getPayStatus() == 1 && data.get(position).getScoreStatus() == 0) ||
                (data.get(position).getPayStatus() == 1 && data.get(position).getScoreStatus() == 1)) {
            type = typeEvaluate;
        } else if (data.get(position).getBonusStatus() == -1 ||
                data.get(position).getPayStatus() == -1) {
            type = typeClose;
        }
        return type;
    }

    /**
     * 返回类型的个数
     */
    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct types getItemViewType hands out, so that a recycled
        // view is only given back to a row of the same type.
        return 3;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay attached to an order when the list is
        // reordered or changed.
        return i;
    }

    /**
     * Marked for API 16 because the evaluate branch calls View.setBackground, which that API level
     * introduced.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        View v = null;
        // ListView recycles per view type, so a non-null convertView in a branch was inflated from
        // that branch's layout and its tag is a ViewHolder for it; holder fields that the layout
        // lacks stay null.
        int type = getItemViewType(i);
        if (type == typePay) {      //待付款
            ViewHolder viewHolder;
            if (convertView == null) {
                // Inflating with a null parent means the layout params declared on the row's root
                // element are not applied.
                convertView = LayoutInflater.from(context).inflate(R.layout.myorder_item_wait_pay, null);
                viewHolder = new ViewHolder();
                viewHolder.reward = (TextView) convertView.findViewById(R.id.myorder_item_tv_reward);
                viewHolder.payorevaluate = (TextView) convertView.findViewById(R.id.myorder_item_btn_pay);
                viewHolder.orderNumber = (TextView) convertView.findViewById(R.id.myorder_item_tv_order_number);
                viewHolder.name = (TextView) convertView.findViewById(R.id.myorder_item_tv_business_name);
                viewHolder.totalMoney = (TextView) convertView.findViewById(R.id.myorder_item_tv_total_money);
                viewHolder.imgIcon = (SimpleDraweeView) convertView.findViewById(R.id.myorder_item_img_icon);
                viewHolder.startTime = (TextView) convertView.findViewById(R.id.myorder_item_tv_start_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Holders are reused across rows, so every shown field has to be rewritten on each
            // bind or it keeps the previous row's value.
            viewHolder.reward.setText("¥" + data.get(i).getBonusAmount());
            viewHolder.payorevaluate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            String orderNoStr = data.get(i).getOrderNo();
            Log.i("==orderNo==","订单编号："+orderNoStr);
            viewHolder.orderNumber.setText("订单号：" + orderNoStr);
            viewHolder.name.setText(data.get(i).getShopName());
            viewHolder.totalMoney.setText("¥" + data.get(i).getAmount());
            viewHolder.imgIcon.setImageURI(Uri.parse(data.get(i).getLogoUrl()));
            viewHolder.startTime.setText("下单时间：" + data.get(i).getOrderTime());
            v = convertView;
        } else if (type == typeEvaluate) {//待评价
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.myorder_item_wait_evaluate, null);
                viewHolder = new ViewHolder();
                viewHolder.reward = (TextView) convertView.findViewById(R.id.myorder_item_tv_reward);
                viewHolder.payorevaluate = (TextView) convertView.findViewById(R.id.myorder_item_btn_evaluate);
                viewHolder.payTime = (TextView) convertView.findViewById(R.id.myorder_item_tv_pay_time);
                viewHolder.progress = (TextView) convertView.findViewById(R.id.myorder_item_tv_progress);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.myorder_item_progressbar);
                viewHolder.btnSpeed = (TextView) convertView.findViewById(R.id.myorder_item_radbtn_speed);
                viewHolder.btnShare = (TextView) convertView.findViewById(R.id.myorder_item_radbtn_share);
                viewHolder.btnComplain = (TextView) convertView.findViewById(R.id.myorder_item_radbtn_tousu);
                viewHolder.orderNumber = (TextView) convertView.findViewById(R.id.myorder_item_tv_order_number);
                viewHolder.name = (TextView) convertView.findViewById(R.id.myorder_item_tv_business_name);
                viewHolder.totalMoney = (TextView) convertView.findViewById(R.id.myorder_item_tv_total_money);
                viewHolder.imgIcon = (SimpleDraweeView) convertView.findViewById(R.id.myorder_item_img_icon);
                viewHolder.startTime = (TextView) convertView.findViewById(R.id.myorder_item_tv_start_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Listeners are set on every bind rather than at inflation so that a recycled row
            // captures the current position i, not the one it was first built for.
            viewHolder.progressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击进度条，跳转至加速详情页面
                    context.startActivity(new Intent(context, SpeedDetailActivity.class)
                            .putExtra("orderId", data.get(i).getOrderId())
                            .putExtra("speedupProgressKey", data.get(i).getSpeedupProgress()));
                }
            });

            viewHolder.reward.setText("¥" + data.get(i).getBonusAmount());
            viewHolder.payTime.setText("付款时间：" + data.get(i).getCompleteTime());

            //进度条部分
            String percent = NumberFormatUtil.getDoubleStrPercent(data.get(i).getBonusProgress());
            viewHolder.progress.setText("奖励进度：" + percent);
            // The bonus progress is scaled by 100 and truncated by the cast; for example 0.375
            // gives 37 and 0.999 gives 99.
            viewHolder.progressBar.setProgress((int) (data.get(i).getBonusProgress() * 100));


            //加速
            viewHolder.btnSpeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, QuickExplainActivity.class);
                    context.startActivity(intent);
                }
            });
            //分享
            viewHolder.btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the share chain with this row's order id; the dialog appears only
                    // after the server answers with statusCode 200.
                    getShareContent(data.get(i).getOrderId());

                }
            });
            //投诉
            viewHolder.btnComplain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("==ComplaintStatus==", "" + data.get(i).getComplaintStatus());
                    // A complaintStatus of 0 opens the complaint screen for this order; any other
                    // value only shows a toast, so a second complaint cannot be started from this
                    // row.
                    if (data.get(i).getComplaintStatus() == 0) {
                        //未投诉
                        context.startActivity(new Intent(context, ComplainActivity.class)
                                .putExtra("orderId", data.get(i).getOrderId()));
                    } else {
                        //已投诉
                        Toast.makeText(context, "已进行过投诉", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            //判断payStatus，0未支付，1已支付，-1已退款
            //0-还能评价；1-已评价
            if (data.get(i).getPayStatus() == 1 && data.get(i).getScoreStatus() == 1) {
                // With the ordering in getItemViewType, a row reaching this branch has payStatus 1
                // and scoreStatus 0 or 1.
                viewHolder.payorevaluate.setText("已完成");
                viewHolder.payorevaluate.setTextColor(context.getResources().getColor(R.color.text_order_complete));
                // Background and listener are cleared because a recycled view may still carry the
                // evaluate styling and click handler from a row bound earlier.
                viewHolder.payorevaluate.setBackground(null);
                viewHolder.payorevaluate.setOnClickListener(null);
            } else if (data.get(i).getScoreStatus() == 0) {
                // This branch restores the text colour, bordered background and click handler that
                // the completed branch removes.
                viewHolder.payorevaluate.setText("评价");
                viewHolder.payorevaluate.setTextColor(context.getResources().getColor(R.color.text_color_evaluate));
                viewHolder.payorevaluate.setBackground(context.getResources().getDrawable(R.drawable.shape_edittext));
                viewHolder.payorevaluate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //点击评价，跳转
                        SaveUserMsg.saveOrderId(context, data.get(i).getOrderId() + "");
                        SaveUserMsg.saveShopId(context, data.get(i).getShopId() + "");
                        // The order and shop ids are stored through SaveUserMsg rather than passed
                        // as extras; only the amount travels in the intent, as a string under
                        // "count".
                        context.startActivity(new Intent(context, EvaluateActivity.class)
                                .putExtra("count", data.get(i).getAmount() + ""));
                    }
                });
            }

            viewHolder.orderNumber.setText("订单号：" + data.get(i).getOrderNo());
            viewHolder.name.setText(data.get(i).getShopName());
            viewHolder.totalMoney.setText("¥" + data.get(i).getAmount());
            viewHolder.imgIcon.setImageURI(Uri.parse(data.get(i).getLogoUrl()));
            viewHolder.startTime.setText("下单时间：" + data.get(i).getOrderTime());
            v = convertView;
        } else if (type == typeClose) { //已关闭
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.myorder_item_close, null);
                viewHolder = new ViewHolder();
                viewHolder.ifClose = (TextView) convertView.findViewById(R.id.myorder_item_tv_close_or_back);
                viewHolder.orderNumber = (TextView) convertView.findViewById(R.id.myorder_item_tv_order_number);
                viewHolder.name = (TextView) convertView.findViewById(R.id.myorder_item_tv_business_name);
                viewHolder.totalMoney = (TextView) convertView.findViewById(R.id.myorder_item_tv_total_money);
                viewHolder.imgIcon = (SimpleDraweeView) convertView.findViewById(R.id.myorder_item_img_icon);
                viewHolder.startTime = (TextView) convertView.findViewById(R.id.myorder_item_tv_start_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            //判断payStatus，0未支付，1已支付，-1已退款
            if (data.get(i).getBonusStatus() == -1) {
                // bonusStatus is checked first, so an order with both values at -1 reads 已关闭. One
                // of the two texts is always set here, because getItemViewType only yields the
                // closed type when one of them is -1.
                viewHolder.ifClose.setText("已关闭");
            } else if (data.get(i).getPayStatus() == -1) {
                viewHolder.ifClose.setText("已退款");
            }
            viewHolder.orderNumber.setText("订单号：" + data.get(i).getOrderNo());
            viewHolder.name.setText(data.get(i).getShopName());
            viewHolder.totalMoney.setText("¥" + data.get(i).getAmount());
            viewHolder.imgIcon.setImageURI(Uri.parse(data.get(i).getLogoUrl()));
            viewHolder.startTime.setText("下单时间：" + data.get(i).getOrderTime());
            v = convertView;
        }

        return v;
    }

    /**
     * 分享
     */
    private void goShare() {
        // Only logged-in users get the dialog; everyone else is sent to the login screen, and the
        // content just fetched stays in shareContent without being used.
        if (GetUserMsg.isLogin(context)) {
            dialogShare = new DialogShare(context);
            dialogShare.showDialog();
            dialogShare.setOnShareListener(new DialogShare.OnShareListener() {
                @Override
                public void shareWeChat(View v) {
                    if (shareContent != null) {
                        // Each entry whose shareChannel is 1 starts its own image load; the
                        // friend-circle handler below does the same for channel 2.
                        for (int i = 0; i < shareContent.getData().size(); i++) {
                            if (shareContent.getData().get(i).getShareChannel() == 1) {
                                getShareBitmap(i, 1);
                            }
                        }
                    }
                }

                @Override
                public void shareFriendCicle(View v) {
                    if (shareContent != null) {
                        for (int i = 0; i < shareContent.getData().size(); i++) {
                            if (shareContent.getData().get(i).getShareChannel() == 2) {
                                getShareBitmap(i, 2);
                            }
                        }
                    }
                }

                @Override
                public void shareMessage(View v) {

                }

                @Override
                public void shareCopy(View v) {

                }
            });
        } else {
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    private void getShareBitmap(int i, int shareChannel) {
        // The entry is captured in a local variable, so the callback shares it even if
        // shareContent is replaced before the image arrives.
        ShareContentBean.DataBean share = shareContent.getData().get(i);
        Picasso.with(context).load(share.getImgUrl()).into(shareTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                // Relies on goShare having created dialogShare; after dismissing it, the bitmap is
                // passed through BitmapUtil.comp before it is shared.
                dialogShare.dissmiss();
                bitmap = BitmapUtil.comp(bitmap);
                // Channels 1 and 2 are the values the dialog handlers pass; any other value would
                // dismiss the dialog and share nothing.
                switch (shareChannel) {
                    case 1:
                        ShareUtil.shareToWeChatFriends(share.getTitle(), share.getContent(), share.getLinkUrl(),
                                bitmap, context);
                        break;
                    case 2:
                        ShareUtil.shareToWeChatFriendsCirle(share.getTitle(), share.getContent(), share.getLinkUrl(),
                                bitmap, context);
                        break;
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
    }

    /**
     * 分享内容
     * 获取服务器数据
     */
    private void getShareContent(int orderId) {
        // Without a connection no request is sent and only the network toast appears.
        boolean availableNetwork = NetWorkUtils.isNetworkConnected(context);
        if (availableNetwork) {
            // The timestamp string is built once, so the value that goes into the signature is the
            // same one sent as a query parameter.
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            // timestamp, shareType and orderId appear both in the signed map and in the query
            // parameters, so a change to one of them has to be made in both places.
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(context));
            map.put("timestamp", timestamp);
            map.put("shareType", "2");
            map.put("orderId", "" + orderId);
            String sign = GetSign.getSign(map);
            OkHttpUtils.get()
                    .url("https://api.orders.example/v2/get-share-content")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(context))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(context))
                    .addParams("orderId", orderId + "")
                    .addParams("shareType", "2")
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            // A failed request shows the same toast as having no connection at
                            // all.
                            Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response) {
                            Log.i("==sharecontent==", response);
                            // An empty response or unparseable JSON is dropped with no message to
                            // the user.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    // The statusCode field in the body, not the HTTP status,
                                    // decides the outcome: 200 parses the whole body with Gson and
                                    // opens the share dialog, 403 clears the stored user id and
                                    // opens the login screen, and any other code shows the body's
                                    // message.
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        shareContent = new Gson().fromJson(response, ShareContentBean.class);
                                        goShare();
                                    } else if (returnCode == 403) {
                                        Toast.makeText(context, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(context);
                                        context.startActivity(new Intent(context, LoginActivity.class));
                                    } else {
                                        Toast.makeText(context, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // A body without statusCode, or a non-200 body without
                                    // message, lands here and is only logged.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One holder class serves all three layouts; each branch of getView fills only the fields its
     * layout has and leaves the rest null.
     */
    private class ViewHolder {
        TextView reward;//待支付,待评价
        TextView ifClose;//已关闭，已退款
        TextView payorevaluate;//待支付、待评价的按钮；已完成时显示已完成
        ProgressBar progressBar;
        TextView progress;
        TextView btnSpeed;
        TextView btnShare;
        TextView btnComplain;
        TextView payTime;
        TextView orderNumber;
        TextView name;
        TextView totalMoney;
        TextView startTime;
        SimpleDraweeView imgIcon;
    }
}
