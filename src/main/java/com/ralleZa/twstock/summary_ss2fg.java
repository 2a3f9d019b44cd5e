/*
 * Shows a summary screen that pairs a three-series line chart with a scrolling table, both built
 * from the same JSON rows. After the first layout pass the fragment reads a locally stored
 * "summary1.json", parses its "arrdata" array and calls remakeData. remakeData derives running
 * totals and display strings, writes them back into each row, builds the chart series and hands
 * the rows to the table adapter. getLatest can instead download a zip through mizurlconnection;
 * its finish callback extracts the zip, reads the extracted JSON and runs the same
 * parse-and-rebuild path. Chart selection and table scrolling share currentIndex, so the table
 * follows the point last picked on the chart.
 */
package com.ralleZa.twstock;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrencoskun.tableview.TableView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.ralleZa.twstock.tableview.MyTableAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * The fragment receives both download callbacks and chart selection events; llRoot, app and
 * isThisShowAD are not declared here and are used as inherited members.
 */
public class summary_ss2fg extends templatefg implements  Imizurlconnection,OnChartValueSelectedListener {
    //region var
    mizurlconnection conn;
    /**
     * Created by getLatest and dismissed in both connection callbacks, so those callbacks expect
     * getLatest to have run first.
     */
    ProgressDialog lblactivity;
    private LineChart mChart;
    int unusedIndex;

    MyTableAdapter mTableAdapter;
    /**
     * remakeData adds smalldate, spreadsumss2, spreadsumf3 and spreadpowindex to every row of this
     * array, and the table adapter is given this same array.
     */
    org.json.JSONArray arrdata;
    TableView tblview;
    TextView lbltime;
    ViewTreeObserver.OnGlobalLayoutListener ogll;

    TextView lbltitle;
    TextView lblf1;TextView lblf2;TextView lblf3;TextView lblfs;
    TextView lblop1;TextView lblop2;TextView lblop3;TextView lblops;
    TextView lbltxdiff;TextView lbltx1;TextView lbltx2;TextView lbltx3;TextView lbltxs;
    TextView lblpowdiff;TextView lblpowindex;TextView lblpowmoney;
    /**
     * The left axis carries both the ss2 series and the rescaled index series, so its bounds come
     * from minss2 and maxss2 alone.
     */
    YAxis ss2Axis;
    YAxis f3Axis;
    YAxis powindeAxis;
    XAxis xAxis;
    LineDataSet setpowindex; LineDataSet setss2; LineDataSet setf3;
    /**
     * Extremes are recomputed on every remakeData pass; minf3 and maxf3 always include zero
     * because of how the per-row candidates are built.
     */
    float maxss2; float minss2;
    float maxf3; float minf3;
    float maxpowindex; float minpowindex;
    /**
     * Set by chart selection and reset to the last row after each rebuild; every table scroll
     * re-selects this row.
     */
    int currentIndex;
    /**
     * One seventh of the root width, set in the layout listener; it stays zero until that listener
     * has run.
     */
    int columnWidth;
    //endregion


    String url;
    /**
     * Starts an asynchronous file download with tag 5 and shows a modal progress dialog; the
     * result arrives in one of the two Imizurlconnection callbacks.
     */
    void getLatest()
    {
        String fileUrl = String.format("http://twstock-data.example/twstock/summary/%s.zip",
                "summary1");
        conn = new mizurlconnection(this,app,fileUrl);
        conn.tag=5;
        conn.conntype = mizurlconnection.connectiontype.FILE;
        conn.execute();

        lblactivity = ProgressDialog.show(getContext(),"","載入中...",true);

    }
    /**
     * Concatenates the file's lines without their line breaks; any exception returns whatever was
     * read so far, which may be an empty string.
     */
    String file2str(String filename)
    {
        StringBuilder sb = new StringBuilder(80000);
        try{
            File f = new File(filename);

            FileInputStream in = new FileInputStream(f);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
        }catch (Exception ex)
        {

        }
        return sb.toString();
    }
    /**
     * A parse failure is only printed, so arrdata keeps its previous value, which is null on the
     * first run, and remakeData then works on that.
     */
    void loadjson(String filestr)
    {
        try {
            org.json.JSONObject json = new org.json.JSONObject(filestr);
            arrdata = json.getJSONArray("arrdata");


        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //region Imizurlconnection
    @Override
    public void mizUrlConnectionDidFailWithError(Exception er, mizurlconnection mconn) {
        lblactivity.dismiss();
        // Only tag 0 shows a toast, so a failed getLatest download (tag 5) just closes the dialog
        // silently.
        if (mconn.tag==0) {
            Toast.makeText(getApp(), "Oops!請稍候再試", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Extracts every zip entry flat into the zip's own directory, replacing same-named files, then
     * deletes the zip. Because filename is overwritten on each pass, only the last entry extracted
     * is read and loaded; with no entries it stays empty and loading gets an empty string.
     */
    @Override
    public void mizUrlConnectionDidFinishLoadingFile(File file, mizurlconnection mconn) {
        try {
            // Dismissed first so the dialog closes even when extraction throws.
            lblactivity.dismiss();

            String filename ="";
            ZipFile zipFile = new ZipFile(file);
            // The password is set before the headers are read so that encrypted entries can be
            // extracted.
            zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
            List fileheaders = zipFile.getFileHeaders();
            for (int i = 0; i < fileheaders.size(); i++) {
                FileHeader fhead = (FileHeader) fileheaders.get(i);
                filename = fhead.getFileName();
                File fileunzip = new File(filename);
                // File.getName keeps only the last path component, so entries stored in folders
                // are written directly into the parent directory.
                String unzipname = fileunzip.getName();
                filename=file.getParent()+"/"+ unzipname ;
                if (new File(filename).exists()) {
                    File filedel = new File(filename);
                    filedel.delete();
                }
                zipFile.extractFile(fhead, file.getParent(), null, unzipname);
            }

            //region reloadfile
            file.delete();
            String filestr = file2str(filename);
            loadjson(filestr);
            remakeData();

            //endregion

        }catch (ZipException ex)
        {
            ex.printStackTrace();
            Toast.makeText(getApp(),"Oops! 請稍候再試",Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

    @Override
    public void onPause() {
        super.onPause();
    }
    LinearLayout tableContainer;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        isThisShowAD=true;
        super.onCreateView(inflater, container, savedInstanceState);
        try
        {
            // The inflated layout is stored in llRoot before the view lookups below run.
            llRoot=(LinearLayout) inflater.inflate(R.layout.summary_ss2vc, container, false);
            tblview = (TableView)findViewById(R.id.tblview);

            tblview.setSelectedColor(Color.rgb(21,164,250));

            mChart = (LineChart) findViewById(R.id.mChart);
            mChart.setOnChartValueSelectedListener(this);
            mChart.getDescription().setEnabled(false);
            mChart.setTouchEnabled(true);
            //region setdrag
            mChart.setDragDecelerationFrictionCoef(0.9f);
            mChart.setDragEnabled(true);
            // Scaling and pinch zoom are off while drag and highlight-per-drag stay on, so
            // dragging moves the highlight across points and fires onValueSelected, which scrolls
            // the table.
            mChart.setScaleEnabled(false);
            mChart.setDrawGridBackground(false);
            mChart.setHighlightPerDragEnabled(true);
            mChart.setPinchZoom(false);
            //endregion

            //region legend setting
            mChart.setBackgroundColor(Color.WHITE);
            Legend l = mChart.getLegend();
            l.setForm(Legend.LegendForm.LINE);
            l.setTextSize(11f);
            l.setTextColor(Color.GRAY);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);
            //endregion

            //region x axix
            xAxis = mChart.getXAxis();
            xAxis.setTextSize(11f);
            // The labels are white on the chart's white background, so the x axis shows no visible
            // labels.
            xAxis.setTextColor(Color.WHITE);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            //endregion

            //region ax left
            ss2Axis= mChart.getAxisLeft();
            ss2Axis.setTextColor(ColorTemplate.getHoloBlue());
            ss2Axis.setDrawGridLines(true);
            ss2Axis.enableGridDashedLine(15f, 15f, 0f);
            ss2Axis.setGranularityEnabled(true);
            ss2Axis.setValueFormatter(new ss2AxisFormatter());
            ss2Axis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            // Asks for about three labels without forcing that count exactly.
            ss2Axis.setLabelCount(3,false);
            //endregion

            //region ax right
            f3Axis = mChart.getAxisRight();
            f3Axis.setTextColor(Color.RED);
            f3Axis.setDrawGridLines(false);
            f3Axis.setDrawZeroLine(false);
            f3Axis.setGranularityEnabled(true);
            f3Axis.setValueFormatter(new f3AxisFormatter());
            f3Axis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            f3Axis.setLabelCount(3,false);
            //endregion


            loopViews(llRoot);

            // Loading waits for the first layout because columnWidth needs the measured root
            // width; the listener removes itself first so the load runs once, and the context
            // check skips it if the fragment has already been detached.
            ogll = new  ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    try {
                        llRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (getContext() != null) {
                            // the table is split into 7 width units once the layout is measured
                            columnWidth = llRoot.getWidth() / 7;
                            // This read goes through app.file2str, not this class's file2str, with
                            // only a file name.
                            String json = app.file2str("summary1.json");
                            loadjson(json);
                            remakeData();
                        }
                    } catch (Exception ex) {
                        System.out.println("summary_ss2fg_"+"onCreateView_onGloalLayout_"+ex.getLocalizedMessage());
                    }
                }




            } ;
            llRoot.getViewTreeObserver().addOnGlobalLayoutListener(ogll);
        }
        catch (Exception ex)
        {
            Toast.makeText(getApp(),ex.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }


        return llRoot;
    }
    /**
     * Rebuilds chart and table from arrdata in two passes: the first derives totals, labels and
     * extremes, the second maps the index onto the ss2 range. Any exception, including a null
     * arrdata or a bad date, stops the rebuild and shows its message in a toast.
     */
    void remakeData()
    {
        ArrayList<Entry> valspow = new ArrayList<>();
        ArrayList<Entry> valsss2= new ArrayList<>();
        ArrayList<Entry> valsf3=new ArrayList<>();
        try {
            //region makalist
            float sumf3=0; float prevsumf3 = 0;
            float lastss2=0;
            for (int i = 0; i < arrdata.length(); i++) {
                org.json.JSONObject json = arrdata.getJSONObject(i);
                float powindex = (float) json.getDouble("powindex");
                //region smalldate
                String date = json.getString("date");
                // Each date is parsed with app.dfymd3 and stored back, reformatted with app.dfmd,
                // as smalldate.
                Date dt = app.dfymd3.parse(date);
                date = app.dfmd.format(dt);
                json.put("smalldate",date);
                //endregion


                sumf3 = sumf3 + (float) json.getDouble("f3");
                valsf3.add(new Entry(i, sumf3));
                String difff3str =String.format("%.1f",sumf3-prevsumf3);
                // The plus sign is added only when the rounded text parses above zero, so a change
                // of 0.04 shows as "0.0"; negative values already carry a minus sign.
                if (Float.parseFloat(difff3str)>0)
                    difff3str = String.format("+%s", difff3str);

                float ss2 = (float) json.getDouble("ss2");
                String diffss2str =String.format("%.1f",ss2-lastss2);
                if (Float.parseFloat(diffss2str)>0)
                    diffss2str = String.format("+%s", diffss2str);
                // a zero ss2 on the last row keeps the previous value
                if ((i==arrdata.length()-1) && (ss2 ==0))
                {
                    // The table text is blanked and the chart point reuses the earlier value; for
                    // ss2 values 100 then a final 0, the last point plots at 100. A zero in an
                    // earlier row is plotted as zero.
                    json.put("ss2",lastss2);
                    json.put("spreadsumss2","");
                }else {
                    json.put("spreadsumss2", String.format("%.1f(%s)", ss2, diffss2str));
                    lastss2 = ss2;

                }

                json.put("spreadsumf3", String.format("%.1f(%s)",sumf3,difff3str));

                String difpowstr = String.format("%.0f",json.getDouble("powdiff"));
                if (Float.parseFloat(difpowstr)>0)
                    difpowstr = String.format("+%s", difpowstr);
                json.put("spreadpowindex",String.format("%.0f(%s)",powindex,difpowstr));
                // After the branch above lastss2 equals the current ss2, except on a final zero
                // row where it holds the previous value.
                valsss2.add(new Entry(i, lastss2));

                // One candidate is sumf3 and the other zero, so the f3 axis range always includes
                // zero: sums 2 and 4 give 0 to 4, and sums 5 and -3 give -3 to 5.
                float maxf3tmp=0;
                float minf3tmp=0;
                if (sumf3>=0) {
                    maxf3tmp=sumf3+minf3tmp;
                } else {
                    minf3tmp=sumf3+maxf3tmp;
                }
                // The first row seeds every extreme so that later rows only widen the ranges.
                if (i==0) {
                    maxf3 = maxf3tmp;
                    minf3 = minf3tmp;
                    maxss2 = lastss2;
                    minss2 = lastss2;
                    maxpowindex = powindex;
                    minpowindex = powindex;
                }
                else{
                    if (maxf3tmp>maxf3) maxf3=maxf3tmp;
                    if (minf3tmp<minf3) minf3=minf3tmp;
                    if (lastss2>maxss2) maxss2= lastss2;
                    if (lastss2<minss2) minss2= lastss2;
                    if (powindex>maxpowindex) maxpowindex = powindex;
                    if (powindex<minpowindex)    minpowindex = powindex;

                }
                prevsumf3=sumf3;
            }

            //region makelist power index
            // the index is rescaled onto the ss2 axis range
            for (int i = 0; i < arrdata.length(); i++) {
                org.json.JSONObject json = arrdata.getJSONObject(i);
                float pow = (float) json.getDouble("powindex");

                // Linear map sending maxpowindex to maxss2 and minpowindex to minss2; with index
                // range 16000 to 17000 and ss2 range 100 to 150, an index of 16500 gives
                // 50/1000*(-500)+150 = 125.
                float pos = (maxss2 - minss2) / (maxpowindex - minpowindex) * (pow - maxpowindex) + maxss2;
                valspow.add(new Entry(i, pos));
            }
            //endregion

            //endregion
            ss2Axis.setAxisMaximum(maxss2);
            ss2Axis.setAxisMinimum(minss2);
            f3Axis.setAxisMaximum(maxf3);
            f3Axis.setAxisMinimum(minf3);
            //region poly index
            setpowindex = new LineDataSet(valspow, "加權指數");

            // Bound to the left axis because its values were mapped into the ss2 range.
            setpowindex.setAxisDependency(YAxis.AxisDependency.LEFT);
            setpowindex.setColor(summary_ss2fg.this.getColors()[1]);
            setpowindex.setDrawCircleHole(false);
            setpowindex.setDrawCircles(false);
            setpowindex.setLineWidth(2f);
            setpowindex.setHighLightColor(Color.rgb(244, 117, 117));
            setpowindex.setDrawCircleHole(false);
            //endregion
            setpowindex.setDrawFilled(true);
            setpowindex.setFillColor(setpowindex.getColor());

            setss2 = new LineDataSet(valsss2, "借券賣出餘額");
            setss2.setAxisDependency(YAxis.AxisDependency.LEFT);
            setss2.setColor(getColors()[2]);
            setss2.setLineWidth(2f);
            setss2.setFillAlpha(65);
            setss2.setDrawCircleHole(false);
            setss2.setHighLightColor(Color.rgb(244, 117, 117));
            setss2.setDrawCircles(false);

            setf3 = new LineDataSet(valsf3, "外資現貨累計");
            setf3.setAxisDependency(YAxis.AxisDependency.RIGHT);
            setf3.setColor(getColors()[0]);
            setf3.setLineWidth(2f);
            setf3.setFillAlpha(65);
            setf3.setDrawCircleHole(false);
            setf3.setDrawCircles(false);
            setf3.setHighLightColor(Color.rgb(244, 117, 117));

            // Data set order is index, ss2, f3, using colors 1, 2 and 0 from getColors.
            LineData data = new LineData(setpowindex,setss2,setf3);

            mChart.setData(data);

            //region table
            mTableAdapter = new MyTableAdapter(getContext());
            this.tblview.setAdapter(mTableAdapter);
            this.mTableAdapter.setArrData(arrdata);
            //endregion
            this.tblview.getCellRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                }
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    try {
                        tblview.setSelectedRow(currentIndex);

                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                }

            });

            // Column units total 1+2+2+2 = 7, matching the one-seventh split; a 1080-pixel root
            // gives widths of 154 and 308.
            this.tblview.setColumnWidth(0, columnWidth);
            this.tblview.setColumnWidth(1, columnWidth*2);
            this.tblview.setColumnWidth(2, columnWidth*2);
            this.tblview.setColumnWidth(3, columnWidth*2);

            // Selection and scroll start on the newest row, the last in arrdata.
            currentIndex=arrdata.length()-1;
            tblview.scrollToRowPosition(arrdata.length()-1);
        }
        catch (Exception ex)
        {
            Toast.makeText(getApp(),ex.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        try {

            // Entries were built with the row index as x, so the selected x maps directly to a
            // table row.
            currentIndex = (int) e.getX();
            // Half the cell list's height is passed as the offset for the scroll; any exception
            // here is silently ignored.
            int py=tblview.getCellRecyclerView().getHeight()/2;
            tblview.scrollToRowPosition(currentIndex, py);

        }catch (Exception ex)
        {
        }


    }



    @Override
    public void onNothingSelected() {
        // Only logs; currentIndex and the table position stay unchanged.
        Log.i("Nothing selected", "Nothing selected.");

    }

    /**
     * Returns a new array on each call: index 0 colors f3, 1 the index series and 2 the ss2
     * series.
     */
    private int[] getColors() {

        int stacksize = 3;

        int[] colors = new int[stacksize];

        colors[0] = Color.rgb(7, 157, 230);
        colors[1] = Color.rgb(120, 217, 217);
        colors[2] = Color.rgb(255, 180, 99);

        return colors;
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);

    }
    //region yaxix formatter
    public class ss2AxisFormatter implements IAxisValueFormatter {

        private DecimalFormat mFormat;

        public ss2AxisFormatter() {
            // The pattern shows whole numbers only; 123.6 is rounded to "124" before the unit
            // suffix is appended.
            mFormat = new DecimalFormat("########0");
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // "value" represents the position of the label on the axis (x or y)
            return mFormat.format(value) + "萬張";
        }
    }
    /**
     * Same rounding as ss2AxisFormatter, with a different unit suffix for the right axis.
     */
    public class f3AxisFormatter implements IAxisValueFormatter {

        private DecimalFormat mFormat;

        public f3AxisFormatter() {
            mFormat = new DecimalFormat("########0");
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // "value" represents the position of the label on the axis (x or y)
            return mFormat.format(value) + "億";
        }
    }

    //endregion

}
