/*
 * Shows two percentage series, the major and minor fields of each JSON row, as lines in a
 * fragment, with a marker at a chosen position. newInstance sets index and the presenter pvc, and
 * onCreateView uses pvc.getApp() to build the chart it adds to llmain. remakeData refills both
 * entry lists and a shared y range, then initchart pushes them into the chart. refreshlbl reads
 * the same lists and arrdata, so remakeData must run first.
 */
package com.ralleZa.twstock;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class MajorChart extends fragchart {

	private LineChart barchart;
	LimitLine limitLine;
	/**
	 * Shared y range for both series; remakeData resets it to 0 and 100 and widens it only by
	 * nonzero values.
	 */
	double maxvalue = 0, minvalue = 100;
	/**
	 * One Entry per JSON row, with x equal to the row index: yvals1 for major, yvals2 for minor.
	 */
	ArrayList<Entry> yvals1 = new ArrayList<Entry>();
	ArrayList<Entry> yvals2 = new ArrayList<Entry>();
	TextView lgmv1, lgmv5;

	/**
	 * A legend label and its line share an index here, 0 for major and 2 for minor, so their
	 * colours match.
	 */
	private int[] getColors() {
		int stacksize = 3;
		int[] colors = new int[stacksize];
		colors[0] = Color.rgb(7, 157, 230);
		colors[1] = Color.rgb(120, 217, 217);
		colors[2] = Color.rgb(255, 180, 99);
		return colors;
	}
	static MajorChart newInstance(int index, IsubchartPVC presenter) {
		MajorChart f = new MajorChart();
		f.index = index;
		f.pvc = presenter;
		return f;
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("index", index);
		super.onSaveInstanceState(outState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			barchart = new LineChart(pvc.getApp());

			LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Weight 1 gives the chart the free height of llmain, which is returned in place of
			// the superclass's view.
			lllp.weight = 1;
			barchart.setLayoutParams(lllp);
			barchart.setMaxVisibleValueCount(80);
			barchart.setPinchZoom(false);
			barchart.getLegend().setEnabled(false);
			// With touch off, the marker moves only through refreshlbl.
			barchart.setTouchEnabled(false);
			barchart.getDescription().setEnabled(false);
			barchart.setDrawBorders(false);
			llmain.addView(barchart);

			lgmv1 = (TextView) view.findViewById(R.id.lgmv1);
			lgmv1.setTextColor(getColors()[0]);
			lgmv1.setVisibility(View.VISIBLE);

			lgmv5 = (TextView) view.findViewById(R.id.lgmv5);
			lgmv5.setTextColor(getColors()[2]);
			lgmv5.setVisibility(View.VISIBLE);

			return llmain;

		} catch (Exception e) {
			return null;
		}
	}
	@Override
	public void remakeData(JSONArray arrdata) {
		this.arrdata = arrdata;
		// 資料來源 重整 直接更新
		yvals1.removeAll(yvals1);
		yvals2.removeAll(yvals2);
		maxvalue = 0;
		minvalue = 100;

		try {
			// 資料整理 arraylist
			float value1 = 0, value2 = 0;
			// A zero reading repeats the last nonzero one, while leading zeros stay 0: major
			// readings 0, 40, 0, 42 become 0, 40, 40, 42.
			for (int i = 0; i < arrdata.length(); i++) {
				JSONObject dd = arrdata.getJSONObject(i);
				String xdate = dd.getString("ddate");
				xdate = xdate.substring(0, 8);
				float dd1 = (float) dd.getDouble("major");
				float dd2 = (float) dd.getDouble("minor");
				if (dd1 != 0)
					value1 = dd1;
				if (dd2 != 0)
					value2 = dd2;
				// Zeros stay out of the range so that missing rows do not drag the minimum down.
				// maxvalue and minvalue start afresh on each call.
				if (value1 != 0 && value1 >= maxvalue)
					maxvalue = value1;
				if (value1 != 0 && value1 <= minvalue)
					minvalue = value1;
				if (value2 != 0 && value2 >= maxvalue)
					maxvalue = value2;
				if (value2 != 0 && value2 <= minvalue)
					minvalue = value2;

				yvals1.add(new Entry(i, value1));
				yvals2.add(new Entry(i, value2));
			}
			// A zero last point copies the one before it; fewer than two rows leave nothing to
			// copy.
			if (yvals1.size() > 1) {
				Entry ent = yvals1.get(yvals1.size() - 1);
				if (ent.getY() == 0)
					ent.setY(yvals1.get(yvals1.size() - 2).getY());
				ent = yvals2.get(yvals2.size() - 1);
				if (ent.getY() == 0)
					ent.setY(yvals2.get(yvals2.size() - 2).getY());

			}
			// Pads by up to 10 and snaps to a multiple of 10 by int truncation: max 47.3 gives
			// (int)57.3 = 57, then 50; min 32.5 gives 22, then 20. Both are then clamped to
			// 0..100. With no nonzero value, max ends at 10 and min at 90.
			maxvalue = (int) (maxvalue + 10) / 10 * 10;
			minvalue = (int) (minvalue - 10) / 10 * 10;
			maxvalue = maxvalue > 100 ? 100 : maxvalue;
			minvalue = minvalue < 0 ? 0 : minvalue;
			// A parse error, such as a missing key, skips the rounding and initchart.
			initchart();
		} catch (Exception e) {
		}
	}
	private void initchart() {
		barchart.setViewPortOffsets(0, 0, 0, 0);
		// The first call builds the sets in major, minor order; later calls rely on indices 0 and
		// 1 and only swap values, notifying data and chart so bounds are recomputed.
		if (barchart.getData() != null && barchart.getData().getDataSetCount() > 0) {
			LineDataSet set1 = (LineDataSet) barchart.getData().getDataSetByIndex(0);
			LineDataSet set2 = (LineDataSet) barchart.getData().getDataSetByIndex(1);

			set1.setValues(yvals1);
			set2.setValues(yvals2);
			barchart.getData().notifyDataChanged();
			barchart.notifyDataSetChanged();
		} else {
			LineDataSet set1 = new LineDataSet(yvals1, "大戶持股");
			set1.setColor(getColors()[0]);
			set1.setLineWidth(3);
			set1.setDrawCircles(false);
			set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

			LineDataSet set2 = new LineDataSet(yvals2, "散戶持股");
			set2.setColor(getColors()[2]);
			set2.setLineWidth(3);
			set2.setDrawCircles(false);
			set2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

			LineData data = new LineData(set1, set2);
			barchart.setData(data);
		}

		// X軸
		XAxis xAxis = barchart.getXAxis();
		xAxis.setTextSize(11f);
		xAxis.setTextColor(Color.WHITE);
		xAxis.setDrawGridLines(false);
		xAxis.setDrawAxisLine(false);

		YAxis leftAxis = barchart.getAxisLeft();
		leftAxis.setAxisMaximum((float) maxvalue);
		leftAxis.setAxisMinimum((float) minvalue);

		leftAxis.setDrawGridLines(true);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
		leftAxis.setLabelCount(3);
		leftAxis.setTextSize(10f);
		// A transparent colour hides the axis line.
		leftAxis.setAxisLineColor(Color.TRANSPARENT);

		YAxis rightAxis = barchart.getAxisRight();
		rightAxis.setEnabled(false);
		barchart.invalidate();
	}
	@Override
	public void refreshlbl(int position) {
		try {
			// Only one marker exists: the previous line is removed before a new one is added.
			XAxis xAxis = barchart.getXAxis();

			// remove the limitLine
			if (limitLine != null)
				xAxis.removeLimitLine(limitLine);
			// Moves the line half a step toward the middle: with 20 rows, position 3 gives 3.5 and
			// position 15 gives 14.5.
			float offset = (position < arrdata.length() / 2) ? 0.5f : -0.5f;
			limitLine = new LimitLine(position + offset, "");

			limitLine.setLineWidth(0.2f);
			limitLine.setLineColor(Color.BLUE);
			limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
			limitLine.setTextSize(10f);

			xAxis.addLimitLine(limitLine);
			barchart.invalidate();
			// makelbl2 fills each label and icon from a series at this position; a percent sign is
			// appended to its text, and the third label and icon are hidden.
			pvc.makelbl2(yvals1, position, 0, lblmv1, "大戶持股", ivmv1);
			lblmv1.setTextColor(Color.BLACK);
			lblmv1.setText(lblmv1.getText() + "%");
			pvc.makelbl2(yvals2, position, 0, lblmv5, "散戶持股", ivmv5);
			lblmv5.setTextColor(Color.BLACK);
			lblmv5.setText(lblmv5.getText() + "%");
			lblmv20.setVisibility(View.GONE);
			ivmv20.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
