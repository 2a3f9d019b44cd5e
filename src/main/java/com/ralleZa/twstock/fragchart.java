/*
 * Fragment that inflates the fragchart layout and keeps handles to its moving-average labels,
 * icons and info panels, with the trend info panel hidden at start. It is built through
 * newInstance with a page index and an IsubchartPVC presenter, takes app from that presenter when
 * its view is created, and calls the presenter's fragready with itself and its index once the
 * activity exists. The index survives recreation through the saved-state bundle, and stylesubchart
 * gives a StickChart the shared grid, font and colour settings.
 */
package com.ralleZa.twstock;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.limc.androidcharts.entity.DateValueEntity;
import cn.limc.androidcharts.entity.IStickEntity;
import cn.limc.androidcharts.entity.LineEntity;
import cn.limc.androidcharts.view.MAStickChart;
import cn.limc.androidcharts.view.MinusStickChart;
import cn.limc.androidcharts.view.StickChart;

import java.util.ArrayList;
import java.util.List;

public class fragchart extends Fragment {
    TextView lblmv1,lblmv5,lblmv20;    // 移動平均価格
    public int index,pageindex;      // インデックス（ページ番号）
    public MinusStickChart mschart;
    IsubchartPVC pvc;
    org.json.JSONArray arrdata;
    Long maxvol=0L;
    Long minvol=0L;

    LinearLayout llmain,llinfo,llinfo_bgtrend;

    LineEntity<DateValueEntity> MV1,MV20,MV5,MA5,MA20,MA60;     // 移動平均フィルター
    ImageView ivmv1,ivmv5,ivmv20;
    ImageView ivma5,ivma20,ivma60;

    Bundle nd;

    ApplicationBanner app;
    int valindex;

    final int DUMMY_Y_VALUE = 20;

    public StickChart chart;                       // K線
    public MAStickChart volchart;
    List<IStickEntity> vol;

    /**
     * index and presenter are plain fields set after construction, and only index is written to
     * the saved-state bundle; null is returned only if construction throws.
     */
    static fragchart newInstance(int _index,IsubchartPVC _subchartPresenter) {
        try {
            fragchart pf = new fragchart();
            pf.index = _index;
            pf.pvc=_subchartPresenter;
            return pf;
        } catch (Exception ex) {
            Log.wtf("", ex.getLocalizedMessage());
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Any exception from the presenter callback, including one from a missing presenter,
            // is swallowed.
            pvc.fragready(fragchart.this,index);
        } catch(Exception ex) {

        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
            // Read back in onCreateView, where a saved index overrides the one set by newInstance.
            outState.putInt("index",index);
            super.onSaveInstanceState(outState);
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            if (savedInstanceState!=null && savedInstanceState.containsKey("index")) {
                index = savedInstanceState.getInt("index");
            }
            // app comes from the presenter, so pvc must be set before the view is created.
            app=pvc.getApp();

            android.view.View v = inflater.inflate(R.layout.fragchart, container, false);
            lblmv1 = (TextView) v.findViewById(R.id.lblmv1);  // 取得名称label
            lblmv5 = (TextView) v.findViewById(R.id.lblmv5);  // 取得名称label
            lblmv20 = (TextView) v.findViewById(R.id.lblmv20);  // 取得名称label

            ivmv1 = (ImageView) v.findViewById(R.id.ivmv1);
            ivmv5 = (ImageView) v.findViewById(R.id.ivmv5);
            ivmv20 = (ImageView) v.findViewById(R.id.ivmv20);

            vol = new ArrayList<IStickEntity>();

            llmain=(LinearLayout) v.findViewById(R.id.mainLayout);

            llinfo = (LinearLayout) v.findViewById(R.id.llinfo);
            llinfo_bgtrend = (LinearLayout) v.findViewById(R.id.llinfo_bgtrend);
            llinfo_bgtrend.setVisibility(View.GONE);
            return v;
        } catch (Exception ex) {
            Log.wtf("", ex.getLocalizedMessage());
            return null;
        }
    }



    /** The look the stick sub charts share (as VolChart draws its volume): grid, titles, colours. */
    void stylesubchart(StickChart c) {
        c.setAxisXColor(Color.BLACK);
        c.setAxisYColor(Color.BLACK);
        c.setLatitudeColor(Color.GRAY);
        c.setLongitudeColor(Color.GRAY);
        c.setBorderColor(Color.BLACK);
        c.setLongitudeFontColor(Color.BLACK);
        c.setLatitudeFontColor(Color.BLACK);
        // One stick is displayed per element of arrdata, so arrdata must be assigned before this
        // method is called; two latitude and three longitude divisions follow, with only the
        // latitude lines drawn.
        c.setDisplayNumber(arrdata.length());
        c.setLatitudeNum(2);
        c.setLongitudeNum(3);
        c.setDisplayLongitudeTitle(true);
        c.setDisplayLatitudeTitle(true);
        c.setDisplayLatitude(true);
        c.setDisplayLongitude(false);
        c.setBackgroundColor(Color.WHITE);
        c.setCrossLinesColor(Color.BLUE);
        // Font sizes are given in sp and converted to pixels through app, so onCreateView must
        // already have taken app from the presenter.
        c.setLatitudeFontSize(app.spToPx(10));
        c.setLongitudeFontSize(app.spToPx(10));
        c.setDataQuadrantPaddingTop(5);
        c.setDataQuadrantPaddingRight(5);
        c.setAxisYTitleQuadrantWidth(2);
        c.setAxisXTitleQuadrantHeight(2);
        c.setAxisXPosition(1);
        c.setAxisYPosition(StickChart.AXIS_Y_POSITION_LEFT);
    }

    public void refreshlbl(int touchindex) {

    }

    public void remakeData(org.json.JSONArray _arrd) {
    }
}
