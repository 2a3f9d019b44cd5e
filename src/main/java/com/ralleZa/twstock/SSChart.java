/*
 * Shows one of three per-row series (ss1, ss2 or ss3) from a JSON array as a bar chart. Three
 * buttons pick the series and show all three values for the current row. The choice is kept per
 * page in app.appnd under keys built from pageindex: onCreateView reads it back and the button
 * listener writes it. remakeData rebuilds both the bar entries and arrsum, which holds one Bundle
 * per row with all three values. refreshlbl then reads arrsum at the presenter's index to move a
 * vertical marker and relabel the buttons, so onCreateView must run first, since both use the
 * chart and widgets it creates.
 */
package com.ralleZa.twstock;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;

public class SSChart extends fragchart {
    BarChart						barchart;
    /**
     * Bar entries rebuilt by remakeData; x is the row index, so it matches the index refreshlbl
     * receives.
     */
    ArrayList<BarEntry> 			yVals1 = new ArrayList<BarEntry>();

    TextView						lblss1,lblss2,lblss3;
    Button							btnss1,btnss2,btnss3;
    /**
     * One Bundle per JSON row holding ss1, ss2 and ss3, kept in row order so refreshlbl can read a
     * row by index.
     */
    ArrayList<Bundle>               arrsum = new ArrayList<Bundle>();
    /**
     * currentkey picks the color slot and button ("1" to "3") and currentkeyfield picks the JSON
     * field charted; the listener sets them as a pair.
     */
    String                          currentkey="1",currentkeyfield="ss1";

    /**
     * Fills the inherited index, presenter and page fields on a new instance; of these,
     * onSaveInstanceState stores only index.
     */
    static SSChart newInstance(int index,IsubchartPVC subchartPresenter,int pageindex) {
        SSChart f = new SSChart();
        f.index=index;
        f.pvc=subchartPresenter;
        f.pageindex=pageindex;
        return f;
    }
    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    @Override
    public void onResume(){
        super.onResume();

    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("index", index); //saving index
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            app=pvc.getApp();
            // Restores this page's last choice; with nothing saved it falls back to the first
            // series, "1" and "ss1".
            this.currentkey=app.appnd.getString(String.format("ss_page%d_currentkey",pageindex),"1");
            this.currentkeyfield=app.appnd.getString(String.format("ss_page%d_currentkeyfield",pageindex),"ss1");

            barchart = new BarChart(pvc.getApp());
            barchart.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
            // scaling can now only be done on x- and y-axis separately
            barchart.setMaxVisibleValueCount(80);
            barchart.setPinchZoom(false);

            barchart.getLegend().setEnabled(false);   // Hide the legend
            // With touch off, the marker moves only through refreshlbl, not by tapping the chart.
            barchart.setTouchEnabled(false);
            // Hide grid lines
            barchart.getXAxis().setDrawGridLines(false);
            barchart.getLegend().setEnabled(false);
            YAxis y_axis = barchart.getAxisLeft();
            y_axis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);

            y_axis.setLabelCount(3, false);
            // A dash pattern of 10 on and 0 off draws the axis line solid.
            y_axis.setAxisLineDashedLine(new DashPathEffect(new float[]{10f, 0f}, 0f));
            y_axis.setTextSize(10);
            barchart.getAxisRight().setEnabled(false);
            // The chart goes into the inherited llmain container; the generic info panel is hidden
            // and the ss panel is shown in its place.
            llmain.addView(barchart);
            llinfo.setVisibility(View.GONE);

            LinearLayout ll_info=(LinearLayout)v.findViewById(R.id.llinfo_ss);
            ll_info.setVisibility(View.VISIBLE);

            lblss1=(TextView)v.findViewById(R.id.lblss1);
            lblss2=(TextView)v.findViewById(R.id.lblss2);
            lblss3=(TextView)v.findViewById(R.id.lblss3);

            // All three buttons share one listener class, which tells them apart by reference.
            btnss1=(Button)v.findViewById(R.id.btnss1);btnss1.setOnClickListener(new btnss_listener());
            btnss2=(Button)v.findViewById(R.id.btnss2);btnss2.setOnClickListener(new btnss_listener());
            btnss3=(Button)v.findViewById(R.id.btnss3);btnss3.setOnClickListener(new btnss_listener());


            // The inflated v is used only to look up widgets; llmain is what gets returned.
            return llmain;
        }catch(Exception ee) {
            // Any failure above, such as a missing view id, yields a null view.
            return null;
        }
    }

    class btnss_listener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            Button btn=(Button)v;
            // A click from any other view changes no selection but still saves and redraws.
            if(btn==btnss1) {
                currentkey="1";currentkeyfield="ss1";
            }else if(btn==btnss2) {
                currentkey="2";currentkeyfield="ss2";
            }else if(btn==btnss3) {
                currentkey="3";currentkeyfield="ss3";
            }

            // The keys include pageindex, so each page keeps its own choice; commit writes them
            // before the chart is rebuilt.
            app.appndeditor.putString(String.format("ss_page%d_currentkey",pageindex), currentkey);
            app.appndeditor.putString(String.format("ss_page%d_currentkeyfield",pageindex), currentkeyfield);
            app.appndeditor.commit();
            // Rebuilding from the stored arrdata switches the bar heights to the new field;
            // refreshlbl then recolors the buttons for the new choice.
            remakeData(arrdata);
            refreshlbl(pvc.getCurrentIndex());
        }

    };
    @Override
    public void remakeData(org.json.JSONArray arrdata) {
        this.arrdata=arrdata;
        // Clearing all three lists first keeps repeated calls from appending to earlier rows.
        vol.removeAll(vol);
        yVals1.removeAll(yVals1);
        arrsum.removeAll(arrsum);
        try {
            for (int i=0;i<arrdata.length();i++) {
                org.json.JSONObject data= arrdata.getJSONObject(i);
                String ddate=data.getString("ddate");
                ddate.substring(0,8);
                long ss1=data.getLong("ss1");
                long ss2=data.getLong("ss2");
                long ss3=data.getLong("ss3");
                // Only the selected field becomes the bar height: with currentkeyfield "ss2", a
                // row's ss2 value. The Bundle still keeps all three values for the labels.
                float share=data.getLong(currentkeyfield);

                Bundle bundle=new Bundle();
                bundle.putLong("ss1",ss1);
                bundle.putLong("ss2",ss2);
                bundle.putLong("ss3",ss3);
                arrsum.add(bundle);

                // x is the row position, so bar i lines up with a marker placed at currentIndex i.
                yVals1.add(new BarEntry(i, new float[]{share}));
            }

            // A missing field ends the loop at that row with the lists partly filled, and the
            // exception is dropped without a message.
            initchart();
            chart.invalidate();
        }catch(Exception ee) {
        }
    }
    /**
     * Slot 0 is the gray used for unselected labels and buttons; slots 1 to 3 belong to the series
     * with the same currentkey.
     */
    private int[] getColors() {
        return new int[]{Color.rgb(190, 190, 190),Color.rgb(7,157,230),Color.rgb(120, 217, 217),Color.rgb(255, 180, 99),Color.rgb(96,96,96)};
    }
    private void initchart(){
        barchart.setViewPortOffsets(-1f, 0f, 0f,0f );
        barchart.getDescription().setText("");

        BarDataSet set1;
        // After the first call, the existing data set is reused: values and color are swapped in,
        // and both data and chart are notified so ranges are recomputed. The first call builds the
        // BarData instead.
        if(barchart.getData()!=null && barchart.getData().getDataSetCount()>0) {
            set1=(BarDataSet)barchart.getData().getDataSetByIndex(0);
            set1.setColor(getColors()[Integer.parseInt(currentkey)]);
            set1.setValues(yVals1);
            barchart.getData().notifyDataChanged();
            barchart.notifyDataSetChanged();
        }else {
            set1=new BarDataSet(yVals1,"");
            set1.setColor(getColors()[Integer.parseInt(currentkey)]);
            ArrayList<IBarDataSet> dataSets=new ArrayList<IBarDataSet>();
            dataSets.add(set1);
            BarData data = new BarData(dataSets);
            data.setValueTextColor(Color.WHITE);
            barchart.setData(data);
        }

        barchart.setFitBars(true);
        barchart.invalidate();
    }
    /**
     * The one marker on the x axis, kept so refreshlbl can remove it before adding the next,
     * leaving only one marker shown.
     */
    LimitLine llx;
    @Override
    public void refreshlbl(int currentIndex){
        try {
            XAxis xAxis = barchart.getXAxis();
            if(llx!=null)
                xAxis.removeLimitLine(llx);

            // Placed at x = currentIndex, the same x the bars use.
            llx = new LimitLine(currentIndex, "");
            llx.setLineWidth(.20f);
            llx.setLineColor(Color.BLUE);
            llx.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            llx.setTextSize(10);
            xAxis.addLimitLine(llx);
            barchart.invalidate();
            llx.setXOffset(currentIndex);


            //default color
            Bundle bundle=arrsum.get(currentIndex);

            // An index past arrsum throws at the lookup above, after the marker has already moved,
            // and the labels keep their old text and colors. Otherwise everything is reset to gray
            // first, then the selected pair is highlighted.
            lblss1.setTextColor(getColors()[0]);lblss2.setTextColor(getColors()[0]);lblss3.setTextColor(getColors()[0]);
            btnss1.setTextColor(getColors()[0]);btnss2.setTextColor(getColors()[0]);btnss3.setTextColor(getColors()[0]);
            // currentkey "2" colors lblss2 with slot 2 and turns btnss2 black; any other value
            // leaves all of them gray.
            switch(Integer.parseInt(currentkey)) {
                case 1:
                    lblss1.setTextColor(getColors()[1]);
                    btnss1.setTextColor(Color.BLACK);
                break;
                case 2:
                    lblss2.setTextColor(getColors()[2]);
                    btnss2.setTextColor(Color.BLACK);
                break;
                case 3:
                    lblss3.setTextColor(getColors()[3]);
                    btnss3.setTextColor(Color.BLACK);
                break;
            }

            // Values come from arrsum, not from the bars, so all three show whichever series is
            // charted.
            String ss1= dodivide(bundle.getLong("ss1"));
            String ss2= dodivide(bundle.getLong("ss2"));
            String ss3= dodivide(bundle.getLong("ss3"));

            btnss1.setText(String.format("融券餘額 %s張",ss1));
            btnss2.setText(String.format("借券賣出 %s張",ss2));
            btnss3.setText(String.format("借券 %s張",ss3));
        } catch(Exception ee) {
            ee.printStackTrace();
        }
    }
    /**
     * Values above 10000 in absolute terms are shown in units of 10000 with one decimal and the 萬
     * suffix: 123456 gives "12.3萬" and -25000 gives "-2.5萬". Others get thousands separators, so
     * exactly 10000 gives "10,000".
     */
    String dodivide(long value) {
        String str;
        if(Math.abs(value)>10000) {
            str=String.format("%.1f萬",(float)value/10000f);
        } else {
            str=String.format("%,d",value);
        }
        return str;
    }

}
