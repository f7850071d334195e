/*
 * Lists banks to choose from, one row per bank with its name, a logo loaded from a URI string and
 * a background drawable. The data comes from three parallel lists indexed by row position. Rows
 * are recycled through a holder stored in the view tag.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevex.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ChooseBankAdapter extends BaseAdapter {
    private Context context;
    /**
     * The row count comes from this list, so bankPicList and bankBgList must hold at least as many
     * entries.
     */
    private List<String> bankNameList;
    private List<String> bankPicList;
    /**
     * Drawable resource ids, passed to setBackgroundResource.
     */
    private List<Integer> bankBgList;

    public ChooseBankAdapter(Context context, List<String> bankNameList, List<String> bankPicList, List<Integer> bankBgList) {
        this.context = context;
        this.bankNameList = bankNameList;
        this.bankPicList = bankPicList;
        this.bankBgList = bankBgList;
    }

    @Override
    public int getCount() {
        return bankNameList.size();
    }

    @Override
    public Object getItem(int i) {
        return bankNameList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MyViewHolder myviewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.choose_bank_list_item, null);
            myviewHolder = new MyViewHolder();
            myviewHolder.img = (SimpleDraweeView) view.findViewById(R.id.choose_bank_img_header);
            myviewHolder.layout = (LinearLayout) view.findViewById(R.id.choose_bank_item_all_layout);
            myviewHolder.textView = (TextView) view.findViewById(R.id.choose_bank_tv_bank_name);
            view.setTag(myviewHolder);
        } else {
            myviewHolder = (MyViewHolder) view.getTag();
        }
        myviewHolder.textView.setText(bankNameList.get(i));
        myviewHolder.img.setImageURI(Uri.parse(bankPicList.get(i)));
        myviewHolder.layout.setBackgroundResource(bankBgList.get(i));
        return view;
    }

    private class MyViewHolder {
        SimpleDraweeView img;
        LinearLayout layout;
        TextView textView;
    }
}
