/*
 * Shows running totals of four share-count fields from a JSON array as a bar chart, with four
 * buttons choosing which total is drawn and a marker line whose position fills the button labels.
 * remakeData sums "fundshare", "fundshare2", "fundshare3" and "fundsharesum" over every entry,
 * keeping all four totals per entry in arrsum and the selected field's total in yVals1; initchart
 * then draws yVals1 in the selected button's colour. refreshlbl(position) moves the marker to that
 * bar and shows the four totals there, so remakeData must have filled at least position + 1
 * entries. Button choices are saved per pageindex and restored in onCreateView.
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class FundSumChart extends fragchart {
    BarChart barchart;
    TextView lblfundsum1,lblfundsum2,lblfundsum3,lblfundsum4;
    Button btnfundsum1,btnfundsum2,btnfundsum3,btnfundsum4;

   	LimitLine llx;

    ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();  
	/**
	 * Entry i holds exact long totals through array entry i and matches bar i; refreshlbl reads it
	 * by marker position.
	 */
	ArrayList<Bundle>arrsum = new ArrayList<Bundle>();//running sums fundsum1..fundsum4

    /**
     * The button number picks both the field summed (currentkeyfield) and the bar colour through
     * getColors()[currentkey], so it must stay a digit from 1 to 4.
     */
    String currentkey="1",currentkeyfield="fundshare";

    /**
     * Fields are set directly on the new fragment, so index, pvc and pageindex must be given here
     * before onCreateView calls pvc.getApp() and builds keys from pageindex.
     */
    static FundSumChart newInstance(int index,IsubchartPVC pvc,int pageindex){
        FundSumChart frag = new FundSumChart();
        frag.index = index;
        frag.pvc=pvc;
        frag.pageindex = pageindex;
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

        app = pvc.getApp();
        // Keys are per pageindex, e.g. "fundsum_page0_currentkey"; missing keys fall back to
        // button 1 and "fundshare".
        currentkey = app.appnd.getString(String.format("fundsum_page%d_currentkey",pageindex),"1");
        currentkeyfield = app.appnd.getString(String.format("fundsum_page%d_currentkeyfield",pageindex),"fundshare");

        View ret =  super.onCreateView(inflater, container, savedInstanceState);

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

        barchart.getLegend().setEnabled(false);

        YAxis y = barchart.getAxisLeft();
        // Labels sit inside the plot area, with five labels requested but not forced.
        y.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        y.setLabelCount(5, false);
        y.setAxisLineDashedLine(new DashPathEffect(new float[]{10,0},0));
        y.setTextSize(10f);

        barchart.getAxisRight().setEnabled(false); 

        llmain.addView(barchart); 

        llinfo.setVisibility(View.GONE);
        ((LinearLayout)ret.findViewById(R.id.llinfo_fundsum)).setVisibility(View.VISIBLE);

        lblfundsum1 = (TextView) ret.findViewById(R.id.lblfundsum1);
        lblfundsum2 = (TextView) ret.findViewById(R.id.lblfundsum2);
        lblfundsum3 = (TextView) ret.findViewById(R.id.lblfundsum3);
        lblfundsum4 = (TextView) ret.findViewById(R.id.lblfundsum4);

        btnfundsum1 = (Button) ret.findViewById(R.id.btnfundsum1);
        btnfundsum1.setOnClickListener(new btnfundsum_listener());
        btnfundsum2 = (Button) ret.findViewById(R.id.btnfundsum2);
        btnfundsum2.setOnClickListener(new btnfundsum_listener());
        btnfundsum3 = (Button) ret.findViewById(R.id.btnfundsum3);
        btnfundsum3.setOnClickListener(new btnfundsum_listener());
        btnfundsum4 = (Button) ret.findViewById(R.id.btnfundsum4);
        btnfundsum4.setOnClickListener(new btnfundsum_listener());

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

      // fieldvalue accumulates the selected field, so each bar is a running total rather than that
      // entry's own value.
      float fieldvalue =0;
      long sum1=0,sum2=0,sum3=0,sum4=0;
      int index;
      try{
        // Example: fundshare values 100, -30 and 50 with button 1 selected give bars 100, 70 and
        // 120, and arrsum entry 1 holds fundsum1 = 70.
        for (index=0; index<arr.length();index++){
          JSONObject jo = arr.getJSONObject(index);
          jo.getString("ddate").substring(0, 8);
          
          sum1 += jo.getLong("fundshare");
          sum2 += jo.getLong("fundshare2");
          sum3 += jo.getLong("fundshare3");
          sum4 += jo.getLong("fundsharesum");

          // Bar heights are floats, so they stop being exact integers once a total passes
          // 16,777,216 in magnitude; the labels use the exact long totals in arrsum.
          fieldvalue += (float)jo.getLong(currentkeyfield);

            Bundle b = new Bundle();
            b.putLong("fundsum1",sum1);
            b.putLong("fundsum2",sum2);
            b.putLong("fundsum3",sum3);
            b.putLong("fundsum4",sum4);
            arrsum.add(b);

            yVals1.add(new BarEntry(index,new float[]{fieldvalue}));
        }

        // A JSON error stops the loop, leaving arrsum and yVals1 shorter than the array and
        // skipping initchart.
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
        barchart.setViewPortOffsets(-1,0,0,0);
        barchart.getDescription().setText("");

        BarData data = null;
        if (barchart.getData() == null || barchart.getData().getDataSetCount() <= 0){
            BarDataSet set1;
            set1 = new BarDataSet(yVals1,"");
            // Keys "1" to "4" pick colours 1 to 4; colour 0, the grey, is used by refreshlbl for
            // unselected labels and buttons.
            set1.setColor(getColors()[Integer.parseInt(currentkey)]);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);
            data = new BarData(dataSets);
            data.setValueTextColor(Color.WHITE);

            barchart.setData(data);
        } else {
          // The existing data set is kept but recoloured, because a button click may have changed
          // currentkey since it was built.
          BarDataSet set1;
          set1 = (BarDataSet) barchart.getData().getDataSetByIndex(0); 
          set1.setColor(getColors()[Integer.parseInt(currentkey)]);
          set1.setValues(yVals1);
          barchart.getData().notifyDataChanged();
          barchart.notifyDataSetChanged();
        }

        barchart.setFitBars(true);
        barchart.invalidate();

    }

    @Override
    public void refreshlbl(int position){
        try{
          XAxis x = barchart.getXAxis();
          // Only one marker exists at a time: the previous line is removed before a new one is
          // added at position.
          if (llx!=null)
            x.removeLimitLine(llx);

            llx = new LimitLine((float) position,"");
            llx.setLineWidth(0.2f);
            llx.setLineColor(Color.BLUE);
            llx.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            llx.setTextSize(10f);
          x.addLimitLine(llx);

          barchart.invalidate();

          llx.setXOffset((float)position);
          // position must be below arrsum.size(); otherwise the exception is printed and the
          // labels keep their old text, although the marker has already moved.
          Bundle b = arrsum.get(position);

          // Every label and button is reset to grey first, so the switch below leaves only the
          // selected pair highlighted.
          for (int i=0;i<3;i++){
            lblfundsum1.setTextColor(getColors()[0]);
            lblfundsum2.setTextColor(getColors()[0]);
            lblfundsum3.setTextColor(getColors()[0]);
            lblfundsum4.setTextColor(getColors()[0]);

            btnfundsum1.setTextColor(getColors()[0]);
            btnfundsum2.setTextColor(getColors()[0]);
            btnfundsum3.setTextColor(getColors()[0]);
            btnfundsum4.setTextColor(getColors()[0]);

          }

          switch(Integer.parseInt(currentkey)){
            case 1:
              lblfundsum1.setTextColor(getColors()[1]);
              btnfundsum1.setTextColor(Color.BLACK);
              break;
            case 2:
              lblfundsum2.setTextColor(getColors()[2]);
              btnfundsum2.setTextColor(Color.BLACK);
              break;
            case 3:
              lblfundsum3.setTextColor(getColors()[3]);
              btnfundsum3.setTextColor(Color.BLACK);
              break;
            case 4:
              lblfundsum4.setTextColor(getColors()[4]);
              btnfundsum4.setTextColor(Color.BLACK);
              break;
          }

          // Each button shows its running total at the marker through dodivide, e.g. a fundsum1 of
          // 123456 appears as "12.3萬" after the prefix.
          btnfundsum1.setText(String.format("累積外資 %s",dodivide(b.getLong("fundsum1"))));
          btnfundsum2.setText(String.format("投信 %s",dodivide(b.getLong("fundsum2"))));
          btnfundsum3.setText(String.format("自營商 %s",dodivide(b.getLong("fundsum3"))));
          btnfundsum4.setText(String.format("合計 %s",dodivide(b.getLong("fundsum4"))));

        } catch (Exception e){
          e.printStackTrace();      
        }
    }

    /**
     * Magnitudes above 10000 are shown in units of 10000 with one decimal and the 萬 suffix, e.g.
     * -25000 gives "-2.5萬"; others keep comma grouping, e.g. 9876 gives "9,876".
     */
    String dodivide(long value){ 
      if (Math.abs(value) > 10000)
        return String.format("%.1f萬",(float)value/(float)10000);
      else
        return String.format("%,d",value);
    }

    class btnfundsum_listener implements View.OnClickListener {  
      @Override
      public void onClick(View v) {
          Button b = (Button) v;
          // Buttons map to fields in order: 1 "fundshare", 2 "fundshare2", 3 "fundshare3", 4
          // "fundsharesum"; any other view keeps the current choice.
          if (b==btnfundsum1){
            currentkey="1";
            currentkeyfield="fundshare";
          } else if (b==btnfundsum2){
            currentkey="2";
            currentkeyfield="fundshare2";
          } else if (b==btnfundsum3){
            currentkey="3";
            currentkeyfield="fundshare3";
          } else if(b==btnfundsum4){
            currentkey="4";
            currentkeyfield = "fundsharesum";
          }

          // Saved before redrawing so onCreateView restores the same choice when this page is
          // built again.
          app.appndeditor.putString(String.format("fundsum_page%d_currentkey",pageindex),currentkey);
          app.appndeditor.putString(String.format("fundsum_page%d_currentkeyfield",pageindex),currentkeyfield);
          app.appndeditor.commit();

          // remakeData rebuilds the totals for the new field and recolours the bars; refreshlbl
          // then repositions the marker and re-highlights at the controller's current index.
          remakeData(arrdata);
          refreshlbl(pvc.getCurrentIndex());
      }  
    } 

}
