/*
 * Draws a bar chart of one earnings field from the last 20 entries of a JSON array, with three
 * buttons choosing whether "eps", "eps2" or "eps3" is charted. onCreateView adds the chart and
 * buttons to the layout the parent class builds and restores the saved choice for this pageindex;
 * remakeData then turns the array into bar entries and passes them to initchart. Bar colours and
 * x-axis labels are looked up in the same stored array by each bar's x value, so those x values
 * must stay equal to array positions. A button click saves the new choice, then calls remakeData
 * and refreshlbl again.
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
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EPSChart extends fragchart {
    BarChart barchart;
   	TextView lbleps1;
   	TextView lbleps2;
   	TextView lbleps3;
   	Button btneps1,btneps2,btneps3;
   	LimitLine llx;

    /**
     * Cleared and refilled by each remakeData call, with one BarEntry per charted entry whose x is
     * that entry's position in the full array.
     */
    ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();  

   	ArrayList<Bundle>arrsum = new ArrayList<Bundle>();

    /**
     * The selected button number and the JSON field it charts; both defaults are replaced from
     * stored settings in onCreateView and by button clicks.
     */
    String currentkey="1",currentkeyfield="eps";

    /**
     * Fields are set directly on the new fragment, so index, pvc and pageindex must be given here
     * before onCreateView runs, because it calls pvc.getApp() and builds settings keys from
     * pageindex.
     */
    static EPSChart newInstance(int index,IsubchartPVC pvc,int pageindex){
        EPSChart frag = new EPSChart();
        frag.index = index;
        frag.pvc=pvc;
        frag.pageindex=pageindex;
        return frag;
    }

    @Override public void onPause(){  
        super.onPause();
    }
    @Override public void onDestroy(){  
        super.onDestroy();
    }
    @Override public void onResume(){  
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        savedInstanceState.putInt("index", index);
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        try{
        View ret =  super.onCreateView(inflater, container, savedInstanceState);
        app = pvc.getApp();
        // Keys include pageindex, so each page keeps its own choice, e.g. page 2 reads
        // "eps_page2_currentkey"; missing keys fall back to button 1 and "eps".
        currentkey = app.appnd.getString(String.format("eps_page%d_currentkey",pageindex),"1");
        currentkeyfield = app.appnd.getString(String.format("eps_page%d_currentkeyfield",pageindex),"eps");

        barchart = new BarChart(pvc.getApp());
        barchart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        // if more than 80 entries are displayed in the chart, no values will be
        // drawn
        barchart.setMaxVisibleValueCount(80);
        // scaling can now only be done on x- and y-axis separately
        barchart.setPinchZoom(false);

        barchart.getLegend().setEnabled(false);
        barchart.setTouchEnabled(false);

        XAxis x = barchart.getXAxis();
        x.setDrawGridLines(false);
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Labels come from the array entry whose position equals the axis value.
        x.setValueFormatter(new DateValueFormatter());
        x.setLabelCount(5,false);

        barchart.getLegend().setEnabled(false);

        YAxis y = barchart.getAxisLeft();
        y.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        y.setAxisLineDashedLine(new DashPathEffect(new float[]{10,0},0));
        y.setTextSize(10f);

        // The left axis is set up above but then hidden, as is the right one, so no y labels are
        // drawn.
        y.setEnabled(false);
        barchart.getAxisRight().setEnabled(false); 


        llmain.addView(barchart); 

        llinfo.setVisibility(View.GONE);
        ((LinearLayout)ret.findViewById(R.id.llinfo_eps)).setVisibility(View.VISIBLE);

        lbleps1 = (TextView) ret.findViewById(R.id.lbleps1);
        lbleps2 = (TextView) ret.findViewById(R.id.lbleps2);
        lbleps3 = (TextView) ret.findViewById(R.id.lbleps3);

        btneps1 = (Button) ret.findViewById(R.id.btneps1);
        btneps1.setOnClickListener(new btneps_listener());
        btneps2 = (Button) ret.findViewById(R.id.btneps2);
        btneps2.setOnClickListener(new btneps_listener());
        btneps3 = (Button) ret.findViewById(R.id.btneps3);
        btneps3.setOnClickListener(new btneps_listener());

        // The views are returned through llmain rather than ret; any exception during setup makes
        // this method return null.
        return llmain;
        } catch (Exception e){
          return null;
        }
    }

    @Override
    public void remakeData(JSONArray arr){
      arrdata = arr;

      vol.removeAll(vol);
      yVals1.removeAll(yVals1);
      arrsum.removeAll(arrsum);

      int startindex,index;
      try{
        // only the last 20 entries are charted
        startindex = 0;
        // Example: with 35 entries startindex is 15, so entries 15 to 34 are charted; with 12
        // entries all of them are.
        if (arr.length()>=20) 
          startindex = arr.length()-20;

        for (index=startindex; index<arr.length();index++){
          JSONObject jo = arr.getJSONObject(index);
          jo.getString("q");

          double eps = jo.getDouble("eps");
          float fieldvalue = (float) jo.getDouble(currentkeyfield);

          Bundle b = new Bundle();
          b.putDouble("eps",eps);
          arrsum.add(b);

          // x keeps the absolute array index (15 to 34 in the example above), which MyBarDataSet
          // and DateValueFormatter use to find the entry again.
          yVals1.add(new BarEntry(index,new float[]{fieldvalue}));
        }

        // Any JSON error in the loop skips this call, leaving the lists only partly refilled.
        initchart();chart.invalidate();
      } catch(Exception e){
      }  
    }

   private int[] getColors() {
        int[] colors= new int[5];
        colors[0] = Color.rgb(190, 190, 190);
        colors[1] = Color.rgb(7, 157, 230);
        colors[2] = Color.rgb(120, 217, 217);
        colors[3] = Color.rgb(255, 180, 99);
        colors[4] = Color.rgb(96, 96, 96);

        return colors;
    }

    private void initchart(){
        barchart.getDescription().setText("");

        BarData data = null;
        // The first call builds the data set; later calls reuse it, swapping in yVals1 and
        // notifying the chart so its ranges are recomputed.
        if (barchart.getData() == null || barchart.getData().getDataSetCount() <= 0){
            MyBarDataSet set1;
            set1 = new MyBarDataSet(yVals1,"");
            set1.setColors(getColors());

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);
            data = new BarData(dataSets);
            data.setValueTextColor(Color.BLACK);

            barchart.setData(data);
        } else {
          BarDataSet set1;
          // The cast holds because the only data set this class adds is the MyBarDataSet made
          // above.
          set1 = (MyBarDataSet) barchart.getData().getDataSetByIndex(0); 
          set1.setValues(yVals1);
          barchart.getData().notifyDataChanged();
          barchart.notifyDataSetChanged();
        }

        barchart.setFitBars(true);
        barchart.invalidate();

    }

    @Override
    public void refreshlbl(int position){
    }

    /**
     * Magnitudes above 10000 are shown in units of 10000 with one decimal and the 萬 suffix, e.g.
     * 123456 gives "12.3萬"; others keep comma grouping, e.g. 10000 gives "10,000".
     */
    String dodivide(long value){ 
      if (Math.abs(value) > 10000)
        return String.format("%.1f萬",(float)value/(float)10000);
      else
        return String.format("%,d",value);
    }

    public class MyBarDataSet extends BarDataSet {
        public MyBarDataSet(List<BarEntry> yVals,String label){
          super(yVals,label);
        }
        // bar colour is picked from the entry's "q" value divided by 10
        @Override
        public int getColor(int index) {
            // Example: a "q" of 1234 gives i = 123, and 123 % 5 = 3 picks the fourth of the five
            // colours from getColors; a missing entry or unreadable "q" falls back to the first
            // colour.
            try{
              BarEntry e = getEntryForIndex(index);
              JSONObject jo = arrdata.getJSONObject((int)e.getX());

              int i = jo.getInt("q") / 10;
              return mColors.get(i%mColors.size());
            } catch (Exception e){
              return mColors.get(0);
            }
        }
        
    }

    public class DateValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
          // Returns the first four characters of "q"; an out-of-range value or a "q" shorter than
          // four characters yields the empty string.
          try{
            JSONObject jo = arrdata.getJSONObject((int)value);
            return jo.getString("q").substring(0,4);
          }catch(Exception e){
          }
          return "";
        }

    }

    class btneps_listener implements View.OnClickListener {  
      @Override
      public void onClick(View v) {
          Button b = (Button) v;
          if (b==btneps1){
            currentkey="1";
            currentkeyfield="eps";
          } else if (b==btneps2){
            currentkey="2";
            currentkeyfield="eps2";
          } else if (b==btneps3){
            currentkey="3";
            currentkeyfield="eps3";
          } 
          // Saved before redrawing so onCreateView restores the same field when this page is built
          // again; a click from any other view keeps the old choice but still saves and redraws.
          app.appndeditor.putString(String.format("eps_page%d_currentkey",pageindex),currentkey);
          app.appndeditor.putString(String.format("eps_page%d_currentkeyfield",pageindex),currentkeyfield);
          app.appndeditor.commit();

          remakeData(arrdata);
          refreshlbl(pvc.getCurrentIndex());
      }  
    } 
}
