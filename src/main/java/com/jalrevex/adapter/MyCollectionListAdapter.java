/*
 * Shows saved shop entries as swipeable list rows with name, district, distance, keywords, rating
 * and logo. Taps are sent to the activity's handler as messages: what=1 for the swipe-menu delete
 * button and what=2 for the row surface, with the row position in arg1. The adapter only reads the
 * list, and any change to the data is up to the handler. Rows are recycled through a view holder
 * kept in the view's tag.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrevex.R;
import com.jalrevex.bean.MyCollectionListBean;
import com.jalrevex.ui.MyCollectionActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.List;

public class MyCollectionListAdapter extends BaseAdapter {
    private List<MyCollectionListBean.DataBean> mListData;
    private Context context;
    private MyCollectionActivity.MyHandler mHandler;
    /**
     * Replaced on every click with a new message from mHandler.obtainMessage(), which sets the
     * handler as the target. A message is queued and cannot be sent twice, so it must not be
     * reused across clicks.
     */
    private Message message;

    public MyCollectionListAdapter(List<MyCollectionListBean.DataBean> mListData, Context context, MyCollectionActivity.MyHandler mHandler){
        this.mListData=mListData;
        this.context=context;
        this.mHandler=mHandler;
        this.message=Message.obtain();
    }
    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MyViewHolder holder=null;
        if (convertView==null){
            convertView=LayoutInflater.from(context).inflate(R.layout.mycollection_list_item,null);
            holder=new MyViewHolder();
            holder.swipeMenuLayout=(SwipeMenuLayout)convertView.findViewById(R.id.my_collection_swipemenu_layout);
            holder.surface=(LinearLayout)convertView.findViewById(R.id.mycollection_list_surface);
            holder.img=(SimpleDraweeView)convertView.findViewById(R.id.mycollection_list_item_img);
            holder.tvName=(TextView)convertView.findViewById(R.id.mycollection_list_item_tv_shop_name);
            holder.tvArea=(TextView)convertView.findViewById(R.id.mycollection_list_item_tv_area);
            holder.tvDistance=(TextView)convertView.findViewById(R.id.mycollection_list_item_tv_distance);
            holder.tvKeyWords=(TextView)convertView.findViewById(R.id.mycollection_list_item_tv_keywords);
            holder.ratingBar=(RatingBar)convertView.findViewById(R.id.mycollection_list_item_ratingbar);
            holder.mScore=(TextView)convertView.findViewById(R.id.mycollection_list_item_tv_score);
            holder.mDelete=(TextView)convertView.findViewById(R.id.my_collection_item_tv_delete);
            convertView.setTag(holder);
        }else{
            holder=(MyViewHolder)convertView.getTag();
        }
        // The anonymous listeners can only capture a final local. Both listeners are set again on
        // every bind, so a recycled row reports its current position and not the one it was first
        // built for.
        final MyViewHolder finalHolder = holder;
        //删除：what=1，arg1为位置
        holder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                message=mHandler.obtainMessage();
                message.what=1;
                message.arg1=position;
                // The swipe menu is closed before the message is queued. The handler then runs the
                // delete later on its looper, not inside this click.
                finalHolder.swipeMenuLayout.smoothClose();
                mHandler.sendMessage(message);
            }
        });
        //点击条目：what=2，arg1为位置
        holder.surface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                message=mHandler.obtainMessage();
                message.what=2;
                message.arg1=position;
                mHandler.sendMessage(message);
            }
        });
        holder.tvName.setText(mListData.get(position).getShopName());
        holder.tvArea.setText(mListData.get(position).getDistrictName());
        int distance=mListData.get(position).getDistance();
        // Integer division truncates, so 1999 shows as "距您1公里" and 999 as "距您999米".
        if(distance>=1000){
            holder.tvDistance.setText("距您" +distance/1000+"公里");
        }else{
            holder.tvDistance.setText("距您" +distance+"米");
        }

        // TextUtils.isEmpty is true for both null and "", so a shop without keywords shows its
        // address instead.
        if(TextUtils.isEmpty(mListData.get(position).getWords())){
            holder.tvKeyWords.setText(mListData.get(position).getAddress());
        }else{
            holder.tvKeyWords.setText(mListData.get(position).getWords());
        }
        double score=mListData.get(position).getScore();
        holder.ratingBar.setRating((float) score);
        // A score of exactly 0 leaves the text blank and the rating bar empty. A score of 4.5
        // shows "4.5分" and four and a half stars.
        if(score==0){
            holder.mScore.setText("");
        }else{
            holder.mScore.setText(score+"分");
        }

        // The logo URL is parsed on every bind, so a recycled row switches to the current shop's
        // image.
        holder.img.setImageURI(Uri.parse(mListData.get(position).getLogoUrl()));

        return convertView;
    }




    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private class MyViewHolder{
        TextView tvName;
        TextView tvArea;
        TextView tvDistance;
        TextView tvKeyWords;
        RatingBar ratingBar;
        TextView mScore;
        TextView mDelete;

        SimpleDraweeView img;
        LinearLayout surface;
        SwipeMenuLayout swipeMenuLayout;
    }
}
