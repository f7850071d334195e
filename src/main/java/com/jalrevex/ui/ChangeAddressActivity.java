/*
 * Lets the user pick a province, city and area from a bundled JSON list and type a street address,
 * then returns the three ids and the address to the caller. The list is parsed once at start into
 * allCityList, a province to city to area tree, and province names and ids are flattened into
 * parallel arrays. Tapping the area row opens a bottom dialog of three linked wheels, where moving
 * a wheel records its index and rebuilds the lower wheels from the tree. Confirming the dialog
 * copies the ids at the current indexes, and the title-bar confirm returns them with RESULT_OK.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.bean.AllCitysBean;
import com.jalrevex.myview.wheel.widget.OnWheelChangedListener;
import com.jalrevex.myview.wheel.widget.WheelView;
import com.jalrevex.myview.wheel.widget.adapters.ArrayWheelAdapter;
import com.jalrevex.utils.FileUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ChangeAddressActivity extends AppCompatActivity implements View.OnClickListener, OnWheelChangedListener {

    private RelativeLayout mLayoutArea;
    private TextView mTvRight, mEdtAddress, mTvTitle, mTvArea;
    private ImageView mImgBack;
    private LinearLayout mLayoutInput;
    private WheelView viewProvince;
    private WheelView viewCity;
    private WheelView viewArea;
    private AlertDialog dialog;
    /**
     * Each name array is parallel to its ids array, so index i in provinces and in provinceIds
     * describes the same entry.
     */
    private String[] provinces;
    private String[] citys;
    private String[] areas;
    private String[] cityIds;
    private String[] areaIds;
    private String[] provinceIds;
    /**
     * Set only when the dialog's confirm is pressed; while any of them is empty, the title-bar
     * confirm refuses to return.
     */
    private String proId, cityId, areaId;
    /**
     * Indexes into the current province, city and area arrays. They are updated through
     * onChanged and start again at 0 with each new dialog.
     */
    private int proPosition, cityPosition, areaPosition;
    /**
     * Full parsed tree; updateCities and updateAreas index it by proPosition and cityPosition.
     */
    List<AllCitysBean> allCityList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_address);
        initView();
    }

    /**
     * Reads raw allcity and parses it through a TypeToken so Gson builds a typed list; clearing
     * first keeps a single copy in allCityList.
     */
    private void initView() {
        mLayoutInput = (LinearLayout) findViewById(R.id.change_address_input_layout);
        mLayoutInput.setOnClickListener(this);

        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("修改地址");
        mTvRight = (TextView) findViewById(R.id.bar_right);
        mTvRight.setText("确认");
        mTvRight.setTextColor(getResources().getColor(R.color.mine_bar_bg));
        mTvRight.setOnClickListener(this);
        mTvArea = (TextView) findViewById(R.id.change_address_tv_area);
        mEdtAddress = (TextView) findViewById(R.id.change_address_edt_address);
        mLayoutArea = (RelativeLayout) findViewById(R.id.change_address_rellayout_area);
        mLayoutArea.setOnClickListener(this);
        String json = FileUtil.readLocalJson(ChangeAddressActivity.this, R.raw.allcity);
        Type type = new TypeToken<ArrayList<AllCitysBean>>() {
        }.getType();

        List<AllCitysBean> allcitys;
        allcitys = new Gson().fromJson(json, type);
        allCityList.clear();
        allCityList.addAll(allcitys);

        List<String> provinces = new ArrayList<>();
        List<String> provinceIds = new ArrayList<>();

        // A file with two provinces gives provinces and provinceIds of length 2, in file order.
        for (AllCitysBean allcitysbean : allcitys) {
            provinces.add(allcitysbean.getName());
            provinceIds.add(allcitysbean.getId());
        }
        this.provinces = provinces.toArray(new String[provinces.size()]);
        this.provinceIds = provinceIds.toArray(new String[provinceIds.size()]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaving also hides any keyboard raised for the address field.
            case R.id.bar_img_back:
                onBackPressed();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEdtAddress.getWindowToken(), 0); //强制隐藏键盘
                break;
            case R.id.bar_right:
                // Region ids exist only after the wheel dialog has been confirmed at least once.
                String address = mEdtAddress.getText().toString();
                if (TextUtils.isEmpty(address)) {
                    Toast.makeText(this, "请填写详细地址", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(proId) || TextUtils.isEmpty(cityId) || TextUtils.isEmpty(areaId)) {
                    Toast.makeText(this, "请选择所在地区", Toast.LENGTH_SHORT).show();
                } else {
                    // The province, city and area extras carry ids, not names; the names appear
                    // only in mTvArea.
                    Intent intent = new Intent();
                    intent.putExtra("province", proId);
                    intent.putExtra("city", cityId);
                    intent.putExtra("area", areaId);
                    intent.putExtra("address", address);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.change_address_rellayout_area:
                showWheelDialog();
                break;
            // Tapping anywhere in the input row focuses the address field and asks for the
            // keyboard.
            case R.id.change_address_input_layout:
                mEdtAddress.requestFocus();
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                im.showSoftInput(mEdtAddress, 0);
                break;
        }
    }

    /**
     * Inflates a fresh layout each time, so every opening gets new wheels and new listeners. The
     * window is full width, wrap height, unpadded and bottom-aligned, so it shows as a sheet at
     * the bottom of the screen.
     */
    private void showWheelDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.change_address_dialog, null);
        dialog = new AlertDialog.Builder(this, R.style.quick_option_dialog).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);// 点击对话框外部时关闭
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setWindowAnimations(R.style.PopupWindowAnimation);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);

        viewProvince = (WheelView) contentView.findViewById(R.id.wheelview_province);
        viewCity = (WheelView) contentView.findViewById(R.id.wheelview_city);
        viewArea = (WheelView) contentView.findViewById(R.id.wheelview_area);
        TextView tvCancle = (TextView) contentView.findViewById(R.id.address_tv_cancle);
        TextView tvSure = (TextView) contentView.findViewById(R.id.address_tv_sure);
        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the wheels at 2, 0 and 3, this takes provinceIds[2], cityIds[0] and
                // areaIds[3], and the label becomes the three names joined with no separator.
                proId = provinceIds[proPosition];
                cityId = cityIds[cityPosition];
                areaId = areaIds[areaPosition];
                String pro = provinces[proPosition];
                String city = citys[cityPosition];
                String area = areas[areaPosition];
                mTvArea.setText("" + pro + city + area);
                dialog.dismiss();
            }
        });
        // The indexes must be reset before setupData because updateCities and updateAreas read
        // them. Otherwise a city index left from an earlier dialog would be applied to the first
        // province's cities.
        proPosition = cityPosition = areaPosition = 0;
        setupData();
        setupListener();
    }
    private void setupListener() {
        viewProvince.addChangingListener(this);
        viewCity.addChangingListener(this);
        viewArea.addChangingListener(this);
    }

    private void setupData() {
        initProvinceDatas();
        viewProvince.setVisibleItems(7);
        viewCity.setVisibleItems(7);
        viewArea.setVisibleItems(7);
    }

    /**
     * Fills the province wheel, then rebuilds cities before areas, since the area list depends on
     * the city list.
     */
    private void initProvinceDatas() {
        viewProvince.setViewAdapter(new ArrayWheelAdapter<>(this, provinces));
        viewProvince.setCurrentItem(0);
        updateCities();
        updateAreas();
    }

    private void updateAreas() {
        List<AllCitysBean.ChildrenBean.Children> areasData = allCityList.get(proPosition).getChildren().get(cityPosition).getChildren();
        List<String> areas = new ArrayList<>();
        List<String> areaIds = new ArrayList<>();
        for (AllCitysBean.ChildrenBean.Children areasBean : areasData) {
            areas.add(areasBean.getName());
            areaIds.add(areasBean.getId());
        }

        this.areas = areas.toArray(new String[areas.size()]);
        this.areaIds = areaIds.toArray(new String[areaIds.size()]);
        viewArea.setViewAdapter(new ArrayWheelAdapter<>(this, this.areas));
        viewArea.setCurrentItem(0);
    }

    private void updateCities() {
        List<AllCitysBean.ChildrenBean> citysData = allCityList.get(proPosition).getChildren();
        List<String> citys = new ArrayList<>();
        List<String> cityIds = new ArrayList<>();
        for (AllCitysBean.ChildrenBean allcitysbean : citysData) {
            citys.add(allcitysbean.getName());
            cityIds.add(allcitysbean.getId());
        }
        this.citys = citys.toArray(new String[citys.size()]);
        this.cityIds = cityIds.toArray(new String[cityIds.size()]);
        viewCity.setViewAdapter(new ArrayWheelAdapter<>(this, this.citys));
        viewCity.setCurrentItem(0);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == viewProvince) {
            proPosition = newValue;
            updateCities();
            updateAreas();
        } else if (wheel == viewCity) {
            cityPosition = newValue;
            updateAreas();
        } else if (wheel == viewArea) {
            areaPosition = newValue;
        }
    }

    /**
     * Paired with onPause so the analytics agent records when this screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
