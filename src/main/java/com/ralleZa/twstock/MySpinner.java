package com.ralleZa.twstock;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.AdapterView;

public class MySpinner extends AppCompatSpinner {

	/**
	 * This is kept apart from the standard selection listener.
	 */
	AdapterView.OnItemSelectedListener listener;

	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		if (listener != null) {
			// make sure that change of position of this spinner
			// triggers listener.onItemSelected() even if
			// position = this.getSelectedItemPosition()
			listener.onItemSelected(null, null, position, 0);
		}
	}

	public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}
}
