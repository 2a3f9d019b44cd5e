/*
 * Shows a chart and a table built from the same list of daily rows. On creation it reads cached
 * "summary1.json" through app.file2str, parses its "arrdata" array, and remakeData adds display
 * text to every row, builds three line series, sets the axis ranges and hands the rows to the
 * table adapter. getLatest downloads a zip instead; when the file arrives, its entries are
 * extracted beside it and the last one is parsed and drawn the same way. Chart index i and table
 * row i are the same row, so tapping or dragging on the chart scrolls the table to that row. A
 * scroll listener keeps re-selecting that row through the shared currentIndex.
 */
package com.ralleZa.twstock;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An Activity built on templatevc. It is both the download callback (Imizurlconnection) and the
 * chart's selection listener, so downloads and chart taps report back to this same object.
 */
public class summary_ss2vc extends templatevc implements Imizurlconnection, OnChartValueSelectedListener {

    /**
     * Holds the download that getLatest starts.
     */
    mizurlconnection conn;
    String url;
    /**
     * Loading dialog shown by getLatest and dismissed first thing in both download callbacks.
     */
    ProgressDialog lblactivity;
    TextView lbltime;
    TextView lblfs;
    TextView lblf1;
    TextView lblf2;
    TextView lblf3;
    TextView lbltxs;
    TextView lbltx1;
    TextView lbltx2;
    TextView lbltx3;
    TextView lblops;
    TextView lblop1;
    TextView lblop2;
    TextView lblop3;
    TextView lblpowmoney;
    TextView lblpowindex;
    TextView lbltxindex;
    TextView lblpowdiff;
    TextView lbltxdiff;
    TextView lbltitle;
    /**
     * Row index of the current selection. remakeData sets it to the last row, onValueSelected sets
     * it to the tapped entry's x, and the scroll listener applies it again.
     */
    int currentIndex;
    int w;
    int h;

    /**
     * Parsed rows. remakeData writes "smalldate", "spreadsumss2", "spreadsumf3" and
     * "spreadpowindex" into each row object in place, and may overwrite "ss2" on the last row.
     */
    JSONArray arrdata;

    MyTableAdapter mTableAdapter;
    TableView tblview;
    LinearLayout tbl;

    /**
     * Axis ranges, recomputed from scratch on every remakeData pass because row 0 resets them.
     */
    float maxf3;
    float minf3;
    float maxss2;
    float minss2;
    float maxpowindex;
    float minpowindex;

    YAxis ss2Axis;
    YAxis f3Axis;
    YAxis powindeAxis;
    XAxis xAxis;

    private LineChart mChart;
    LineDataSet setpowindex;
    LineDataSet setss2;
    LineDataSet setf3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        isThisShowAD = true;
        super.onCreate(savedInstanceState);
        try{
            // View setup and the first data load share one try, so any exception here shows its
            // message as a toast and skips every later step.
            setContentView(R.layout.summary_ss2vc);

            tblview = findViewById(R.id.tblview);
            tblview.setSelectedColor(Color.rgb(21,164,250));
            mChart = findViewById(R.id.mChart);
            mChart.setOnChartValueSelectedListener(this);
            mChart.getDescription().setEnabled(false);
            mChart.setTouchEnabled(true);
            mChart.setDragDecelerationFrictionCoef(0.9f);
            mChart.setDragEnabled(true);
            // With scaling and pinch zoom off and highlight-per-drag on, dragging across the chart
            // moves the highlight, so onValueSelected fires as the finger moves.
            mChart.setScaleEnabled(false);
            mChart.setDrawGridBackground(false);
            mChart.setHighlightPerDragEnabled(true);
            mChart.setPinchZoom(false);
            mChart.setBackgroundColor(Color.WHITE);
            Legend l = mChart.getLegend();
            l.setForm(Legend.LegendForm.LINE);
            l.setTextSize(11f);
            l.setTextColor(Color.GRAY);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);

            xAxis = mChart.getXAxis();
            xAxis.setTextSize(11f);
            // White labels on the white chart background, so x-axis text is drawn but cannot be
            // seen.
            xAxis.setTextColor(Color.WHITE);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);

            // The left axis carries both the ss2 series and the powindex series, which is rescaled
            // into ss2's range.
            ss2Axis = mChart.getAxisLeft();
            ss2Axis.setTextColor(ColorTemplate.getHoloBlue());
            ss2Axis.setDrawGridLines(true);
            ss2Axis.enableGridDashedLine(15f, 15f, 0);
            ss2Axis.setGranularityEnabled(true);

            ss2Axis.setValueFormatter(new ss2AxisFormatter());

            ss2Axis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            // Three labels, not forced. The minimum and maximum are set later in remakeData.
            ss2Axis.setLabelCount(3, false);

            // The right axis carries the f3 running total.
            f3Axis = mChart.getAxisRight();
            f3Axis.setTextColor(Color.RED);

            f3Axis.setDrawGridLines(false);
            f3Axis.setDrawZeroLine(false);
            f3Axis.setGranularityEnabled(true);


            f3Axis.setValueFormatter(new f3AxisFormatter());

            f3Axis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            f3Axis.setLabelCount(3, false);

            getIntent().getExtras();
            // Cached data is drawn before any download. If parsing fails and arrdata is still
            // null, remakeData throws inside its own catch and only a toast appears.
            loadjson(app.file2str("summary1.json"));
            remakeData();
        } catch (Exception ex){
            Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Starts a file download of the summary zip, tagged 5. The dialog opens after execute is
     * called, and either callback closes it.
     */
    void getLatest()
    {
        String url = String.format("http://stockdata.example/twstock/summary/%s.zip",  "summary1");

        conn = new mizurlconnection(summary_ss2vc.this, app, url);
        conn.tag = 5;
        conn.conntype = mizurlconnection.connectiontype.FILE;
        conn.execute();
        lblactivity = ProgressDialog.show(summary_ss2vc.this, "", "載入中...", true);
    }

    /**
     * Reads the file line by line and joins the lines with no separators. On any read error it
     * returns whatever was read so far, which may be empty.
     */
    String file2str(String pth){
        StringBuilder text = new StringBuilder();
        try {
            File file = new File(pth);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String str = null;
            while ((str = reader.readLine()) != null) {
                text.append(str);
            }
            reader.close();
        }
        catch (Exception ee)
        {

        }
        return text.toString();
    }

    /**
     * Takes the "arrdata" array from a JSON object. On failure it prints the stack trace, and
     * arrdata keeps its previous value.
     */
    void loadjson( String respstr)
    {
        try
        {
            JSONObject jdata = new JSONObject(respstr);
            arrdata = jdata.getJSONArray("arrdata");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void mizUrlConnectionDidFailWithError(Exception e, mizurlconnection conn) {
        // The dialog is dismissed for every failure, but the toast appears only for a connection
        // whose tag is 0.
        lblactivity.dismiss();
        if (conn.tag !=0) return;
        Toast.makeText(getApplicationContext(), "Oops!請稍候再試", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void mizUrlConnectionDidFinishLoadingFile(File zippedfile, mizurlconnection conn) {
        try {
            lblactivity.dismiss();

            ZipFile zipFile = new ZipFile(zippedfile);
            // The password must be set on the ZipFile before extractFile runs.
            zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");

            List fileHeaderList = zipFile.getFileHeaders();
            int idx = 0;
            String pth = "";
            for (idx = 0; idx < fileHeaderList.size(); idx++) {
                FileHeader fileHeader = (FileHeader) fileHeaderList.get(idx);
                String fname = fileHeader.getFileName();
                // Drops folder names inside the archive, so an entry "a/b/x.json" is written as
                // "x.json" directly in the parent folder.
                fname = new File(fname).getName();
                pth =zippedfile.getParent()+"/"+fname;
                File fs = new File(pth);

                // An older copy is deleted first so the extracted file replaces it.
                if (fs.exists()) {
                    fs.delete();
                }
                zipFile.extractFile(fileHeader, zippedfile.getParent(), null, fname);
            }

            zippedfile.delete();
            // pth names the last entry in header order. With no entries it stays "", file2str
            // returns empty text, loadjson fails, and remakeData redraws the old rows.
            String s = file2str(pth);
            loadjson(s);
            remakeData();
        } catch (ZipException ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), "Oops! 請稍候再試", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs two passes over arrdata. The first builds row text, the f3 and ss2 series and every
     * range. The second needs the final ss2 and powindex ranges to scale powindex.
     */
    void remakeData()
    {
        try {
            ArrayList<Entry> values1 = new ArrayList<Entry>();
            ArrayList<Entry> values2 = new ArrayList<Entry>();
            ArrayList<Entry> values3 = new ArrayList<Entry>();

            // sumf3 is the running total of f3, lastss2 is the last accepted ss2, and prevsumf3 is
            // the total before the current row.
            float sumf3 = 0;
            float lastss2 = 0;
            float prevsumf3 = 0;
            for (int i = 0; i < arrdata.length(); i++) {
                JSONObject dict = arrdata.getJSONObject(i);

                float powi = (float) dict.getDouble("powindex");
                String date = dict.getString("date");
                // A date that fails to parse aborts the whole rebuild through the outer catch,
                // which shows a toast.
                Date dt = app.dfymd3.parse(date);
                String smalldate = app.dfmd.format(dt);
                dict.put("smalldate", smalldate);

                sumf3 += (float) dict.getDouble("f3");
                // The series plots the running total, not each day's f3. For f3 values of 5, -2
                // and 3, it plots 5, 3 and 6.
                values3.add(new Entry(i, sumf3));
                // prevsumf3 holds the previous running total, so this difference is that row's own
                // f3, rounded to one decimal. The sign test reads the rounded text, so 0.04 shows
                // as "0.0" with no plus, and negatives already carry "-".
                String strdif = String.format("%.1f", (sumf3 - prevsumf3));
                if (Float.parseFloat(strdif) > 0) strdif = String.format("+%s", strdif);
                prevsumf3 = sumf3;

                float ss2 = (float) dict.getDouble("ss2");
                // lastss2 is the last accepted balance, or 0 on the first row, so the first row's
                // change equals its own ss2.
                String difss2txt = String.format("%.1f", (ss2 - lastss2));
                if (Float.parseFloat(difss2txt) > 0) difss2txt = String.format("+%s", difss2txt);

                // a zero on the last row means no value yet: keep the previous balance
                if ((i == arrdata.length() - 1) && ss2 == 0) {
                    dict.put("ss2", lastss2);
                    // The table shows no ss2 text for this row, while values2 below still plots
                    // the carried-over balance.
                    dict.put("spreadsumss2", "");
                } else {
                    dict.put("spreadsumss2", String.format("%.1f(%s)", ss2, difss2txt));
                    lastss2 = ss2;
                }
                // For f3 values of 3 then -1.5, the first row reads "3.0(+3.0)" and the second
                // reads "1.5(-1.5)".
                dict.put("spreadsumf3", String.format("%.1f(%s)", sumf3, strdif));

                // powdiff is taken from the row as given and rounded to a whole number. For
                // example, 12.6 becomes "+13".
                String strdifpowindex = String.format("%.0f", dict.getDouble("powdiff"));
                if (Float.parseFloat(strdifpowindex) > 0) strdifpowindex = String.format("+%s", strdifpowindex);

                dict.put("spreadpowindex", String.format("%.0f(%s)", powi, strdifpowindex));

                // Plots lastss2, not ss2, so a zero on the last row is drawn at the previous
                // balance.
                values2.add(new Entry(i, lastss2));

                // the f3 axis range always includes zero
                if (sumf3 >= 0) {
                    if (i==0)
                    {
                        maxf3 = sumf3+0f;
                        minf3 = 0;
                    }
                    else
                    {
                        if (sumf3 > maxf3) maxf3 = sumf3+0f;
                        if (sumf3 < minf3) minf3 = 0;
                    }
                } else {
                    if (i==0)
                    {
                        minf3 = sumf3 +0f;
                        maxf3 = 0;
                    }
                    else
                    {
                        if (sumf3 > maxf3) maxf3 = 0;
                        if (sumf3 < minf3) minf3 = sumf3 + 0f;
                    }
                }

                // Row 0 sets both ends of the ss2 and powindex ranges, and later rows only widen
                // them.
                if (i == 0) {
                    maxss2 = minss2 = lastss2;
                    maxpowindex = minpowindex = powi;
                }
                else
                {
                    if (lastss2 > maxss2) maxss2 = lastss2;
                    if (lastss2 < minss2) minss2 = lastss2;

                    if (powi > maxpowindex) maxpowindex = powi;
                    if (powi < minpowindex) minpowindex = powi;
                }
            }

            // scale the index values into the ss2 axis range so both share the left axis
            for (int i = 0; i < arrdata.length(); i++) {
                JSONObject dict = arrdata.getJSONObject(i);
                float powi = (float) dict.getDouble("powindex");
                // Maps powindex linearly onto the ss2 range, so maxpowindex lands on maxss2 and
                // minpowindex on minss2. For example, with ss2 from 10 to 30 and powindex from
                // 9000 to 11000, ratio = 20/2000 = 0.01, and a powindex of 10000 plots at
                // 0.01*(-1000)+30 = 20.
                float ratio = (maxss2 - minss2) / (maxpowindex-minpowindex);
                float newpowi = ratio*(powi-maxpowindex) + maxss2;
                values1.add(new Entry(i, newpowi));
            }


            // The axes are pinned to the computed ranges. Because powindex was mapped onto
            // minss2..maxss2, its line spans exactly the left axis.
            ss2Axis.setAxisMaximum(maxss2);
            ss2Axis.setAxisMinimum(minss2);
            f3Axis.setAxisMaximum(maxf3);
            f3Axis.setAxisMinimum(minf3);

            // All three series use the row index as x, which is how onValueSelected maps a tapped
            // entry back to a table row.
            setpowindex = new LineDataSet(values1, "加權指數");
            setpowindex.setAxisDependency(YAxis.AxisDependency.LEFT);
            setpowindex.setColor(getColors()[1]);
            setpowindex.setDrawCircleHole(false);
            setpowindex.setDrawCircles(false);
            setpowindex.setLineWidth(2f);
            setpowindex.setHighLightColor(Color.rgb(244, 117, 117));
            setpowindex.setDrawCircleHole(false);
            // Only the powindex series is filled, using its own line colour.
            setpowindex.setDrawFilled(true);
            setpowindex.setFillColor(setpowindex.getColor());

            setss2 = new LineDataSet(values2, "借券賣出餘額");
            setss2.setAxisDependency(YAxis.AxisDependency.LEFT);
            setss2.setColor(getColors()[2]);
            setss2.setLineWidth(2f);
            setss2.setFillAlpha(65);
            setss2.setDrawCircleHole(false);
            setss2.setHighLightColor(Color.rgb(244, 117, 117));
            setss2.setDrawCircles(false);

            setf3 = new LineDataSet(values3, "外資現貨累計");
            setf3.setAxisDependency(YAxis.AxisDependency.RIGHT);
            setf3.setColor(getColors()[0]);
            setf3.setLineWidth(2f);
            setf3.setFillAlpha(65);
            setf3.setDrawCircleHole(false);
            setf3.setDrawCircles(false);
            setf3.setHighLightColor(Color.rgb(244, 117, 117));

            LineData data = new LineData(setpowindex, setss2, setf3);
            mChart.setData(data);

            // A new adapter is built on each rebuild. It gets rows in arrdata order, so table row
            // i is chart index i.
            mTableAdapter = new MyTableAdapter(this);
            tblview.setAdapter(mTableAdapter);
            mTableAdapter.setArrData(arrdata);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The first column gets one seventh of the screen width and each of the next three
            // gets two sevenths, seven units in all. On a 1080-pixel screen the unit is 154,
            // giving 154 + 308 + 308 + 308 = 1078 pixels.
            int columnUnit = metrics.widthPixels / 7;
            // Every scroll event applies currentIndex as the selected row again.
            tblview.getCellRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    try {
                        tblview.setSelectedRow(currentIndex);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView rv, int state) {
                    super.onScrollStateChanged(rv, state);

                }

            });

            tblview.setColumnWidth(0, columnUnit);
            tblview.setColumnWidth(1, columnUnit * 2);
            tblview.setColumnWidth(2, columnUnit * 2);
            tblview.setColumnWidth(3, columnUnit * 2);

            // After a rebuild, the selection and the scroll position go to the newest row, the
            // last one in arrdata.
            currentIndex = arrdata.length()-1;
            tblview.scrollToRowPosition(currentIndex);
        }
        catch (Exception ex){
            Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

        try {
            currentIndex = (int) e.getX();
            int center = (tblview.getCellRecyclerView().getHeight()) / 2;

            tblview.scrollToRowPosition(currentIndex, center);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onNothingSelected() {
        // Clearing the chart selection only logs, and currentIndex and the table are left as they
        // were.
        Log.i("Nothing selected", "Nothing selected.");
    }

    /**
     * Returns a new array on each call: index 0 colours f3, 1 colours powindex and 2 colours ss2.
     */
    private int[] getColors()
    {
        int[] colors = new int[3];
        colors[0] = Color.rgb(7,157,230);
        colors[1] = Color.rgb(120,217,217);
        colors[2] = Color.rgb(255,180,99);

        return colors;
    }

    /**
     * Left-axis labels are rounded to a whole number with no grouping, then given a unit suffix.
     * For example, 1234.6 is shown as "1235" followed by the suffix.
     */
    public class ss2AxisFormatter implements IAxisValueFormatter {

        private DecimalFormat mFormat;

        public ss2AxisFormatter() {
            mFormat = new DecimalFormat("########0");
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return mFormat.format(value)+"萬張";
        }
    }

    /**
     * Right-axis labels use the same whole-number rounding as the left axis, with a different
     * suffix.
     */
    public class f3AxisFormatter implements IAxisValueFormatter {

        private DecimalFormat mFormat;

        public f3AxisFormatter() {
            mFormat = new DecimalFormat("########0");
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return mFormat.format(value)+"億";
        }
    }
}
