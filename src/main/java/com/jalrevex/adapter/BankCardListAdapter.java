/*
 * Feeds a ListView with the user's bank cards, one swipeable row per card showing its background
 * color, bank icon, bank name, masked number and card type. Rows are recycled through a ViewHolder
 * kept in the view tag. Deletion is not done here: the swipe menu's delete button closes the menu
 * and posts a message with what 1 and the row position to the MyHandler supplied by
 * MyBankCardActivity, which decides what happens next.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevex.R;
import com.jalrevex.bean.BankCardListBean;
import com.jalrevex.ui.MyBankCardActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.List;

public class BankCardListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Backing list passed in by the caller; count, items and row positions all come straight from
     * it.
     */
    private List<BankCardListBean.DataBean> mData;
    private Context context;
    /**
     * Receives the delete requests posted from each row.
     */
    private MyBankCardActivity.MyHandler myHandler;
    private Message message;

    public BankCardListAdapter(List<BankCardListBean.DataBean> data, Context context, MyBankCardActivity.MyHandler myHandler) {
        this.mData = data;
        this.context = context;
        this.myHandler = myHandler;
        message = Message.obtain();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder finalMyViewHolder;
        if (view == null) {
            final ViewHolder myViewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.bankcard_list_item, null);
            myViewHolder.cardView = (CardView) view.findViewById(R.id.bankcard_list_cardview);
            myViewHolder.layout = (LinearLayout) view.findViewById(R.id.bankcard_list_layout);
            myViewHolder.img = (SimpleDraweeView) view.findViewById(R.id.bankcard_item_img_icon);
            myViewHolder.mDelete = (ImageView) view.findViewById(R.id.bankcard_list_img_delete);
            myViewHolder.mDelete.setOnClickListener(this);
            myViewHolder.mName = (TextView) view.findViewById(R.id.bankcard_list_tv_name);
            myViewHolder.mNumber = (TextView) view.findViewById(R.id.bankcard_list_tv_number);
            myViewHolder.mType = (TextView) view.findViewById(R.id.bankcard_list_tv_type);
            myViewHolder.btnDelete = (TextView) view.findViewById(R.id.bankcard_list_item_tv_delete);
            myViewHolder.swipeMenuLayout = (SwipeMenuLayout) view.findViewById(R.id.bankcard_list_swipemenu_layout);
            finalMyViewHolder = myViewHolder;
            view.setTag(myViewHolder);
        } else {
            finalMyViewHolder = (ViewHolder) view.getTag();
        }
        // Final copy of the holder so the anonymous listener can close this row's swipe menu.
        final ViewHolder finalMyViewHolder1 = finalMyViewHolder;
        // The listener is replaced on every bind, so a recycled row reports its current position
        // rather than the one it was first created for.
        finalMyViewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes a fresh Message from the handler on each click, because a Message that has
                // been sent must not be sent again; arg1 carries the row index.
                message = myHandler.obtainMessage();
                message.what = 1;
                message.arg1 = i;

                // Closes the swipe menu before sending, so the row is back in its normal state
                // when the handler acts.
                finalMyViewHolder1.swipeMenuLayout.smoothClose();
                myHandler.sendMessage(message);
            }
        });
        // Only the first card shows the mDelete icon; every other row hides it, which also resets
        // recycled rows.
        if (i == 0) {
            finalMyViewHolder.mDelete.setVisibility(View.VISIBLE);
        } else {
            finalMyViewHolder.mDelete.setVisibility(View.GONE);
        }
        // getColor must return a string that Color.parseColor accepts, such as #FF3366, or the
        // call throws IllegalArgumentException.
        finalMyViewHolder.cardView.setCardBackgroundColor(Color.parseColor(mData.get(i).getColor()));
        finalMyViewHolder.img.setImageURI(Uri.parse(mData.get(i).getIconUrl()));
        finalMyViewHolder.mName.setText(mData.get(i).getBankName());

        String cardNo = mData.get(i).getCardNo();
        // Keeps the last four characters, so cardNo needs at least four; for example, 12345678
        // gives 5678 and displays as **** **** ****5678.
        String lastFour = cardNo.substring(cardNo.length() - 4, cardNo.length());
        finalMyViewHolder.mNumber.setText("**** **** ****" + lastFour);

        // Type 1 is labelled as a debit card and type 2 as a credit card; any other value sets no
        // text.
        if (mData.get(i).getCardType() == 1) {
            finalMyViewHolder.mType.setText("储蓄卡");
        } else if (mData.get(i).getCardType() == 2) {
            finalMyViewHolder.mType.setText("信用卡");
        }
        return view;
    }

    @Override
    public void onClick(View view) {

    }

    private class ViewHolder {
        CardView cardView;
        LinearLayout layout;
        SimpleDraweeView img;
        ImageView mDelete;
        TextView mName;
        TextView mNumber;
        TextView mType;
        TextView btnDelete;
        SwipeMenuLayout swipeMenuLayout;
    }

}
